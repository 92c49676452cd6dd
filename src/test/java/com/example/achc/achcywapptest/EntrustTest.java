/*
 * Walks the entrust screens under Robolectric the way a user does: customer lists, order lists,
 * the entrust form, the entrust tree and its detail, arrival places and credit. Static helpers
 * turn data-row numbers into ListView positions past any header row, and build row views from the
 * adapter to read or click them. Dialog buttons are tapped with a main-looper idle so their
 * handlers run. Most tests first set static fields of F, such as category, clickpage and
 * isQueryForm, to choose which variant of a screen opens, and prepare server data with call.
 */
package com.example.achc.achcywapptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.BDDeliveryActivity;
import com.example.achc.achcywapptest.Activity.CreateOrderListActivity;
import com.example.achc.achcywapptest.Activity.CustomJcDetailListActivity;
import com.example.achc.achcywapptest.Activity.CustomJcListActivity;
import com.example.achc.achcywapptest.Activity.CustomListActivity;
import com.example.achc.achcywapptest.Activity.DeliveryActivity;
import com.example.achc.achcywapptest.Activity.HomeActivity;
import com.example.achc.achcywapptest.Activity.OrderDescActivity;
import com.example.achc.achcywapptest.Activity.SelectEntrustActivity;
import com.example.achc.achcywapptest.Activity.SendOrderDescActivity;
import com.example.achc.achcywapptest.Activity.UpdateDeliveryActivity;
import com.example.achc.achcywapptest.Activity.loginPageActivity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entrust screens, each job through the screens as the app joins them. */
public class EntrustTest extends ServerTest {

