/*
 * Drives HomeActivity under Robolectric through the wtdapi endpoints reached with call, covering
 * the home tab (figures, reminder, marquee, menu, feedback with pictures and location) and the
 * messages tab (event lists, filters, pulls, session errors). Each test logs in, reaches
 * HomeActivity on a tab, and reads results from views, toasts, dialogs, started intents and the
 * static fields of F, which the activity and the tests share. Because F is static, tests set the F
 * values they check before acting. The mails and uploads written under target are read back to
 * confirm what the app sent.
 */
package com.example.achc.achcywapptest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.CustomJcDetailListActivity;
import com.example.achc.achcywapptest.Activity.CustomJcListActivity;
import com.example.achc.achcywapptest.Activity.CustomListActivity;
import com.example.achc.achcywapptest.Activity.DuizhangdanActivity;
import com.example.achc.achcywapptest.Activity.HomeActivity;
import com.example.achc.achcywapptest.Activity.HuayandanActivity;
import com.example.achc.achcywapptest.Activity.QueryFhListActivity;
import com.example.achc.achcywapptest.Activity.SelectEntrustActivity;
import com.example.achc.achcywapptest.Activity.SendOrderDescActivity;
import com.example.achc.achcywapptest.Activity.WanglaimingxiActivity;
import com.example.achc.achcywapptest.Activity.loginPageActivity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;

import wtdapi.Entrusts;
import wtdapi.Store;
import wtdapi.WtdApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity's first two tabs: the home page with its menu and feedback, and the messages. */
public class HomeTabsTest extends ServerTest {
    /**
     * Same value as Color.RED; compared with getCurrentTextColor to tell an unread message row
     * from a read one.
     */
    private static final int RED = Color.parseColor("#ff0000");

