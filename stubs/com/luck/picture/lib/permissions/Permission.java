package com.luck.picture.lib.permissions;

/** Stand-in for the picture-picker library's permission answer (its 2.x API). */
public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