    /** The data rows of a list (an XListView has a header and a footer row). */
    static int rows(ListView lv) {
        // For an XListView with 12 positions, the header and footer leave 10 data rows; a plain
        // list without either keeps its full count.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** The text of the view `id` in data row i. */
    static String cell(ListView lv, int i, int id) {
        TextView t = (TextView) row(lv, i).findViewById(id);
        // Returns an empty string when the row has no such view, as with a group row of an entrust
        // tree.
        return t == null ? "" : t.getText().toString();
    }

    /** Data row i as the list's adapter makes it, with its listeners. */
    static View row(ListView lv, int i) {
        // Passing no view to reuse asks the adapter for a new row, apart from the rows on screen.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    static void tap(ListView lv, int i) {
        // performItemClick with a null view runs the list's item listener as a real tap would,
        // with data row i shifted past the header.
        lv.performItemClick(null, i + lv.getHeaderViewsCount(), 0);
    }

    static void longPress(ListView lv, int i) {
        // Calls the long-click listener directly, so the list must have one set.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i + lv.getHeaderViewsCount(), 0);
    }

    /** The first data row whose view `id` shows text ending with `end`. */
    static int find(ListView lv, int id, String end) {
        int i = seek(lv, id, end);
        if (i < 0) {
            throw new AssertionError("no row " + end);
        }
        return i;
    }

    static int seek(ListView lv, int id, String end) {
        for (int i = 0; i < rows(lv); i++) {
            // Text is trimmed before the suffix test and rows with no text are skipped, so an
            // empty suffix matches the first row with any text in that view.
            if (!cell(lv, i, id).isEmpty() && cell(lv, i, id).trim().endsWith(end)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes an unsent entrust (1C, or 1A of 1 t) on an order as OrderDescActivity does, for a test's set-up; its number. */
    static String entrust(String order, String type) throws Exception {
        String r = call("/wtdapi/notes/notescreate?ddNo=" + order + "&fwtZl=" + type + "&ytNum=1&cNo=1&number=1&yddd=%E5%A4%A7%E5%BA%86"
                + "&thTel=13600136001&mobile=" + PHONE + "&token=" + F.token);
        // The leading .* is greedy, so this keeps the last W followed by twelve digits in the
        // answer, for example W000000012345.
        return r.replaceAll("(?s).*(W\\d{12}).*", "$1");
    }

    /** Adds an arrival place for the account, if it has not that one, for a test's set-up. */
    static void place() throws Exception {
        call("/wtdapi/setnewarriveplace?expectedplace=%E5%A4%A7%E5%BA%86&mobile=" + PHONE + "&token=" + F.token);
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
        // peek leaves the recorded intent unconsumed, so the started screen can still be taken
        // after the wait.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    /** Taps a button of the latest dialog (which handles it through the main looper). */
    static void press(int which) {
        dialog().getButton(which).performClick();
        // An AlertDialog delivers a button click through a Handler message, so the main looper is
        // idled to run the button's listener before this returns.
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
        // An order number is matched by its tail from index 6: 0010000103 gives 0103.
        String t = cell(lv, find(lv, R.id.tv_vbeln, vbeln.substring(6)), R.id.tv_zydd);
        // Everything except digits and dots is dropped before parsing, so a cell such as "25.500
        // t" reads as 25.5.
        return Double.parseDouble(t.replaceAll("[^0-9.]", ""));
    }

    @Test
    public void arrivalPlaces() throws Exception {
        login();
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.rb_mine);
        click(home, R.id.tv_mydelivery);
        DeliveryActivity list = next(home, DeliveryActivity.class);
        ListView lv = list(list, R.id.tv_delivery_listview);
        waitFor(() -> rows(lv) > 0);
        // Deletes places one at a time from the top. Each round waits for the count to fall below
        // its starting value, so the next long press sees the reloaded list.
        while (rows(lv) > 0) {
            int n = rows(lv);
            longPress(lv, 0);
            press(AlertDialog.BUTTON_POSITIVE);
            waitToast("预达地点删除成功");
            idleFor(1000);
            waitFor(() -> rows(lv) < n);
        }
        assertEquals(list.getString(R.string.bd_warning9), text(list, R.id.tv_nodata2));

        click(list, R.id.toolbar_rightframe);
        BDDeliveryActivity add = next(list, BDDeliveryActivity.class);
        // A blank place and then an over-long one each get their own warning and leave the screen
        // open.
        submit(add, R.id.et_place, " ", R.id.bd_expectedplace);
        waitToast(add.getString(R.string.bd_warning10));
        submit(add, R.id.et_place, "齐齐哈尔龙沙区建华", R.id.bd_expectedplace);
        waitToast(add.getString(R.string.bd_warning11));
        submit(add, R.id.et_place, "齐齐哈尔", R.id.bd_expectedplace);
        waitToast("预达地点添加成功");
        idleFor(1000);
        waitFor(add::isFinishing);
        // Each add, edit or delete finishes its screen and starts the place list again, so the
        // test follows on to a new DeliveryActivity each time.
        list = next(add, DeliveryActivity.class);
        ListView lv2 = list(list, R.id.tv_delivery_listview);
        waitFor(() -> rows(lv2) == 1);
        assertEquals("齐齐哈尔", cell(lv2, 0, R.id.tv_place));

        tap(lv2, 0);
        UpdateDeliveryActivity edit = next(list, UpdateDeliveryActivity.class);
        assertEquals("齐齐哈尔", text(edit, R.id.et_place));
        submit(edit, R.id.et_place, "齐齐哈尔铁锋", R.id.bd_expectedplace);
        waitToast("预达地点修改成功");
        idleFor(1000);
        waitFor(edit::isFinishing);
        list = next(edit, DeliveryActivity.class);
        ListView lv3 = list(list, R.id.tv_delivery_listview);
        waitFor(() -> rows(lv3) == 1);
        assertEquals("齐齐哈尔铁锋", cell(lv3, 0, R.id.tv_place));

        tap(lv3, 0);
        edit = next(list, UpdateDeliveryActivity.class);
        click(edit, R.id.add_toolbar_frame);
        press(AlertDialog.BUTTON_POSITIVE);
        waitToast("预达地点删除成功");
        idleFor(1000);
        waitFor(edit::isFinishing);
        list = next(edit, DeliveryActivity.class);
        // A lambda can capture only an effectively final local, and list is reassigned above, so
        // its last value is copied here.
        DeliveryActivity last = list;
        waitFor(() -> last.getString(R.string.bd_warning9).equals(text(last, R.id.tv_nodata2)));
    }

    @Test
    public void arrivalPlacesPullsLeaveNothing() throws Exception {
        login();
        place();
        ActivityController<DeliveryActivity> c = Robolectric.buildActivity(DeliveryActivity.class).setup();
        ListView lv = list(c.get(), R.id.tv_delivery_listview);
        waitFor(() -> rows(lv) > 0);
        assertLeavesNoThreads(() -> {
            // A downward drag at the top of the list triggers a refresh, and its reload must leave
            // no thread behind once two seconds have idled.
            drag(lv, 10, 200, 200);
            idleFor(2000);
            return null;
        });
        // back within a pull's two seconds: its reload shows no dialog on the gone screen
        Dialog before = ShadowDialog.getLatestDialog();
        drag(lv, 10, 200, 200);
        click(c.get(), R.id.toolbar_backbtn);
        c.pause().stop().destroy();
        idleFor(2000);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void createEntrust() throws Exception {
        login();
        // the account starts without arrival places, so the form's place button registers one first
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(call("/wtdapi/Queryarriveplace?mobile=" + PHONE + "&token=" + F.token));
        // Every id in the place query answer is deleted, leaving the account with no places.
        while (m.find()) {
            call("/wtdapi/Deletearriveplace?id=" + m.group(1) + "&mobile=" + PHONE + "&token=" + F.token);
        }
        CustomListActivity cl = start(CustomListActivity.class);
        ListView customers = list(cl, R.id.tv_listview);
        waitFor(() -> rows(customers) > 0);
        int c = find(customers, R.id.tv_custom, "0000100001");
        // The customer row's credit cell ends with the yuan unit and a trailing space.
        assertTrue(cell(customers, c, R.id.tv_custno).endsWith("元 "));
        tap(customers, c);
        // This runs after the tap, which sets F.khdh to this customer, so open lists that
        // customer's orders. open starts its own order screen, leaving the tap's screen for next.
        double before = open("0010000103");
        CreateOrderListActivity ol = next(cl, CreateOrderListActivity.class);
        ListView orders = list(ol, R.id.tv_orderlist);
        waitFor(() -> rows(orders) > 0);
        tap(orders, find(orders, R.id.tv_vbeln, "0103"));
        // Item 1 of the type dialog gives the form with a quantity field (ytsl); item 0, used in
        // the 1C test, hides that field.
        choose(1);
        OrderDescActivity od = next(ol, OrderDescActivity.class);
        // F.bdexpectedplace is 2 while the account has no arrival place, so the place button leads
        // to adding one.
        waitFor(() -> text(od, R.id.ddno).equals("0010000103") && F.bdexpectedplace == 2);
        click(od, R.id.btn_xz3);
        BDDeliveryActivity add = next(od, BDDeliveryActivity.class);
        assertEquals(View.VISIBLE, add.findViewById(R.id.et_bonus1).getVisibility());
        submit(add, R.id.et_place, "大庆萨尔图", R.id.bd_expectedplace);
        waitToast("预达地点添加成功");
        idleFor(1000);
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
        // The person item is split at its slash and the field shows the part after it:
        // "name/13600136001" would show 13600136001.
        assertEquals(person.substring(person.indexOf('/') + 1), text(form, R.id.thry));
        click(form, R.id.btn_xz3);
        choose(0);
        assertEquals("大庆萨尔图", text(form, R.id.yddd));

        TextView ytsl = (TextView) form.findViewById(R.id.ytsl);
        ytsl.setText("12.34567");
        // The quantity field keeps at most three decimals and puts a 0 in front of a leading dot.
        assertEquals("12.345", ytsl.getText().toString());
        ytsl.setText(".");
        assertEquals("0.", ytsl.getText().toString());
        // One more than the open quantity is refused with odesc_warning5, while 10 goes on to a
        // confirmation dialog.
        submit(form, R.id.ytsl, String.valueOf(before + 1), R.id.klwtd);
        waitToast(form.getString(R.string.odesc_warning5));
        submit(form, R.id.ytsl, "10", R.id.klwtd);
        waitFor(() -> dialog().isShowing() && form.getString(R.string.dialogmessage_2).equals(
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
        press(AlertDialog.BUTTON_NEGATIVE);
        next(form, SelectEntrustActivity.class);
        assertEquals(1, F.category);
        // The saved entrust took 10 from the order, so an open quantity of 30 before reads 20 now;
        // the tolerance absorbs floating-point rounding.
        assertEquals(before - 10, open("0010000103"), 0.0001);
    }

    /** Pulls a list up at its end as often as its reload budget (19 pulls) has left: the last pull, which reloads nothing, ends too. */
    static void spend(XListView lv, int pulls) throws Exception {
        // Toasts are reset so that only this run's end-of-list message is looked for.
        ShadowToast.reset();
        for (int i = 0; i < pulls; i++) {
            // Scrolls by a screenful until the footer, the last position, is in view, because a
            // pull up counts only then.
            waitFor(() -> {
                lv.scrollListBy(lv.getHeight());
                idleFor(100);
                return lv.getLastVisiblePosition() == lv.getCount() - 1;
            });
            // An upward drag at the end asks for more, and two idle seconds let the reload land.
            drag(lv, 200, 10, 10);
            idleFor(2000);
        }
        assertTrue(ShadowToast.showedToast(lv.getContext().getString(R.string.ty_warning2)));
        // After the last pull the footer shows its idle text again, so that pull ended like the
        // others.
        assertEquals("上拉加载更多", ((TextView) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getText().toString());
    }

    @Test
    public void pullsEndAndLeaveNothingBehind() throws Exception {
        login();
        CustomListActivity cl = start(CustomListActivity.class);
        XListView customers = (XListView) list(cl, R.id.tv_listview);
        waitFor(() -> rows(customers) > 0);
        // each pull reloads through the app's one request queue
        assertLeavesNoThreads(() -> {
            drag(customers, 10, 200, 200);
            idleFor(2000);
            return null;
        });
        spend(customers, 16);

        tap(customers, find(customers, R.id.tv_custom, "0000100001"));
        // The tap's intent is kept so two order screens can be built from it: one whose pulls are
        // used up and one left early.
        Intent orders = shadowOf(cl).getNextStartedActivity();
        XListView lv = (XListView) list(Robolectric.buildActivity(CreateOrderListActivity.class, orders).setup().get(), R.id.tv_orderlist);
        waitFor(() -> rows(lv) > 0);
        spend(lv, 20);
        // a pull's reload comes 2 s later: a screen left before then reloads nothing
        ActivityController<CreateOrderListActivity> left = Robolectric.buildActivity(CreateOrderListActivity.class, orders).setup();
        waitFor(() -> rows(list(left.get(), R.id.tv_orderlist)) > 0);
        drag(list(left.get(), R.id.tv_orderlist), 10, 200, 200);
        left.pause().stop().destroy();
        ShadowToast.reset();
        idleFor(2000);
        // No end-of-list toast shows, so the destroyed screen started no reload.
        assertFalse(ShadowToast.showedToast(cl.getString(R.string.ty_warning2)));
    }

    @Test
    public void oneCEntrustCopiesAndChecks() throws Exception {
        login();
        place();
        // Sets the customer directly instead of going through the customer list.
        F.khdh = "0000100001";
        F.khname = "华北建材有限公司";
        CreateOrderListActivity ol = start(CreateOrderListActivity.class);
        ListView orders = list(ol, R.id.tv_orderlist);
        waitFor(() -> rows(orders) > 0);
        // Reset to -1 before each form opens, so the wait below passes only once this form has set
        // it to 0.
        F.bdexpectedplace = -1;
        tap(orders, find(orders, R.id.tv_vbeln, "0101"));
        choose(0);
        OrderDescActivity form = next(ol, OrderDescActivity.class);
        waitFor(() -> text(form, R.id.ddno).equals("0010000101") && F.bdexpectedplace == 0);
        // Item 0 gives the 1C form: no quantity row, and a copy count of 1 by default.
        assertEquals(View.GONE, form.findViewById(R.id.lwYtsl).getVisibility());
        assertEquals("1", text(form, R.id.copysl));
        // Each submit meets the next check in turn: an empty phone, then the ten-digit number
        // before a place is chosen, then an empty copy count, each with its own warning.
        submit(form, R.id.thry, "", R.id.klwtd);
        waitToast(form.getString(R.string.odesc_warning1));
        submit(form, R.id.thry, "1360013600", R.id.klwtd);
        waitToast(form.getString(R.string.odesc_warning6));
        click(form, R.id.btn_xz3);
        choose(0);
        submit(form, R.id.copysl, "", R.id.klwtd);
        waitToast(form.getString(R.string.odesc_warning2));
        ((Spinner) form.findViewById(R.id.copy_spinner)).setSelection(1);
        // After spinner item 1 is selected the copy count reads 2, and the ten-digit number now
        // meets odesc_warning3.
        submit(form, R.id.thry, "1360013600", R.id.klwtd);
        waitToast(form.getString(R.string.odesc_warning3));
        assertEquals("2", text(form, R.id.copysl));
        submit(form, R.id.thry, "13600136001", R.id.klwtd);
        // Two copies make two entrusts, with both numbers listed in one toast and separated by the
        // enumeration comma.
        waitFor(() -> ShadowToast.getTextOfLatestToast().matches("委托单创建成功：W\\d{12}、W\\d{12}"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());

        F.bdexpectedplace = -1;
        tap(orders, find(orders, R.id.tv_vbeln, "0101"));
        choose(0);
        OrderDescActivity again = next(ol, OrderDescActivity.class);
        waitFor(() -> text(again, R.id.ddno).equals("0010000101") && F.bdexpectedplace == 0);
        click(again, R.id.btn_xz3);
        choose(0);
        submit(again, R.id.thry, "13600136001", R.id.klwtd);
        waitFor(() -> ShadowToast.getTextOfLatestToast().matches("委托单创建成功：W\\d{12}"));
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button leaves for another screen, carrying the extra id 1.
        assertEquals(1, shadowOf(again).getNextStartedActivity().getIntExtra("id", 0));

        // the order's lookup failed: a filled form is refused with a word, not a crash
        F.vbeln = "0010009999";
        F.bdexpectedplace = -1;
        OrderDescActivity lost = start(OrderDescActivity.class);
        // Both the place state and the lookup toast are awaited before the form is filled.
        waitFor(() -> F.bdexpectedplace == 0 && ShadowToast.showedToast("订单不存在"));
        click(lost, R.id.btn_xz3);
        choose(0);
        submit(lost, R.id.thry, "13600136001", R.id.klwtd);
        waitToast(lost.getString(R.string.odesc_warning7));
    }

    @Test
    public void sendListBySearchToTheSharedDetail() throws Exception {
        login();
        F.category = 1;
        F.isQueryForm = 0;
        F.clickpage = 2;
        CustomJcListActivity cj = start(CustomJcListActivity.class);
        ListView found = list(cj, R.id.tvListdata);
        waitFor(() -> rows(found) > 0);
        RadioGroup by = (RadioGroup) cj.findViewById(R.id.conditionSwitch);
        ((RadioButton) by.getChildAt(1)).setChecked(true);
        // a row tapped before the places arrive is the customer it shows
        String first = cell(found, 0, R.id.tv);
        tap(found, 0);
        // The customer row's text ends with three spaces and the customer number that the tap
        // stored in F.khdh.
        assertTrue(first.endsWith("   " + F.khdh));
        // Takes the started intent off the record so it is not mistaken for a later one.
        shadowOf(cj).getNextStartedActivity();
        waitFor(() -> seek(found, R.id.tv, "哈尔滨南岗") >= 0);
        by.getChildAt(0).performClick();
        waitFor(() -> seek(found, R.id.tv, "0000100001") >= 0);
        // A click on the first radio button shows customers again and checks radioHutou.
        assertEquals(R.id.radioHutou, by.getCheckedRadioButtonId());
        ((TextView) cj.findViewById(R.id.ddno)).setText("0102");
        assertLeavesNoThreads(() -> {
            click(cj, R.id.wtdsearch);
            return null;
        });
        // Searching 0102 leaves one row, order 0010000102, and tapping it stores that number in
        // F.ddNo.
        waitFor(() -> rows(found) == 1 && cell(found, 0, R.id.tv).startsWith("0010000102"));
        tap(found, 0);
        assertEquals("0010000102", F.ddNo);
        SelectEntrustActivity se = next(cj, SelectEntrustActivity.class);
        ListView tree = list(se, R.id.tv_selview);
        waitFor(() -> rows(tree) > 2);
        assertTrue(cell(tree, 1, R.id.title_level2).contains("0010000102"));
        // Taps an entrust marked as not picked up; its detail is the sent, read-only view with
        // neither a send row nor a cancel row.
        tap(tree, find(tree, R.id.etl_isth, "未提"));
        SendOrderDescActivity so = next(se, SendOrderDescActivity.class);
        waitFor(() -> text(so, R.id.toolbar_title).endsWith("(已发送)"));
        assertEquals(View.GONE, so.findViewById(R.id.rl_send).getVisibility());
        assertEquals(View.GONE, so.findViewById(R.id.rl_cancle).getVisibility());
        click(so, R.id.toolbar_right_frame);
        ClipboardManager cm = (ClipboardManager) so.getSystemService(Context.CLIPBOARD_SERVICE);
        // The toolbar's right button copies a text naming the entrust to the clipboard.
        assertTrue(cm.getText().toString().contains("委托单" + F.frmNo + "，"));

        // an entrust that is no more shows nothing of the one seen before; each return reloads it
        F.frmNo = "W000000000000";
        ActivityController<SendOrderDescActivity> gone = Robolectric.buildActivity(SendOrderDescActivity.class, new Intent()).setup();
        waitToast("委托单不存在");
        // With no entrust found, the title falls back to the number itself.
        assertEquals(F.frmNo, text(gone.get(), R.id.toolbar_title));
        assertLeavesNoThreads(() -> gone.pause().resume());
    }

    @Test
    public void queryByFilters() throws Exception {
        login();
        F.category = 2;
        F.isQueryForm = 0;
        SelectEntrustActivity se = start(SelectEntrustActivity.class);
        ListView tree = list(se, R.id.tv_selview);
        submit(se, R.id.et_khdh, "0000100001", R.id.bt_query);
        waitFor(() -> rows(tree) > 0);
        // Counts the entrust rows of the default, valid-only query, so the all-flag query can be
        // shown to return more.
        int valid = packs(tree);
        click(se, R.id.allflag);
        waitToast("选择了全部委托单");
        idleFor(1000);
        click(se, R.id.bt_query);
        waitFor(() -> packs(tree) > valid);
        // The place field opens its choice dialog on a touch-down, not on a click.
        se.findViewById(R.id.yddd).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        String place = dialog().getListView().getAdapter().getItem(0).toString();
        choose(0);
        idleFor(1000);
        click(se, R.id.bt_query);
        waitFor(() -> {
            for (int i = 0; i < rows(tree); i++) {
                String group = cell(tree, i, R.id.title_level1);
                // Group rows read "…/place". Rows without a group title, which are the entrust
                // rows, are skipped.
                if (!group.isEmpty() && !group.endsWith("/" + place)) {
                    return false;
                }
            }
            return true;
        });
        // An empty suffix matches the first row that has any entrust number.
        tap(tree, find(tree, R.id.etl_frmno, ""));
        SendOrderDescActivity so = next(se, SendOrderDescActivity.class);
        waitFor(() -> !text(so, R.id.ddno).isEmpty());
        assertEquals(View.VISIBLE, so.findViewById(R.id.rl_query).getVisibility());
        // Opened from the query view, the detail shows the query row and no cancel row.
        assertEquals(View.GONE, so.findViewById(R.id.rl_cancle).getVisibility());
    }

    /** The pack (entrust) rows of an entrust tree. */
    static int packs(ListView tree) {
        int n = 0;
        for (int i = 0; i < rows(tree); i++) {
            // Group rows lack the entrust-number view and read as empty, so they count as 0.
            n += cell(tree, i, R.id.etl_frmno).isEmpty() ? 0 : 1;
        }
        return n;
    }

    @Test
    public void cancelAndSend() throws Exception {
        login();
        // Three unsent entrusts on one order: one 1A and two 1C.
        String a = entrust("0010000201", "1A");
        String b = entrust("0010000201", "1C");
        String c = entrust("0010000201", "1C");
        F.category = 3;
        F.clickpage = 3;
        F.isQueryForm = 0;
        F.isqueryinfo = 0;
        CustomJcListActivity cj = start(CustomJcListActivity.class);
        ListView customers = list(cj, R.id.tvListview);
        waitFor(() -> rows(customers) > 0);
        tap(customers, find(customers, R.id.tv, "0000100002"));
        SelectEntrustActivity se = next(cj, SelectEntrustActivity.class);
        ListView lv = list(se, R.id.tv_selview);
        // Entrust numbers are matched by their last four digits: substring(9) of a 13-character
        // number such as W000000012345 gives 2345.
        waitFor(() -> seek(lv, R.id.etl_frmno, c.substring(9)) >= 0);
        click(se, R.id.tool_right);
        waitToast("您还没有选中任何数据！");

        int i = find(lv, R.id.etl_frmno, a.substring(9));
        assertEquals("未发送", cell(lv, i, R.id.etl_issend));
        // a row's view drawn again for another entrust, as a scrolled list does, keeps nothing of the first
        View again = lv.getAdapter().getView(find(lv, R.id.etl_frmno, c.substring(9)) + lv.getHeaderViewsCount(), row(lv, i), lv);
        assertEquals("", ((TextView) again.findViewById(R.id.etl_1a1c)).getText().toString());
        assertEquals(View.VISIBLE, row(lv, i).findViewById(R.id.etl_fszx).getVisibility());
        row(lv, i).findViewById(R.id.etl_fszx).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // At this point the latest dialog is the one shown for the send.
        Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.showedToast("委托单" + a + "发送成功"));
        // the screen stays responsive while the toast shows; its dialog closes and the list reloads a second later
        assertTrue(sending.isShowing());
        idleFor(1000);
        assertFalse(sending.isShowing());
        waitFor(() -> "已发送".equals(cell(lv, find(lv, R.id.etl_frmno, a.substring(9)), R.id.etl_issend)));
        // The send button on an already sent row then removes it from the list, after its answer
        // and one second.
        row(lv, find(lv, R.id.etl_frmno, a.substring(9))).findViewById(R.id.etl_fszx).performClick();
        ShadowToast.reset();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        idleFor(1000);
        waitFor(() -> seek(lv, R.id.etl_frmno, a.substring(9)) < 0);

        // A long press on b's row followed by a confirm takes it off the list.
        row(lv, find(lv, R.id.etl_frmno, b.substring(9))).findViewById(R.id.ll_selectview).performLongClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> seek(lv, R.id.etl_frmno, b.substring(9)) < 0);

        tap(lv, find(lv, R.id.etl_frmno, c.substring(9)));
        SendOrderDescActivity so = next(se, SendOrderDescActivity.class);
        // From the detail of an unsent entrust neither the query row nor the send row shows, only
        // cancel.
        waitFor(() -> text(so, R.id.toolbar_title).endsWith("(未发送)"));
        assertEquals(View.GONE, so.findViewById(R.id.rl_query).getVisibility());
        assertEquals(View.GONE, so.findViewById(R.id.rl_send).getVisibility());
        ShadowToast.reset();
        click(so, R.id.bt_cancel);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(so.isFinishing());
        idleFor(1000);
        assertTrue(so.isFinishing());

        int sent = 0;
        for (int j = 0; j < rows(lv); j++) {
            if ("已发送".equals(cell(lv, j, R.id.etl_issend))) {
                ((CheckBox) row(lv, j).findViewById(R.id.chb_select_way_point)).setChecked(true);
                sent++;
            }
        }
        assertTrue(sent > 0);
        // Idles a second so the toolbar click clears the repeat guard.
        idleFor(1000);
        click(se, R.id.tool_right);
        ShadowToast.reset();
        press(AlertDialog.BUTTON_POSITIVE);
        // the cancels' answers first: drawing a checked row before them would check it again
        final int cancels = sent;
        waitFor(() -> ShadowToast.shownToastCount() >= cancels);
        waitFor(() -> seek(lv, R.id.etl_issend, "已发送") < 0);
    }

    @Test
    public void creditAndPayments() throws Exception {
        login();
        F.clickpage = 1;
        CustomJcListActivity cj = start(CustomJcListActivity.class);
        ListView customers = list(cj, R.id.tvListview);
        waitFor(() -> rows(customers) > 0);
        tap(customers, find(customers, R.id.tv, "0000100001"));
        CustomJcDetailListActivity d = next(cj, CustomJcDetailListActivity.class);
        assertEquals("华北建材有限公司", text(d, R.id.tv_jccustomname));
        // The credit figure is formatted with one decimal and thousands separators: 1234567.89
        // becomes 1,234,567.9.
        assertEquals(new DecimalFormat(",##0.0").format(Double.parseDouble(F.kkdye)), text(d, R.id.tv_kkd));
        ExpandableListView lv = (ExpandableListView) d.findViewById(R.id.lv);
        waitFor(() -> lv.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter days = lv.getExpandableListAdapter();
        // Each day group's right cell is an amount in yuan, and day 0 has payments under it.
        View day = days.getGroupView(0, false, null, lv);
        assertTrue(((TextView) day.findViewById(R.id.tvright)).getText().toString().endsWith(" 元"));
        assertTrue(days.getChildrenCount(0) > 0);
    }

    @Test
    public void codeNineDialogs() throws Exception {
        login();
        // Logging in again replaces the first token, which is then put back so the app calls with
        // a stale one.
        String stale = F.token;
        login();
        F.token = stale;
        CustomListActivity cl = start(CustomListActivity.class);
        // The stale token brings up the remote-login dialog, and its confirm returns to the login
        // page.
        waitFor(() -> dialog() != null && dialog().isShowing() && "异地登录提醒".equals(title(dialog())));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(loginPageActivity.class.getName(), shadowOf(cl).getNextStartedActivity().getComponent().getClassName());

        String r = call("/wtdapi/mLogin?mobile=13900139000&password=" + PWD);
        F.phone = "13900139000";
        F.token = r.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        // The expired account gets the password-expired dialog in the entrust tree for both
        // category 1 and category 3, and again in the place list.
        for (int category : new int[]{1, 3}) {
            F.category = category;
            start(SelectEntrustActivity.class);
            waitFor(() -> dialog() != null && dialog().isShowing() && "密码过期提醒".equals(title(dialog())));
            assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("密码已到期"));
            press(AlertDialog.BUTTON_POSITIVE);
        }
        start(DeliveryActivity.class);
        waitFor(() -> dialog() != null && dialog().isShowing() && "密码过期提醒".equals(title(dialog())));
    }

    static String title(AlertDialog d) {
        // String.valueOf turns a missing title into "null", so comparing it with a real title
        // simply fails.
        return String.valueOf(shadowOf(d).getTitle());
    }
}
