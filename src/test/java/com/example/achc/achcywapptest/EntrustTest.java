package com.example.achc.achcywapptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.BDDeliveryActivity;
import com.example.achc.achcywapptest.Activity.CreateOrderListActivity;
import com.example.achc.achcywapptest.Activity.CustomListActivity;
import com.example.achc.achcywapptest.Activity.DeliveryActivity;
import com.example.achc.achcywapptest.Activity.HomeActivity;
import com.example.achc.achcywapptest.Activity.OrderDescActivity;
import com.example.achc.achcywapptest.Activity.SelectEntrustActivity;
import com.example.achc.achcywapptest.Activity.UpdateDeliveryActivity;
import com.example.achc.achcywapptest.utils.F;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entrust screens (issue 4), each job through the screens as the app joins them. */
public class EntrustTest extends ServerTest {

    /** Logs in, keeping the phone where loginPageActivity keeps it for CustomListActivity. */
    static void signIn() throws Exception {
        login();
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putString("mobile", PHONE).commit();
    }

    /** The data rows of a list (an XListView has a header and a footer row). */
    static int rows(ListView lv) {
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** The text of the view `id` in data row i. */
    static String cell(ListView lv, int i, int id) {
        View row = lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void tap(ListView lv, int i) {
        lv.performItemClick(null, i + lv.getHeaderViewsCount(), 0);
    }

    static void longPress(ListView lv, int i) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i + lv.getHeaderViewsCount(), 0);
    }