    /**
     * The tab index goes in the intent extra "id"; tests pass 0 for the home page and 1 for the
     * messages. setup() carries the activity through create, start and resume before it is
     * returned.
     */
    private static HomeActivity home(int tab) {
        return Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("id", tab)).setup().get();
    }

    /**
     * Reads the colour of the first ForegroundColorSpan in the view's text, so the text must be a
     * Spanned holding at least one such span, or the cast or the [0] index throws.
     */
    private static int color(Activity a, int id) {
        Spanned s = (Spanned) ((TextView) a.findViewById(id)).getText();
        return s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /**
     * Idling the main looper after the click lets whatever the button handler posted, such as a
     * started activity or a new dialog, run before the caller asserts on it.
     */
    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The latest mail in the stand-in's outbox. */
    private static String lastMail() throws Exception {
        try (Stream<Path> s = Files.list(Paths.get("target", "outbox"))) {
            // The file with the newest last-modified time counts as the latest mail; an empty
            // outbox makes get() throw NoSuchElementException.
            Path p = s.max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified())).get();
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void homePageShowsLoginFiguresReminderAndMarquee() throws Exception {
        // Logs in through the login screen, so the home page is reached the way a user reaches it.
        loginPageActivity login = start(loginPageActivity.class);
        ((EditText) login.findViewById(R.id.et_name)).setText(PHONE);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(PWD);
        idleFor(1000);
        click(login, R.id.login);
        // Holds until the login has filled F.pushKkd and F.Checkmessage, which the home page
        // reads; the idle after it lets the remaining loads settle.
        waitFor(() -> !F.pushKkd.isEmpty() && !F.Checkmessage.isEmpty());
        idleFor(5000);
        HomeActivity h = next(login, HomeActivity.class);

        assertEquals(h.getString(R.string.pushtext) + " 张经理", text(h, R.id.push_text));
        // Today as yyyy/MM/dd, then two spaces, then 星期 followed by one of the seven listed
        // weekday characters.
        assertTrue(text(h, R.id.push_date).matches(new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "  星期[天一二三四五六]"));
        // The expected figures are recomputed from the store: p_klimk and p_sauft summed over
        // every customer of the account.
        double klimk = 0, sauft = 0;
        for (Store.Customer c : WtdApi.store.customersOf(WtdApi.store.account(PHONE))) {
            klimk += c.p_klimk;
            sauft += c.p_sauft;
        }
        // Locale.ROOT fixes the separators: a sum of 12345.67 must show as "12,345.7 元", comma
        // grouping and one decimal.
        assertEquals(String.format(Locale.ROOT, "%,.1f 元", klimk), text(h, R.id.push_kkd));
        assertEquals(String.format(Locale.ROOT, "%,.1f 元", sauft), text(h, R.id.push_ykwt));
        // Derived from the string in F.pushByfh, e.g. "1234.5" is expected as "1,234.5 吨".
        assertEquals(String.format(Locale.ROOT, "%,.1f 吨", Double.parseDouble(F.pushByfh)), text(h, R.id.push_byfh));
        assertTrue(text(h, R.id.pushRemind).contains("天后到期"));
        // Blue in the default case; setting F.colour to "1" below turns the reminder red.
        assertEquals(Color.BLUE, color(h, R.id.pushRemind));
        // the latest reports of the account's customers (reports.json), newest first
        String memos = "1、华北建材有限公司 螺纹钢HRB400 化验单 2、东方钢材贸易公司 线材Q235 化验单 3、新城物资公司 盘螺HRB400E 化验单 ";
        // The marquee fills asynchronously, so the test waits for its text instead of asserting at
        // once.
        waitFor(() -> text(h, R.id.paomadeng).equals(memos));

        // a blank figure shows 0.0; the reminder turns red; the marquee reloads on resume
        F.pushZrfh = " ";
        // Set before the second activity is built so it sees them: a blank figure must show as
        // "0.0 吨" and colour "1" must turn the reminder red.
        F.colour = "1";
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("0.0 吨", text(c.get(), R.id.push_zrfh));
        assertEquals(Color.RED, color(c.get(), R.id.pushRemind));
        waitFor(() -> text(c.get(), R.id.paomadeng).equals(memos));
        ((TextView) c.get().findViewById(R.id.paomadeng)).setText("");
        // The marquee is emptied first, so the wait after resume can only pass if resume loads it
        // again; the pause and resume run inside assertLeavesNoThreads.
        assertLeavesNoThreads(() -> {
            c.pause().resume();
            return null;
        });
        waitFor(() -> text(c.get(), R.id.paomadeng).equals(memos));
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        login();
        HomeActivity h = home(0);
        // id, screen, then the F values it sets: category, clickpage, isQueryForm, isqueryinfo (-1: untouched)
        Object[][] entries = {
                {R.id.tv_createentrust, CustomListActivity.class, -1, -1, -1, -1},
                {R.id.tv_sendentrust, CustomJcListActivity.class, 1, 2, 0, -1},
                {R.id.tv_queryentrust, SelectEntrustActivity.class, 2, -1, 0, -1},
                {R.id.tv_cancelentrust, CustomJcListActivity.class, 3, 3, 0, 0},
                {R.id.tv_chfhl, QueryFhListActivity.class, -1, -1, -1, -1},
                {R.id.tv_cxjcl, CustomJcListActivity.class, -1, 1, -1, -1},
                {R.id.tv_dzd, DuizhangdanActivity.class, -1, -1, -1, -1},
                {R.id.tv_hyd, HuayandanActivity.class, -1, -1, -1, -1},
                {R.id.tv_wlmx, WanglaimingxiActivity.class, -1, -1, -1, -1},
        };
        for (Object[] e : entries) {
            // Every field is reset to -1 before each click, so a value left by the previous entry
            // cannot pass for one this click set; -1 in the table means the click leaves that
            // field alone.
            F.category = F.clickpage = F.isQueryForm = F.isqueryinfo = -1;
            click(h, (Integer) e[0]);
            // The screen class is the assertion message, naming the entry that failed.
            assertEquals(e[1].toString(), e[2], F.category);
            assertEquals(e[1].toString(), e[3], F.clickpage);
            assertEquals(e[1].toString(), e[4], F.isQueryForm);
            assertEquals(e[1].toString(), e[5], F.isqueryinfo);
            @SuppressWarnings("unchecked")
            Class<Activity> screen = (Class<Activity>) e[1];
            // Consumes the started activity so each entry's check sees only its own screen.
            next(h, screen);
        }
        // A tap on the marquee must open HuayandanActivity; the null check then proves nothing
        // else was started.
        drag(h.findViewById(R.id.paomadeng), 5, 5);
        next(h, HuayandanActivity.class);
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    @Test
    public void feedbackWithPicturesAndLocation() throws Exception {
        login();
        HomeActivity h = home(0);
        ShadowActivity sh = shadowOf(h);
        EditText et = (EditText) h.findViewById(R.id.et_yijian);
        RecyclerView grid = (RecyclerView) h.findViewById(R.id.recycler);
        // Before any picture is chosen the grid holds a single item, the add cell.
        assertEquals(1, grid.getAdapter().getItemCount());

        // the add cell asks for the storage permission, then opens the picker; the picture comes back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, the click goes straight to the ACTION_GET_CONTENT picker.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fiv).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent pick = sh.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(h.getCacheDir(), "photo.jpg");
        Files.write(picture.toPath(), "a photo".getBytes(StandardCharsets.UTF_8));
        // Returns the cached file as the picked picture; the grid then holds two items, the
        // picture and the add cell.
        sh.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        // After the adapter change, holders for the new items exist only once the RecyclerView is
        // measured and laid out; without this findViewHolderForAdapterPosition can return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        // Position 0 is now the picture, so its click views the file's Uri with ACTION_VIEW rather
        // than opening the picker.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fiv).performClick();
        Intent view = sh.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(picture), view.getData());

        // no location permission: the system asks first; refused for good, the dialog leads to the app's settings
        et.setText("发货单希望能按车号排序");
        click(h, R.id.bt_fasong);
        // Sending asks for the location permission with request code 11.
        assertEquals(11, sh.getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED; with no rationale to show, the next send offers a dialog whose
        // positive button opens the application details settings.
        h.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        click(h, R.id.bt_fasong);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sh.getNextStartedActivity().getAction());

        // location off: the dialog leads to its settings; back with it on, the feedback goes out
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) h.getSystemService(Context.LOCATION_SERVICE);
        // The permission is held now but GPS is off, so sending shows the dialog asking to turn
        // location on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(h, R.id.bt_fasong);
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提交反馈意见需要您打开定位功能。", shadowOf(off).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The location settings are started for a result; RESULT_CANCELED is returned with GPS
        // already on and the feedback still goes out once a location arrives.
        Intent gps = sh.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gps.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sh.receiveResult(gps, Activity.RESULT_CANCELED, null);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(45.75);
        at.setLongitude(126.63);
        // The simulated fix supplies the coordinates the mail must carry.
        shadowOf(lm).simulateLocation(at);
        idleFor(1000);
        waitToast("提交成功，感谢您的反馈");
        String mail = lastMail();
        assertTrue(mail, mail.contains("发货单希望能按车号排序") && mail.contains("latitude: 45.75") && mail.contains("longitude: 126.63"));
        // Takes the first non-space token after "filename: "; the upload stored under that name
        // must hold the picture's bytes.
        String file = mail.replaceAll("(?s).*filename: (\\S+).*", "$1");
        assertEquals("a photo", new String(Files.readAllBytes(Paths.get("target", "uploads", file)), StandardCharsets.UTF_8));
        // A successful send clears the text and the pictures, leaving only the add cell.
        assertEquals("", et.getText().toString());
        assertEquals(1, grid.getAdapter().getItemCount());

        // without pictures it is sent at once, with no file name
        et.setText("增加对账单导出");
        click(h, R.id.bt_fasong);
        idleFor(1000);
        waitFor(() -> lastMail().contains("增加对账单导出"));
        // With no pictures the filename line is empty.
        assertTrue(lastMail().contains("filename: \n"));
        // sent, the location updates have stopped
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void feedbackTextRulesAndThePermissionAnswer() throws Exception {
        login();
        HomeActivity h = home(0);
        // Empty text only gives the bd_warning21 toast.
        click(h, R.id.bt_fasong);
        assertEquals(h.getString(R.string.bd_warning21), ShadowToast.getTextOfLatestToast());
        EditText et = (EditText) h.findViewById(R.id.et_yijian);
        // Forty-four copies of one character make the counter read 44/45; one more reaches 45/45
        // and brings the limit toast.
        et.setText(new String(new char[44]).replace('\0', '意'));
        assertEquals("44/45", text(h, R.id.id_editor_detail_font_count));
        et.append("见");
        assertEquals("45/45", text(h, R.id.id_editor_detail_font_count));
        assertEquals("已达到上限字数", ShadowToast.getTextOfLatestToast());
        // Kept to check that the mail carries the whole 45-character text.
        String text = et.getText().toString();

        // the system asks on the activity, which hands the answer to the fragment
        shadowOf(h.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With a rationale to show, sending still requests code 11; the answer is then delivered
        // on the activity.
        click(h, R.id.bt_fasong);
        assertEquals(11, shadowOf(h).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) h.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 0 is PERMISSION_GRANTED; with the permission and GPS on, the send goes on to the
        // location and the mail.
        h.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        idleFor(1000);
        waitToast("提交成功，感谢您的反馈");
        // The "\n" right after the text shows it was sent whole.
        assertTrue(lastMail().contains(text + "\n"));
    }

    /** The rows of a message list, without its header and footer. */
    private static ListAdapter rows(XListView list) {
        // Unwrapping drops the header, so index 0 is the first message row; list click positions
        // are one higher, which is why performItemClick(null, 1, 0) opens row 0.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(XListView list, int i) {
        // Builds a fresh row view from the adapter, so its text and colour reflect the data it
        // holds now.
        return rows(list).getView(i, null, list);
    }

    private static String rowText(XListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /** Does what reloads the list, and waits for the reload's toast. */
    private static void reload(Runnable r) throws Exception {
        // Clearing the toasts first means the wait ends only on a toast shown after r runs.
        ShadowToast.reset();
        r.run();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    /**
     * Picks the message category by the button's label rather than by id.
     */
    private static void tab(HomeActivity h, String text) {
        android.widget.RadioGroup g = (android.widget.RadioGroup) h.findViewById(R.id.rgs_messagestate);
        for (int i = 0; i < g.getChildCount(); i++) {
            RadioButton b = (RadioButton) g.getChildAt(i);
            if (b.getText().toString().equals(text)) {
                b.setChecked(true);
            }
        }
    }

    @Test
    public void messagesListTheAccountsEvents() throws Exception {
        login();
        // sending a new entrust records its event
        String made = call("/wtdapi/notes/notescreate?ddNo=0010000103&fwtZl=1C&number=1&yddd=" + URLEncoder.encode("大庆让胡路", "UTF-8")
                + "&thTel=13600136001&mobile=" + PHONE + "&token=" + F.token);
        // The entrust number is W followed by twelve digits in the create reply.
        String frmno = made.replaceAll("(?s).*(W\\d{12}).*", "$1");
        // flag=1 sends the entrust, which records the event the messages tab then lists first.
        call("/wtdapi/sap/ZSD_CREATE_BILL?mobile=" + PHONE + "&token=" + F.token + "&frmNo=" + frmno + "&flag=1");
        HomeActivity h = home(1);
        XListView list = (XListView) h.findViewById(R.id.tv_messagelist);
        // Rows load asynchronously; more than one row means the list has been filled.
        waitFor(() -> rows(list).getCount() > 1);
        assertEquals(frmno, rowText(list, 0, R.id.etl_frmno));
        // RED marks the row as unread.
        assertEquals(RED, ((TextView) row(list, 0).findViewById(R.id.etl_frmno)).getCurrentTextColor());

        // the row opens the entrust and is marked read
        list.performItemClick(null, 1, 0);
        // The click at list position 1, row 0 past the header, opens the entrust and leaves its
        // number and query mode in F.
        next(h, SendOrderDescActivity.class);
        assertEquals(frmno, F.frmNo);
        assertEquals(1, F.isQueryForm);
        // F.historyId names the clicked event; its flag turns to "1" once the read mark reaches
        // the store, hence the wait.
        Entrusts.Event sent = Entrusts.events.stream().filter(e -> e.id == F.historyId).findFirst().get();
        waitFor(() -> sent.flag.equals("1"));

        // filtered by entrust number (the row is read now) and by order number
        ((EditText) h.findViewById(R.id.msSearch)).setText(frmno);
        reload(() -> click(h, R.id.search));
        // Only the one entrust matches, and its colour now shows it as read.
        assertEquals(1, rows(list).getCount());
        assertNotEquals(RED, ((TextView) row(list, 0).findViewById(R.id.etl_frmno)).getCurrentTextColor());
        ((EditText) h.findViewById(R.id.msSearch)).setText("");
        ((EditText) h.findViewById(R.id.ddNoSearch)).setText("0010000201");
        reload(() -> click(h, R.id.btn_searchddNo));
        assertTrue(rows(list).getCount() > 0);
        // Every row the order-number filter shows must be an entrust whose vbeln is that order.
        for (int i = 0; i < rows(list).getCount(); i++) {
            String row = rowText(list, i, R.id.etl_frmno);
            assertTrue(Entrusts.entrusts.stream().anyMatch(e -> e.frmno.equals(row) && e.vbeln.equals("0010000201")));
        }
        ((EditText) h.findViewById(R.id.ddNoSearch)).setText("");

        // 提货: the latest pick-up with what was loaded and what is left
        reload(() -> tab(h, "提货"));
        // Loaded and remaining weights show three decimals and the 吨 suffix.
        assertEquals("25.000吨", rowText(list, 0, R.id.etl_stnum));
        assertEquals("15.000吨", rowText(list, 0, R.id.etl_synum));

        // 注销: a cancel made meanwhile shows after a pull
        reload(() -> tab(h, "注销"));
        // The cancel (flag=4) is made after the tab loaded, so only the pull, a drag on the list,
        // can bring it in; its row shows today as MM/dd.
        call("/wtdapi/sap/ZSD_CREATE_BILL?mobile=" + PHONE + "&token=" + F.token + "&frmNo=" + frmno + "&flag=4");
        drag(list, 10, 200, 200);
        idleFor(2000);
        waitFor(() -> frmno.equals(rowText(list, 0, R.id.etl_frmno)));
        assertTrue(ShadowToast.showedToast(h.getString(R.string.ty_warning2)));
        assertEquals(new SimpleDateFormat("MM/dd").format(new Date()), rowText(list, 0, R.id.etl_zxdate));

        // 入账: a posting opens the customer's balance; one with a memo only tells so; both are marked read.
        reload(() -> tab(h, "入账"));
        // Opening a posting is asynchronous, hence the wait for a started activity.
        list.performItemClick(null, 1, 0);
        waitFor(() -> shadowOf(h).peekNextStartedActivity() != null);
        next(h, CustomJcDetailListActivity.class);
        Entrusts.Event posting = Entrusts.events.stream().filter(e -> e.id == F.historyId).findFirst().get();
        assertEquals(posting.khno, F.khdh);
        assertEquals(posting.khname, F.curkhname);
        assertEquals("3", F.tag);
        // The memo is built from the posting's synum.
        assertEquals("系统已成功入账" + posting.synum + " 元", rowText(list, 0, R.id.etl_meno));
        waitFor(() -> posting.flag.equals("1"));
        // one of a customer that the account has lost since has no detail to open
        Store.Account me = WtdApi.store.account(PHONE);
        // The index is kept so finally can put the customer back in the same place, restoring the
        // account for the later steps and tests.
        int at = me.customers.indexOf(posting.khno);
        me.customers.remove(at);
        try {
            ShadowToast.reset();
            list.performItemClick(null, 1, 0);
            waitToast(h.getString(R.string.bd_warning22));
        } finally {
            me.customers.add(at, posting.khno);
        }
        assertNull(shadowOf(h).getNextStartedActivity());
        int memo = 0;
        // Finds the first row with a tv_messagecontent view, the posting that carries only a memo.
        while (row(list, memo).findViewById(R.id.tv_messagecontent) == null) {
            memo++;
        }
        assertEquals("该笔款项尚未核对，明细暂不可查", rowText(list, memo, R.id.tv_messagecontent));
        // memo + 1 skips the header; this row shows the bd_warning22 toast and starts nothing, but
        // is still marked read.
        list.performItemClick(null, memo + 1, 0);
        assertEquals(h.getString(R.string.bd_warning22), ShadowToast.getTextOfLatestToast());
        Entrusts.Event posted = Entrusts.events.stream().filter(e -> e.id == F.historyId).findFirst().get();
        waitFor(() -> posted.flag.equals("1"));

        // by customer: its postings; with an order number too, none
        int shown = ShadowDialog.getShownDialogs().size();
        // A tap on the customer field opens exactly one new dialog of name/number/... entries;
        // choosing one fills the field with name and number only.
        drag(h.findViewById(R.id.hutouSearch), 5, 5);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog customers = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新城物资公司/0000100003/2000", customers.getListView().getAdapter().getItem(2));
        shadowOf(customers).clickOnItem(2);
        assertEquals("新城物资公司/0000100003", text(h, R.id.hutouSearch));
        reload(() -> click(h, R.id.btn_searchName));
        // The customer filter shows one row per payment of customer 0000100003.
        assertEquals(WtdApi.store.payments.stream().filter(p -> p.kunnr.equals("0000100003")).count(), rows(list).getCount());
        ((EditText) h.findViewById(R.id.ddNoSearch)).setText("0010000301");
        reload(() -> click(h, R.id.btn_searchddNo));
        // Adding order 0010000301 leaves no match, so the empty view shows se_warning2.
        assertEquals(View.VISIBLE, h.findViewById(R.id.tv_nodata2).getVisibility());
        assertEquals(h.getString(R.string.se_warning2), text(h, R.id.tv_nodata2));
    }

    @Test
    public void pullsAndLeavingTheTabs() throws Exception {
        login();
        XListView list = (XListView) home(1).findViewById(R.id.tv_messagelist);
        // twenty pulls spend the reload budget; the last one still ends
        for (int i = 0; i < 20; i++) {
            // Each pull is a drag on the list given two seconds to finish.
            drag(list, 10, 200, 200);
            idleFor(2000);
        }
        // This adapter is the wrapped one, so position 0 is the header; its first child is hidden
        // after the last pull.
        assertEquals(View.GONE, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).getVisibility());

        // after a login elsewhere, both tabs are left, a pull pending, before the stand-in answers
        // (it answers under its class lock)
        call("/wtdapi/mLogin?mobile=" + PHONE + "&password=" + PWD);
        // Holding WtdApi's class lock keeps the server from answering while the activity is built,
        // switched to the messages tab, pulled and destroyed, so the answers arrive after it is
        // gone.
        synchronized (WtdApi.class) {
            ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
            ((RadioButton) ((RadioGroup) c.get().findViewById(R.id.rg_tab)).getChildAt(1)).setChecked(true);
            drag(c.get().findViewById(R.id.tv_messagelist), 10, 200, 200);
            c.pause().stop().destroy();
        }
        // Idling and sleeping after the lock is released give those late answers time to reach the
        // destroyed activity; the test passes if nothing throws.
        idleFor(2000);
        Thread.sleep(1000);
        waitFor(() -> true);
    }

    @Test
    public void sessionErrorsAskForANewLogin() throws Exception {
        // messages after a login elsewhere
        login();
        HomeActivity h = home(1);
        // The re-login makes the next search meet the other-login case, whose dialog's positive
        // button starts loginPageActivity.
        call("/wtdapi/mLogin?mobile=" + PHONE + "&password=" + PWD);
        click(h, R.id.search);
        waitFor(() -> "异地登录提醒".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(loginPageActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());

        // feedback with an expired password
        String r = call("/wtdapi/mLogin?mobile=13900139000&password=" + PWD);
        // Another account is logged in and its phone and token are put into F, so the new home
        // page acts as that account.
        F.phone = "13900139000";
        // The token is the lowercase hex after "token": in the JSON reply.
        F.token = r.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        HomeActivity e = home(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) e.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((EditText) e.findViewById(R.id.et_yijian)).setText("密码过期后还能反馈吗");
        // With the permission and GPS on, sending reaches the server, which answers with the
        // expired-password dialog.
        click(e, R.id.bt_fasong);
        idleFor(1000);
        waitFor(() -> "密码过期提醒".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("密码已到期"));
    }
}
