/*
 * Read-only holder for one filename string, null unless something outside sets it.
 */
package com.example.achc.achcywapptest.entity;

public class ImageResultEntity {
    private String filename;

    public String getFilename() {
        return filename;
    }
}
