package com.luck.picture.lib.config;

/** Stand-in for the picture-picker library's constants (its 2.x API), as HomeFragment uses them. */
public final class PictureConfig {
    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;

    private PictureConfig() {
    }
}
