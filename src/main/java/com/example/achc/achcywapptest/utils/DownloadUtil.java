/*
 * download builds a GET request, runs it asynchronously on a new OkHttpClient, and streams the
 * body to saveFilePath in 4 KB chunks. It reports progress after each chunk, then success or
 * failure.
 */
package com.example.achc.achcywapptest.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads a file with OkHttp; the listener is called on OkHttp's thread, not the main one. */
public class DownloadUtil {

    public static void download(String url, final String saveFilePath, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure never creates the file. The listener gets only the exception
                // message, which may be null.
                listener.onDownloadFailed(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveFilePath);
                byte[] buf = new byte[4096];
                // This is -1 when the server sends no length, which the ternary below turns into
                // constant 0 progress.
                long total = response.body().contentLength();
                long sum = 0;
                try (InputStream is = response.body().byteStream(); OutputStream fos = new FileOutputStream(file)) {
                    for (int len; (len = is.read(buf)) != -1; ) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent done: with total 10000 and sum 4096 this is 409600 / 10000 = 40.
                        // Multiplying before dividing keeps the result from truncating to 0 at
                        // each step.
                        listener.onDownloading(total > 0 ? (int) (sum * 100 / total) : 0);
                    }
                } catch (IOException e) {
                    // A part-written file would be taken as downloaded next time.
                    file.delete();
                    listener.onDownloadFailed(e.getMessage());
                    return;
                }
                listener.onDownloadSuccess(saveFilePath);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed(String msg);
    }
}
