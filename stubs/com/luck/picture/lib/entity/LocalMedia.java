package com.luck.picture.lib.entity;

/** Stand-in for the picture-picker library's chosen item (its 2.x API): a file and its MIME type. */
public class LocalMedia {
    private final String path;
    private final String pictureType;

    public LocalMedia(String path, String pictureType) {
        this.path = path;
        this.pictureType = pictureType;
    }

    public String getPath() {
        return path;
    }

    public String getPictureType() {
        return pictureType;
    }
}
