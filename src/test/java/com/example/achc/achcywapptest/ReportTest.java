/*
 * Robolectric tests for the test-report screens: each logs in against the local test server, opens
 * the report list and taps a row. The list screen's started intent is then built into the viewer
 * screen, which loads the report into a web view or an image view. openReport and shownUrl carry
 * that sequence, and waitFor pumps the main looper between polls because list data and downloads
 * arrive asynchronously.
 */
package com.example.achc.achcywapptest;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.HuayandanActivity;
import com.example.achc.achcywapptest.Activity.WebviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Test reports (化验单): the list, the report shown from the downloaded file, and sharing it. */
public class ReportTest extends ServerTest {
    /**
     * PDF reports are shown by loading the bundled pdf.js viewer with the local file path appended
     * after "file=", so the expected URL is this prefix plus cacheDir + "/HYD-100001-01.pdf".
     */
    private static final String VIEWER = "file:///android_asset/pdfjs/web/viewer.html?file=";

    /** Logs in, opens the list and the report in the given row. */
    private WebviewActivity openReport(int row) throws Exception {
        login();
        HuayandanActivity list = start(HuayandanActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lv_huayandan);
        // The list fills only after the server answers, so a click before any rows exist would hit
        // an empty adapter.
        waitFor(() -> lv.getAdapter().getCount() > 0);
        lv.performItemClick(null, row, row);
        // next asserts that the last started activity is a WebviewActivity and builds it from that
        // same intent, so the "filelist" extra reaches the viewer.
        return next(list, WebviewActivity.class);
    }

    private static String shownUrl(WebviewActivity a) throws Exception {
        WebView web = (WebView) a.findViewById(R.id.web_view);
        // The URL is only loaded once the file has been downloaded, so this polls until the web
        // view's shadow has recorded one.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void listShowsTheAccountsLatestReportsAndOpensOne() throws Exception {
        login();
        HuayandanActivity list = start(HuayandanActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lv_huayandan);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        // The account's three customers, newest first; the fourth customer's report is not its.
        assertEquals(3, lv.getAdapter().getCount());
        TextView row = (TextView) lv.getAdapter().getView(0, null, lv);
        assertEquals("华北建材有限公司 螺纹钢HRB400 化验单", row.getText().toString());
        // Row 2 is the third customer; its intent must carry that report's file ids as a
        // comma-separated "filelist".
        lv.performItemClick(null, 2, 2);
        Intent i = shadowOf(list).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("103,104", i.getStringExtra("filelist"));
    }

    @Test
    public void pdfReportIsDownloadedAndShownWithPdfJs() throws Exception {
        WebviewActivity a = openReport(0);
        String path = a.getCacheDir() + "/HYD-100001-01.pdf";
        assertEquals(VIEWER + path, shownUrl(a));
        // The cached file must match the server's fixture byte for byte, which proves the whole
        // body was written.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/wtdapi/report.pdf")), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void shareSendsTheFileOnceThroughAChooser() throws Exception {
        WebviewActivity a = openReport(0);
        // Called only to wait until the file is downloaded and shown, so the share button has a
        // file to send.
        shownUrl(a);
        click(a, R.id.toolbar_right_frame);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals("content://com.example.achc.achcywapptest.fileprovider/cache/HYD-100001-01.pdf",
                send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // A second started activity would mean the share intent was also launched directly,
        // outside the chooser.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unknownFileIdShowsFileMissing() throws Exception {
        // Built directly with an id the server does not know, bypassing the list and the login.
        Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("filelist", "999")).setup();
        waitToast("文件不存在！");
    }

    @Test
    public void imageAlreadyInTheCacheIsShownWithoutFetchingAgain() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "HYD-100002-01.png");
        Files.copy(Paths.get("stubs/wtdapi/report.png"), cached.toPath());
        // A fixed modification time lets the last assertion prove the cached file was read and not
        // downloaded and rewritten.
        cached.setLastModified(1000000L);
        WebviewActivity a = openReport(1);
        ImageView image = (ImageView) a.findViewById(R.id.image_view);
        waitFor(() -> image.getDrawable() != null);
        // Images go to the image view, and the web view is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.web_view).getVisibility());
        assertEquals(1000000L, cached.lastModified());
    }
}
