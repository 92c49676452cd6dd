package com.luck.picture.lib.config;

/** Stand-in for the picture-picker library's media kinds (its 2.x API), as HomeFragment uses them. */
public final class PictureMimeType {
    private PictureMimeType() {
    }

    /** Pictures and videos. */
    public static int ofAll() {
        return 0;
    }

    /** 1 for a picture, 2 for a video, 3 for a sound, by its MIME type. */
    public static int pictureToVideo(String pictureType) {
        if (pictureType.startsWith("video")) {
            return 2;
        }
        return pictureType.startsWith("audio") ? 3 : 1;
    }
}
