package com.luck.picture.lib;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the picture-picker library (its 2.x API), with the calls HomeFragment makes: it
 * opens Android's own picker for pictures and videos, copies what comes back into the app's
 * cache (so that each item has a file path to upload) and shows an item in Android's own viewer.
 * The system picker brings its own camera entry and preview.
 */
public class PictureSelector {
    private static Context context;
    private static int max = Integer.MAX_VALUE;
    /** The picker's own address of each copied file, for the viewer. */
    private static final Map<String, Uri> SOURCES = new HashMap<>();
    private final Fragment fragment;
    private boolean multiple;

    private PictureSelector(Fragment fragment) {
        this.fragment = fragment;
        context = fragment.getContext().getApplicationContext();
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(fragment);
    }

    /** Pictures and videos: the only kind HomeFragment asks for. */
    public PictureSelector openGallery(int mimeType) {
        // The kind is ignored: this stub always offers pictures and videos, while the library
        // offers only the kind asked for.
        return this;
    }

    public PictureSelector maxSelectNum(int maxSelectNum) {
        max = maxSelectNum;
        return this;
    }

    public PictureSelector minSelectNum(int minSelectNum) {
        // Ignored in this stub; the library holds back a selection smaller than this.
        return this;
    }

    public PictureSelector selectionMode(int mode) {
        multiple = mode == PictureConfig.MULTIPLE;
        return this;
    }

    public PictureSelector previewImage(boolean preview) {
        return this;
    }

    public PictureSelector isCamera(boolean camera) {
        return this;
    }

    public void forResult(int requestCode) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple && max > 1);
        fragment.startActivityForResult(pick, requestCode);
    }

    /** What the picker gave back, at most maxSelectNum items, each copied to a file. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<LocalMedia> list = new ArrayList<>();
        for (Uri uri : uris.subList(0, Math.min(max, uris.size()))) {
            String type = context.getContentResolver().getType(uri);
            type = type == null ? "image/jpeg" : type;
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            File file = new File(context.getCacheDir(), "picture-" + System.nanoTime() + "." + (ext == null ? "jpg" : ext));
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (Exception e) {
                continue;
            }
            SOURCES.put(file.getPath(), uri);
            list.add(new LocalMedia(file.getPath(), type));
        }
        return list;
    }

    public void externalPicturePreview(int position, List<LocalMedia> list) {
        view(list.get(position).getPath(), list.get(position).getPictureType());
    }

    public void externalPictureVideo(String path) {
        view(path, "video/*");
    }

    public void externalPictureAudio(String path) {
        view(path, "audio/*");
    }

    private void view(String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(SOURCES.get(path), type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivity(intent);
    }
}
