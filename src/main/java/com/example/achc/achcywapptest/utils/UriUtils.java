package com.example.achc.achcywapptest.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtils {
    /** A content:// uri for a file in the cache folder, through the FileProvider of the manifest. */
    public static Uri getUriFromFile(Context context, String path) {
        // The authority must match the provider in the manifest. A path outside the provider's
        // configured folders throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }
}
