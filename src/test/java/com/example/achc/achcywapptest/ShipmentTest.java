/*
 * Robolectric tests for the shipment screens: the totals screen is started after the mobile number
 * is stored in preferences, and its rows' buttons lead to the yesterday, month and history
 * screens, whose intents next() builds. Expected figures come from the test server's own data in
 * WtdApi.store, so they track whatever shipments it holds. row() measures and lays the window out
 * in a tall frame before searching, because list rows only exist as views after layout. The last
 * tests swap the JVM-wide TLS socket factory or the shared token in F to drive failure paths.
 */
package com.example.achc.achcywapptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.HistoryFhListActivity;
import com.example.achc.achcywapptest.Activity.MonthFhListActivity;
import com.example.achc.achcywapptest.Activity.QueryFhListActivity;
import com.example.achc.achcywapptest.Activity.YesterdayCarFhListActivity;
import com.example.achc.achcywapptest.Activity.YesterdayFhListActivity;
import com.example.achc.achcywapptest.Activity.loginPageActivity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.view.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import wtdapi.WtdApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The shipment screens (发货量), opened from the totals screen as the home page will open it. */
public class ShipmentTest extends ServerTest {
    /**
     * The first customer's name, used as the text that identifies its row on each screen.
     */
    private static final String C1 = "华北建材有限公司";

    /** The totals screen for the logged-in account, which takes the mobile the login screen stored. */
    private static QueryFhListActivity totals(String mobile) {
        // Stored before start because the totals screen reads the mobile from the "default"
        // preferences when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit().putString("mobile", mobile).commit();
        return start(QueryFhListActivity.class);
    }

    private static QueryFhListActivity totals() throws Exception {
        login();
        QueryFhListActivity a = totals(PHONE);
        // The totals arrive from the server, so the helper returns only once the first customer's
        // row is laid out.
        waitFor(() -> row(a, C1) != null);
        return a;
    }

    /** Lays the screen out tall enough for every row and finds the text view starting with text. */
    private static TextView row(Activity a, String text) {
        View root = a.getWindow().getDecorView();
        // An exact 1080 by 8000 pixel measure and layout makes the list views create a row view
        // for every item; without it the adapters have no child views and find returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        return find(root, text);
    }

