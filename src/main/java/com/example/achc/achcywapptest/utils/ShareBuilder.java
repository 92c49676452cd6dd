/*
 * Builds a send intent through chained setters and passes it to the system chooser. build must run
 * after the setters and before share, because share only wraps the intent that build stored in the
 * field.
 */
package com.example.achc.achcywapptest.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

/** Shares a file through the system chooser. Share type 2 is a file of any kind; a PDF is sent as one. */
public class ShareBuilder {
    private String chooserTitle;
    private int shareType;
    private boolean isPdf;
    private List<Uri> shareFiles;
    private Intent intent;

    public ShareBuilder setChooserTitle(String chooserTitle) {
        this.chooserTitle = chooserTitle;
        return this;
    }

    public ShareBuilder setShareType(int shareType) {
        this.shareType = shareType;
        return this;
    }

    public ShareBuilder setIsPdf(boolean isPdf) {
        this.isPdf = isPdf;
        return this;
    }

    public ShareBuilder setShareFiles(List<Uri> shareFiles) {
        this.shareFiles = shareFiles;
        return this;
    }

    public ShareBuilder build() {
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isPdf ? "application/pdf" : shareType == 2 ? "*/*" : "image/*");
        // Only the first uri is attached, so the list must hold at least one entry.
        intent.putExtra(Intent.EXTRA_STREAM, shareFiles.get(0));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return this;
    }

    public void share(Activity activity) {
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
