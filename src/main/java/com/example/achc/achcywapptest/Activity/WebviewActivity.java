/*
 * Shows one lab-report file with a share button. The first id in the comma-separated "filelist"
 * intent extra is looked up on the file service, and the reply gives a file name and a download
 * id. The file is then downloaded into the app cache, unless a file of that name is already there.
 * preView picks the display by suffix: PDFs open in the WebView through the bundled pdf.js viewer
 * page, and anything else goes into the ImageView with Glide. The fields path, fileName and isPdf
 * are filled along that chain, and the share button reads them later.
 */
package com.example.achc.achcywapptest.Activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.example.achc.achcywapptest.R;
import com.example.achc.achcywapptest.utils.DownloadUtil;
import com.example.achc.achcywapptest.utils.HttpUtil;
import com.example.achc.achcywapptest.utils.OnMultiClickListener;
import com.example.achc.achcywapptest.utils.ShareBuilder;

import com.example.achc.achcywapptest.utils.ToastUtil;
import com.example.achc.achcywapptest.utils.UriUtils;
import com.example.achc.achcywapptest.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;

public class WebviewActivity extends BaseActivity {

    /**
     * Base of the file service; query appends "/query/<id>" and parseObject appends
     * "/download/<id>".
     */
    private final String domain = "https://service.example:38830/hydapi/file";
    /**
     * Set to true in preView when the suffix is ".pdf" and never cleared; it picks the WebView
     * branch and is also passed to the share builder.
     */
    private boolean isPdf;
    /**
     * Cache path of the shown file, assigned in download before any network call, so it already
     * holds the target location while a download is still running.
     */
    private String path;
    @BindView(R.id.web_view)
    WebView webView;
    @BindView(R.id.back)
    ImageButton back;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_right_frame)
    FrameLayout toolbarRightFrame;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.image_view)
    ImageView imageView;
    /**
     * Server-supplied name from the query reply; it names the cache file, and its suffix decides
     * PDF versus image.
     */
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ButterKnife.bind(this);

        initial();
        // The lookup is asynchronous, so onCreate returns before anything is displayed.
        query(getIntent().getStringExtra("filelist"));
    }

    @Override
    protected void initial() {
        super.initial();
        initToolbar();

        setToolbarTitle("化验单查看");
        setToolbarNavIcon(R.mipmap.back100);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The share label is built in code and placed in the toolbar's right frame; the click
        // listener below is attached to the frame, not to this TextView.
        TextView frameView = new TextView(activity);
        frameView.setText("分享");
        frameView.setTextSize(20f);
        frameView.setTextColor(Color.parseColor("#ffffff"));
        addToolbarRightFrame(frameView);

        toolbarRightFrame.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {

                // Shares the cached file at path as a Uri from UriUtils; isPdf is passed along so
                // the share type matches what preView chose.
                final Uri uri = UriUtils.getUriFromFile(WebviewActivity.this, path);
                ShareBuilder builder = new ShareBuilder();
                builder.setChooserTitle("分享")
                        .setShareType(2)
                        .setIsPdf(isPdf)
                        .setShareFiles(Arrays.asList(uri))
                        .build()
                        .share(WebviewActivity.this);
            }
        });
    }

    /**
     * Only the first entry is used: "12,34" queries "12" and ignores "34". A null or empty extra
     * shows the not-found toast and sends nothing.
     */
    private void query(String filelist) {
        if (TextUtils.isEmpty(filelist)) {
            Toast.makeText(WebviewActivity.this, "文件不存在！", Toast.LENGTH_LONG).show();
            return;
        }
        // The request below waits up to 10 * 60 * 1000 = 600,000 ms (ten minutes) with zero
        // retries; a failure becomes a toast text through VolleyErrorHelper.
        String[] files = filelist.split(",");
        // 获取RequestQueue
        RequestQueue mQueue = HttpUtil.getRequestQueue(this);
        //请求查询文件信息
        StringRequest stringRequest = new StringRequest(Request.Method.GET, domain + "/query/" + files[0], new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers responses on the main thread, so parseObject can start the
                // download and touch views directly.
                parseObject(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(WebviewActivity.this, VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
            }
        });

        // 设置超时时间和重试次数
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 60 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // 通过 RequestQueue 将请求发送出去
        mQueue.add(stringRequest);
    }

    private void parseObject(String response) {
        Gson gson = new Gson();
        HydFileEntity fileEntity = gson.fromJson(response, HydFileEntity.class);
        // Only code 200 counts as found; any other code shows the not-found toast and nothing is
        // loaded.
        if (fileEntity.getCode() == 200) {
            fileName = fileEntity.getData().getFileName();
            //下载文件
            String url = domain + "/download/" + fileEntity.getData().getId();
            download(url);
        } else {
            Toast.makeText(WebviewActivity.this, "文件不存在！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cache file is keyed only by fileName, so a second file with the same name reuses the
     * existing copy and skips the download.
     */
    private void download(String url) {
        path = getCacheDir() + "/" + fileName;
        File file = new File(path);
        if (file.exists()) {
            preView(path);
        } else {
            DownloadUtil.download(url, getCacheDir() + "/" + fileName, new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(final String path) {
                    // Posting through runOnUiThread keeps the WebView and Glide work on the main
                    // thread, whichever thread the listener is called on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preView(path);
                        }
                    });
                }

                @Override
                public void onDownloading(int progress) {

                }

                @Override
                public void onDownloadFailed(String msg) {

                }
            });
        }
    }

    /**
     * The suffix check is case-insensitive: "report.PDF" gives ".PDF" and counts as a PDF, while
     * "scan.jpg" or a name with no dot takes the image branch.
     */
    private void preView(String path) {
        String fileSuffixName = getFileSuffixName(fileName);
        if (".pdf".equalsIgnoreCase(fileSuffixName)) {
            isPdf = true;
        }

        if (isPdf) {
            WebSettings webSettings = webView.getSettings();
            // JavaScript runs the pdf.js viewer, and the three file-access settings let that asset
            // page read the local file named in its file= query.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            // The raw cache path goes in as the file parameter, giving for example
            // viewer.html?file=<cache dir>/report.pdf.
            webView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + path);
        } else {
            // The WebView is hidden so that only the ImageView shows the file.
            webView.setVisibility(View.GONE);
            Glide.with(this).load(path).into(imageView);
        }
    }

    private static String getFileSuffixName(String fileName) {
        // lastIndexOf takes the last dot, so "a.b.pdf" gives ".pdf"; with no dot the result is the
        // empty string.
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return fileName.substring(index);
    }
}