    private static TextView find(View v, String text) {
        // isShown skips hidden views, and startsWith lets rows whose text has a suffix after the
        // searched prefix still match.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text)) {
            return (TextView) v;
        }
        // Depth-first in child order, so the first visible match in layout order is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static String right(TextView tv) {
        // Each row keeps its value in a sibling view with id tvright under the same parent as the
        // matched text.
        return ((TextView) ((View) tv.getParent()).findViewById(R.id.tvright)).getText().toString();
    }

    private static YesterdayFhListActivity yesterday() throws Exception {
        QueryFhListActivity q = totals();
        ((View) row(q, C1).getParent()).findViewById(R.id.tv_customyesfh).performClick();
        YesterdayFhListActivity y = next(q, YesterdayFhListActivity.class);
        // Waits for the first customer's two groups to load, so the tests can expand either one.
        waitFor(() -> ((ExpandableListView) y.findViewById(R.id.lv)).getExpandableListAdapter().getGroupCount() == 2);
        return y;
    }

    @Test
    public void totalsShowYesterdayMonthAndEachCustomer() throws Exception {
        QueryFhListActivity a = totals();
        // The totals screen shows today's date as yyyy/MM/dd.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(a, R.id.tv_47));
        assertEquals("161.8 吨", text(a, R.id.tv_46));
        // Expected month total recomputed from the server's data: a shipment counts if it falls in
        // the current month (on day 5, daysAgo 0 to 4) and its customer code does not end in "4".
        double month = WtdApi.store.shipments.stream().filter(s -> s.daysAgo < LocalDate.now().getDayOfMonth()
                && !s.kunnr.endsWith("4")).mapToDouble(s -> s.tons).sum();
        // ",##0.0" groups thousands and keeps one decimal, so 1234.56 is shown as "1,234.6 吨".
        assertEquals(new DecimalFormat(",##0.0").format(month) + " 吨", text(a, R.id.tv_45));
        View c2 = (View) row(a, "东方钢材贸易公司").getParent();
        assertEquals("58.2 >", ((TextView) c2.findViewById(R.id.tv_customyesfh)).getText().toString());
        assertNotNull(row(a, "新城物资公司"));
    }

    @Test
    public void aPullReloadsTheTotals() throws Exception {
        QueryFhListActivity a = totals();
        XListView list = (XListView) a.findViewById(R.id.tv_listview);
        // a pull down reloads the totals, each time through the app's one request queue
        assertLeavesNoThreads(() -> {
            // Clearing toasts first makes waitToast wait for this pull's result, not a toast left
            // over from the previous run.
            ShadowToast.reset();
            // A touch down at y 10 moved to 200 and released there is a downward pull on the list.
            drag(list, 10, 200, 200);
            // Advances the main looper's clock by two seconds so delayed work from the pull runs.
            idleFor(2000);
            waitToast("查询成功");
            return null;
        });
    }

    @Test
    public void yesterdayShowsMaterialsAndTheirTrucks() throws Exception {
        YesterdayFhListActivity y = yesterday();
        assertEquals(C1, text(y, R.id.tv_customname));
        assertEquals("48.4 吨", text(y, R.id.tv_yesterdayfhnum));
        ExpandableListView lv = (ExpandableListView) y.findViewById(R.id.lv);
        // The group row's right column includes trailing spaces, which the assertion matches
        // exactly.
        assertEquals("27.1     ", right(row(y, "盘螺 HRB400 Φ8")));
        // Child rows are only laid out once their group is expanded, so the truck row can be found
        // after this.
        lv.expandGroup(1);
        assertEquals("21.2", right(row(y, "黑B34567  > ")));
    }

    @Test
    public void aTruckRowOpensThatTrucksShipments() throws Exception {
        YesterdayFhListActivity y = yesterday();
        ((ExpandableListView) y.findViewById(R.id.lv)).expandGroup(0);
        ((View) row(y, "黑A23456").getParent()).performClick();
        YesterdayCarFhListActivity car = next(y, YesterdayCarFhListActivity.class);
        // Polls until the truck screen shows its loaded total, not just its initial text.
        waitFor(() -> text(car, R.id.tv_yesterdayfhnum).equals("27.1 吨"));
        assertEquals("黑A23456", text(car, R.id.tv_yesterdayfhdate));
        ((ExpandableListView) car.findViewById(R.id.lv)).expandGroup(0);
        TextView trip = row(car, "第1车次");
        assertEquals("27.1", right(trip));
        // Its own rows open nothing; left by the system Back key, the yesterday screen's rows still open.
        ((View) trip.getParent()).performClick();
        assertNull(shadowOf(car).getNextStartedActivity());
        // Leaving by Back must not stop the yesterday screen's rows from opening another truck
        // screen, which the next two lines check.
        car.onBackPressed();
        ((View) row(y, "黑A23456").getParent()).performClick();
        next(y, YesterdayCarFhListActivity.class);
    }

    @Test
    public void monthShowsThePeriodItsDatesAndMaterials() throws Exception {
        QueryFhListActivity q = totals();
        ((View) row(q, C1).getParent()).findViewById(R.id.tv_custommonthfh).performClick();
        MonthFhListActivity m = next(q, MonthFhListActivity.class);
        // The month row's label starts with the first of the month as yyyy/MM/dd followed by "-".
        String first = LocalDate.now().withDayOfMonth(1).toString().replace('-', '/');
        waitFor(() -> row(m, first + "-") != null);
        assertEquals(C1, text(m, R.id.tv_customname));
        // Only shipments of the customer whose code ends in "1", and only those in the current
        // month, make up its month total.
        double month = WtdApi.store.shipments.stream().filter(s -> s.daysAgo < LocalDate.now().getDayOfMonth()
                && s.kunnr.endsWith("1")).mapToDouble(s -> s.tons).sum();
        assertEquals(new DecimalFormat(",##0.0").format(month) + " 吨", right(row(m, first + "-")));
        assertEquals("20.0", right(row(m, LocalDate.now().toString().replace('-', '/'))));
    }

    @Test
    public void historyListsCustomersDatesAndItems() throws Exception {
        QueryFhListActivity q = totals();
        click(q, R.id.tv_historyfh);
        HistoryFhListActivity h = next(q, HistoryFhListActivity.class);
        waitFor(() -> row(h, C1) != null);
        // A customer without history rows shows only the unit in its right column.
        assertEquals("吨", right(row(h, "新城物资公司")));
        ((ExpandableListView) h.findViewById(R.id.lv)).expandGroup(0);
        String today = LocalDate.now().toString().replace('-', '/');
        assertEquals("20.0", right(row(h, today)));
        TextView item = row(h, "☐ 螺纹钢 HRB400 Φ16");
        assertEquals("20.0", right(item));
        ((View) item.getParent()).performClick();
        // Tapping an item row toggles its check mark from ☐ to ☑.
        assertNotNull(row(h, "☑ 螺纹钢 HRB400 Φ16"));
    }

    @Test
    public void historyThatFailsToLoadClosesItsDialog() throws Exception {
        QueryFhListActivity q = totals();
        click(q, R.id.tv_historyfh);
        // no connection to the server can be made: TLS that trusts no one
        SSLSocketFactory up = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        // An empty trust-manager array trusts no certificate, so every TLS handshake to the server
        // fails.
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            next(q, HistoryFhListActivity.class);
            // The progress dialog shown while loading; after the failure toast it must no longer
            // be showing.
            Dialog p = ShadowDialog.getLatestDialog();
            waitToast("网络连接失败，请检查网络");
            assertFalse(p.isShowing());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(up);
        }
    }

    @Test
    public void noShipmentsStaleSessionAndExpiredPassword() throws Exception {
        // A new account without customers: the no-data text instead of the list.
        String mobile = "13600005005";
        // A new account is registered through the server with the SMS code read from its store,
        // then logged in, so it has no customers.
        call("/wtdapi/verifyRegistCode?mobile=" + mobile);
        call("/wtdapi/regist?mobile=" + mobile + "&password=abc123&username=new&code=" + WtdApi.store.smsCodes.get(mobile));
        F.token = call("/wtdapi/mLogin?mobile=" + mobile + "&password=abc123").replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        QueryFhListActivity a = totals(mobile);
        waitFor(() -> text(a, R.id.tv_nodata).equals(a.getString(R.string.cl_warning1)));
        assertFalse(a.findViewById(R.id.tv_listview).isShown());
        // A token that a newer login replaced: the signed-in-elsewhere dialog, whose button opens the login.
        login();
        // A token that does not match the account's current login, set after a fresh login.
        F.token = "stale";
        QueryFhListActivity b = totals(PHONE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("异地登录提醒", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the button's posted work starts the login screen.
        idleFor(0);
        assertEquals(loginPageActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // An expired password: the server's own message.
        F.token = call("/wtdapi/mLogin?mobile=13900139000&password=abc123").replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        totals("13900139000");
        // Waits for a dialog other than the earlier one, so the assertions read the new dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        assertEquals("密码过期提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("您的密码已到期，请修改密码后重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