    /** The first data row whose view `id` shows text ending with `end`. */
    static int find(ListView lv, int id, String end) {
        for (int i = 0; i < rows(lv); i++) {
            if (cell(lv, i, id).trim().endsWith(end)) {
                return i;
            }
        }
        throw new AssertionError("no row " + end);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into a field and taps a button, a second later than any tap before (OnMultiClickListener). */
    static void submit(Activity a, int field, String text, int button) {
        ((TextView) a.findViewById(field)).setText(text);
        idleFor(1000);
        click(a, button);
    }

    /** Waits until `from` has started another screen. */
    static void started(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    /** Taps a button of the latest dialog (which handles it through the main looper). */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks item i of the latest choice dialog and confirms it. */
    static void choose(int i) {
        shadowOf(dialog()).clickOnItem(i);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The open quantity that CreateOrderListActivity shows for an order of customer F.khdh. */
    static double open(String vbeln) throws Exception {
        CreateOrderListActivity ol = start(CreateOrderListActivity.class);
        ListView lv = list(ol, R.id.tv_orderlist);
        waitFor(() -> rows(lv) > 0);
        String t = cell(lv, find(lv, R.id.tv_vbeln, vbeln.substring(6)), R.id.tv_zydd);
        return Double.parseDouble(t.replaceAll("[^0-9.]", ""));
    }

    @Test
    public void arrivalPlaces() throws Exception {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.rb_mine);
        click(home, R.id.tv_delivery);
        DeliveryActivity list = next(home, DeliveryActivity.class);
        ListView lv = list(list, R.id.tv_delivery_listview);
        waitFor(() -> rows(lv) > 0);
        while (rows(lv) > 0) {
            int n = rows(lv);
            longPress(lv, 0);
            press(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> rows(lv) < n);
        }
        assertEquals(list.getString(R.string.bd_warning9), text(list, R.id.tv_nodata2));

        click(list, R.id.toolbar_rightframe);
        BDDeliveryActivity add = next(list, BDDeliveryActivity.class);
        submit(add, R.id.et_place, " ", R.id.bd_expectedplace);
        waitToast(add.getString(R.string.bd_warning10));
        submit(add, R.id.et_place, "齐齐哈尔龙沙区建华", R.id.bd_expectedplace);
        waitToast(add.getString(R.string.bd_warning11));
        submit(add, R.id.et_place, "齐齐哈尔", R.id.bd_expectedplace);
        waitFor(add::isFinishing);
        list = next(add, DeliveryActivity.class);
        ListView lv2 = list(list, R.id.tv_delivery_listview);
        waitFor(() -> rows(lv2) == 1);
        assertEquals("齐齐哈尔", cell(lv2, 0, R.id.tv_place));

        tap(lv2, 0);
        UpdateDeliveryActivity edit = next(list, UpdateDeliveryActivity.class);
        assertEquals("齐齐哈尔", text(edit, R.id.et_place));
        submit(edit, R.id.et_place, "齐齐哈尔铁锋", R.id.bd_expectedplace);
        waitFor(edit::isFinishing);
        list = next(edit, DeliveryActivity.class);
        ListView lv3 = list(list, R.id.tv_delivery_listview);
        waitFor(() -> rows(lv3) == 1);
        assertEquals("齐齐哈尔铁锋", cell(lv3, 0, R.id.tv_place));

        tap(lv3, 0);
        edit = next(list, UpdateDeliveryActivity.class);
        click(edit, R.id.add_toolbar_frame);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(edit::isFinishing);
        list = next(edit, DeliveryActivity.class);
        DeliveryActivity last = list;
        waitFor(() -> last.getString(R.string.bd_warning9).equals(text(last, R.id.tv_nodata2)));
    }

    @Test
    public void createEntrust() throws Exception {
        signIn();
        // the account starts without arrival places, so the form's place button registers one first
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(call("/wtdapi/Queryarriveplace?mobile=" + PHONE + "&token=" + F.token));
        while (m.find()) {
            call("/wtdapi/Deletearriveplace?id=" + m.group(1) + "&mobile=" + PHONE + "&token=" + F.token);
        }
        CustomListActivity cl = start(CustomListActivity.class);
        ListView customers = list(cl, R.id.tv_listview);
        waitFor(() -> rows(customers) > 0);
        int c = find(customers, R.id.tv_custom, "0000100001");
        assertTrue(cell(customers, c, R.id.tv_custno).endsWith("元 "));
        tap(customers, c);
        double before = open("0010000103");
        CreateOrderListActivity ol = next(cl, CreateOrderListActivity.class);
        ListView orders = list(ol, R.id.tv_orderlist);
        waitFor(() -> rows(orders) > 0);
        tap(orders, find(orders, R.id.tv_vbeln, "0103"));
        choose(1);
        OrderDescActivity od = next(ol, OrderDescActivity.class);
        waitFor(() -> text(od, R.id.ddno).equals("0010000103") && F.bdexpectedplace == 2);
        click(od, R.id.btn_xz3);
        BDDeliveryActivity add = next(od, BDDeliveryActivity.class);
        assertEquals(View.VISIBLE, add.findViewById(R.id.et_bonus1).getVisibility());
        submit(add, R.id.et_place, "大庆萨尔图", R.id.bd_expectedplace);
        started(add);
        OrderDescActivity form = next(add, OrderDescActivity.class);
        waitFor(() -> text(form, R.id.ddno).equals("0010000103") && F.bdexpectedplace == 0);

        click(form, R.id.btn_xz);
        String truck = dialog().getListView().getAdapter().getItem(0).toString();
        choose(0);
        waitFor(() -> text(form, R.id.ktch).startsWith(truck + "("));
        click(form, R.id.btn_xz1);
        String person = dialog().getListView().getAdapter().getItem(0).toString();
        choose(0);
        assertEquals(person.substring(person.indexOf('/') + 1), text(form, R.id.thry));
        click(form, R.id.btn_xz3);
        choose(0);
        assertEquals("大庆萨尔图", text(form, R.id.yddd));

        TextView ytsl = (TextView) form.findViewById(R.id.ytsl);
        ytsl.setText("12.34567");
        assertEquals("12.345", ytsl.getText().toString());
        ytsl.setText(".");
        assertEquals("0.", ytsl.getText().toString());
        submit(form, R.id.ytsl, String.valueOf(before + 1), R.id.klwtd);
        waitToast(form.getString(R.string.odesc_warning5));
        submit(form, R.id.ytsl, "10", R.id.klwtd);
        waitFor(() -> dialog().isShowing() && form.getString(R.string.dialogmessage_2).equals(
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
        press(AlertDialog.BUTTON_NEGATIVE);
        next(form, SelectEntrustActivity.class);
        assertEquals(1, F.category);
        assertEquals(before - 10, open("0010000103"), 0.0001);
    }
}
