/*
 * Robolectric tests for the app's master-data screens reached from the mine tab of HomeActivity:
 * truck groups and their trucks, pick-up people, and customer display names, served by WtdApi,
 * whose store the tests also read. Each test logs in, opens a screen with open(), then follows
 * each activity the app starts with next(), so later steps must use the returned instance rather
 * than the one they clicked on. List rows are read straight from the XListView's wrapped adapter
 * and located by suffix match. Static fields of F carry the session and the car form's values, and
 * tests set them directly to switch account or plant a stale token.
 */
package com.example.achc.achcywapptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.BDCarActivity;
import com.example.achc.achcywapptest.Activity.BDCarNoActivity;
import com.example.achc.achcywapptest.Activity.BDPeopleActivity;
import com.example.achc.achcywapptest.Activity.CarDetailListActivity;
import com.example.achc.achcywapptest.Activity.CarListActivity;
import com.example.achc.achcywapptest.Activity.CustnameListActivity;
import com.example.achc.achcywapptest.Activity.HomeActivity;
import com.example.achc.achcywapptest.Activity.PeopleListActivity;
import com.example.achc.achcywapptest.Activity.UpdateCustnameActivity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import wtdapi.WtdApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trucks, pick-up people and customer display names, opened from HomeActivity's 我的 tab. */
public class MasterDataTest extends ServerTest {

    /**
     * Full truck life cycle: add a new group with its first truck, add a second truck from inside
     * the group, change one truck's number, then delete both, one by its row button and one by
     * long press, until the empty-list text shows.
     */
    @Test
    public void trucksListAddEditDelete() throws Exception {
        login();
        CarListActivity groups = open(R.id.tv_mycar, CarListActivity.class);
        waitFor(() -> find(groups, R.id.tv_carlist, R.id.tv_carname, "一车队") >= 0);
        // a new group, added from the group list
        click(groups, R.id.toolbar_right_frame);
        BDCarActivity bd = next(groups, BDCarActivity.class);
        ((EditText) bd.findViewById(R.id.truck_no)).setText("五车队");
        bd = carNo(bd, "黑E00001");
        click(bd, R.id.bd_truck);
        waitToast("绑定成功");
        CarListActivity groups2 = next(bd, CarListActivity.class);
        waitFor(() -> find(groups2, R.id.tv_carlist, R.id.tv_carname, "五车队") >= 0);
        tap(groups2, R.id.tv_carlist, find(groups2, R.id.tv_carlist, R.id.tv_carname, "五车队"));
        CarDetailListActivity trucks = next(groups2, CarDetailListActivity.class);
        assertEquals("五车队", text(trucks, R.id.tv_carteam));
        waitFor(() -> rows(trucks, R.id.tv_cardetaillist, R.id.tv_cardetailname).size() == 1);
        // a pull reloads this list too, and its header hides after
        drag(lv(trucks, R.id.tv_cardetaillist), 10, 200, 200);
        ShadowToast.reset();
        idleFor(2000);
        assertTrue(ShadowToast.showedToast(s(R.string.ty_warning2)));
        assertEquals(View.GONE, header(lv(trucks, R.id.tv_cardetaillist)).getVisibility());
        waitToast("查询成功");
        // a second truck, added from the group's own list
        click(trucks, R.id.toolbarRight_frame);
        bd = carNo(next(trucks, BDCarActivity.class), "黑E00002");
        // Opened from inside a group, the form has the group name fixed, so its field takes no
        // focus.
        assertFalse(bd.findViewById(R.id.truck_no).isFocusable());
        click(bd, R.id.bd_truck);
        waitToast("绑定成功");
        CarDetailListActivity trucks2 = next(bd, CarDetailListActivity.class);
        waitFor(() -> rows(trucks2, R.id.tv_cardetaillist, R.id.tv_cardetailname).size() == 2);
        // edit the first from its row
        rowView(trucks2, R.id.tv_cardetaillist, 0).findViewById(R.id.bt_update).performClick();
        bd = next(trucks2, BDCarActivity.class);
        // In edit mode the bind button is hidden and bd_updatetruck is used instead; truck_name
        // arrives filled with the row's current number.
        assertEquals(View.GONE, bd.findViewById(R.id.bd_truck).getVisibility());
        assertEquals("黑E00001", text(bd, R.id.truck_name));
        bd = carNo(bd, "黑E00003");
        click(bd, R.id.bd_updatetruck);
        waitToast("修改成功");
        idleFor(1000);
        CarDetailListActivity trucks3 = next(bd, CarDetailListActivity.class);
        waitFor(() -> find(trucks3, R.id.tv_cardetaillist, R.id.tv_cardetailname, "黑E00003") >= 0);
        // The old number must be gone, not just the new one present, so the edit replaced the
        // truck rather than adding one.
        assertEquals(-1, find(trucks3, R.id.tv_cardetaillist, R.id.tv_cardetailname, "黑E00001"));
        // delete one from its row, the other by a long press
        rowView(trucks3, R.id.tv_cardetaillist, 0).findViewById(R.id.bt_delete).performClick();
        confirm();
        waitToast("删除成功");
        idleFor(1000);
        waitFor(() -> rows(trucks3, R.id.tv_cardetaillist, R.id.tv_cardetailname).size() == 1);
        XListView l = lv(trucks3, R.id.tv_cardetaillist);
        // Position 1 is the first data row, because the list's own positions count the header row
        // as 0; after the first delete only one truck is left.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 1, 0);
        confirm();
        waitToast("删除成功");
        idleFor(1000);
        waitFor(() -> trucks3.findViewById(R.id.tv_nodata2).getVisibility() == View.VISIBLE);
        // With no trucks left, tv_nodata2 shows bd_warning6, the same text an account with no
        // trucks gets in emptyAccountShowsNoDataTexts.
        assertEquals(s(R.string.bd_warning6), text(trucks3, R.id.tv_nodata2));
    }

    /**
     * Checks the new-group form's validation order and that the car number and group name survive
     * the round trip through BDCarNoActivity.
     */
    @Test
    public void carNumberGoesThroughBDCarNoActivity() throws Exception {
        login();
        CarListActivity groups = open(R.id.tv_mycar, CarListActivity.class);
        click(groups, R.id.toolbar_right_frame);
        BDCarActivity bd = next(groups, BDCarActivity.class);
        assertEquals(View.GONE, bd.findViewById(R.id.bd_updatetruck).getVisibility());
        click(bd, R.id.bd_truck);
        // With both fields empty, the first check to fail gives bd_warning1.
        assertEquals(s(R.string.bd_warning1), ShadowToast.getTextOfLatestToast());
        // no group typed: the car number alone is refused
        bd = carNo(bd, "黑F00001");
        // carNo() stores the number in F.carno, which is how the rebuilt BDCarActivity gets it
        // back.
        assertEquals("黑F00001", F.carno);
        click(bd, R.id.bd_truck);
        assertEquals(s(R.string.bd_warning2), ShadowToast.getTextOfLatestToast());
        // the typed group survives the trip
        ((EditText) bd.findViewById(R.id.truck_no)).setText("六车队");
        bd = carNo(bd, "黑F00002");
        assertEquals("六车队", F.carname);
        assertEquals("六车队", text(bd, R.id.truck_no));
        assertEquals("黑F00002", text(bd, R.id.truck_name));
    }

    @Test
    public void pickUpPeopleAddViewDelete() throws Exception {
        login();
        PeopleListActivity people = open(R.id.tv_mypeople, PeopleListActivity.class);
        waitFor(() -> find(people, R.id.tv_peoplelist, R.id.tv_peoplename, "王师傅") >= 0);
        click(people, R.id.toolbar_right_frame);
        BDPeopleActivity bd = next(people, BDPeopleActivity.class);
        // Each row holds name, number and the expected warning's resource name, resolved by
        // getIdentifier. Example: an empty name with the 7-digit "1360013" expects bd_warning4,
        // while an 11-digit number with an empty name still gives bd_warning5.
        String[][] tries = {{"", "", "bd_warning3"}, {"", "1360013", "bd_warning4"}, {"", "13600136009", "bd_warning5"}};
        for (String[] t : tries) {
            ((EditText) bd.findViewById(R.id.peopleName)).setText(t[0]);
            ((EditText) bd.findViewById(R.id.peopleNo)).setText(t[1]);
            click(bd, R.id.bd_people);
            // The idle lets the click's handling finish before the latest toast is read.
            idleFor(1000);
            assertEquals(s(bd.getResources().getIdentifier(t[2], "string", bd.getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        PeopleListActivity list = addPerson(bd, "测试甲", "13600136009");
        list = addPerson(addForm(list), "测试乙", "13600136010");
        // open one read-only and delete it from the toolbar
        tap(list, R.id.tv_peoplelist, find(list, R.id.tv_peoplelist, R.id.tv_peoplename, "测试甲"));
        bd = next(list, BDPeopleActivity.class);
        // A person opened from the list is view-only: the bind button is gone and deletion is done
        // from the toolbar.
        assertEquals(View.GONE, bd.findViewById(R.id.bd_people).getVisibility());
        assertEquals("13600136009", text(bd, R.id.peopleNo));
        click(bd, R.id.toolbarRight_frame);
        confirm();
        waitToast("删除成功");
        idleFor(1000);
        PeopleListActivity list2 = next(bd, PeopleListActivity.class);
        waitFor(() -> find(list2, R.id.tv_peoplelist, R.id.tv_peoplename, "测试乙") >= 0);
        assertEquals(-1, find(list2, R.id.tv_peoplelist, R.id.tv_peoplename, "测试甲"));
        // delete the other by a long press
        XListView l = lv(list2, R.id.tv_peoplelist);
        // find() gives a data index, so 1 is added to turn it into the list position that includes
        // the header.
        l.getOnItemLongClickListener().onItemLongClick(l, null, find(list2, R.id.tv_peoplelist, R.id.tv_peoplename, "测试乙") + 1, 0);
        confirm();
        waitToast("删除成功");
        idleFor(1000);
        // "王师傅" must still be listed, so the long press removed only the chosen person.
        waitFor(() -> find(list2, R.id.tv_peoplelist, R.id.tv_peoplename, "测试乙") < 0
                && find(list2, R.id.tv_peoplelist, R.id.tv_peoplename, "王师傅") >= 0);
    }

    @Test
    public void customerDisplayNameChanges() throws Exception {
        login();
        // The rename is undone in finally, so that later runs and other tests still find "新城物资公司"
        // even if an assertion here fails.
        try {
            CustnameListActivity names = open(R.id.tv_mycustname, CustnameListActivity.class);
            waitFor(() -> find(names, R.id.tv_custnamelist, R.id.tv_custname, "新城物资公司") >= 0);
            tap(names, R.id.tv_custnamelist, find(names, R.id.tv_custnamelist, R.id.tv_custname, "新城物资公司"));
            UpdateCustnameActivity up = next(names, UpdateCustnameActivity.class);
            assertEquals("0000100003", text(up, R.id.pernr_name));
            assertEquals("新城物资公司", text(up, R.id.cust_name));
            // A single space gives cn_warning1; "新城物资有限公司" gives cn_warning2.
            String[][] tries = {{" ", "cn_warning1"}, {"新城物资有限公司", "cn_warning2"}};
            for (String[] t : tries) {
                ((EditText) up.findViewById(R.id.cust_name)).setText(t[0]);
                click(up, R.id.up_custname);
                idleFor(1000);
                assertEquals(s(up.getResources().getIdentifier(t[1], "string", up.getPackageName())), ShadowToast.getTextOfLatestToast());
            }
            ((EditText) up.findViewById(R.id.cust_name)).setText("新城公司");
            click(up, R.id.up_custname);
            waitToast("修改成功");
            idleFor(1000);
            CustnameListActivity names2 = next(up, CustnameListActivity.class);
            // Customer rows show the cust_name label, " : ", then the name, which is why find()
            // matches on a space-led suffix.
            waitFor(() -> rows(names2, R.id.tv_custnamelist, R.id.tv_custname).contains(s(R.string.cust_name) + " : 新城公司"));
        } finally {
            // The name is percent-encoded as UTF-8 so the Chinese text survives in the query
            // string; id=3 names the same customer the test renamed.
            call("/wtdapi/modifycustomer?mobile=" + PHONE + "&token=" + F.token + "&id=3&cust_name=" + URLEncoder.encode("新城物资公司", "UTF-8"));
        }
    }

    @Test
    public void pullDownReloadsTheLists() throws Exception {
        login();
        // screens[i] pairs the tab entry with its list id and lines up with types[i], so both
        // arrays must keep the same order.
        int[][] screens = {{R.id.tv_mycar, R.id.tv_carlist}, {R.id.tv_mypeople, R.id.tv_peoplelist}, {R.id.tv_mycustname, R.id.tv_custnamelist}};
        Class<?>[] types = {CarListActivity.class, PeopleListActivity.class, CustnameListActivity.class};
        for (int i = 0; i < types.length; i++) {
            // asSubclass turns the wildcard class into a Class of Activity so that open() can be
            // called with it.
            Activity a = open(screens[i][0], types[i].asSubclass(Activity.class));
            XListView l = lv(a, screens[i][1]);
            waitFor(() -> rowCount(l) > 0);
            // The latest dialog is kept so a later assertNotSame can show that the reload opened a
            // new dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            // pulled past the distance and slid back: no refresh, and the header hides again
            drag(l, 10, 200, 20, 20);
            assertEquals(View.GONE, header(l).getVisibility());
            drag(l, 10, 200, 200);
            View header = header(l);
            assertEquals(View.VISIBLE, header.getVisibility());
            ShadowToast.reset();
            idleFor(2000);
            assertTrue(ShadowToast.showedToast(s(R.string.ty_warning2)));
            // A different latest dialog means the reload put up a dialog of its own.
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertEquals(View.GONE, header.getVisibility());
            waitFor(() -> rowCount(l) > 0);
            // Child 0 is the header row; once the refresh ends it must have collapsed to zero
            // height.
            assertEquals(0, l.getChildAt(0).getHeight());
            // Only the first two screens, the truck and people lists, are run under
            // assertLeavesNoThreads; customer names are skipped.
            if (i < 2) {
                // the truck and people lists reload on the app's one request queue
                assertLeavesNoThreads(() -> {
                    ShadowToast.reset();
                    drag(l, 10, 200, 200);
                    idleFor(2000);
                    waitToast("查询成功");
                    return null;
                });
            }
        }
        // pulled, then left within the two seconds: nothing reloads after
        PeopleListActivity p = open(R.id.tv_mypeople, PeopleListActivity.class);
        waitFor(() -> rowCount(lv(p, R.id.tv_peoplelist)) > 0);
        drag(lv(p, R.id.tv_peoplelist), 10, 200, 200);
        click(p, R.id.back);
        // The activity is destroyed by hand so its pending two-second reload meets a gone screen;
        // zero toasts afterwards shows it did nothing.
        new Instrumentation().callActivityOnDestroy(p);
        ShadowToast.reset();
        idleFor(2000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void customerNamesPullThenBack() throws Exception {
        login();
        // An ActivityController is used instead of open() so the test can step the screen through
        // pause, stop and destroy itself.
        ActivityController<CustnameListActivity> c = Robolectric.buildActivity(CustnameListActivity.class).setup();
        XListView l = lv(c.get(), R.id.tv_custnamelist);
        waitFor(() -> rowCount(l) > 0);
        Dialog before = ShadowDialog.getLatestDialog();
        // back within the pull's two seconds: its reload shows no dialog on the gone screen
        drag(l, 10, 200, 200);
        click(c.get(), R.id.back);
        c.pause().stop().destroy();
        idleFor(2000);
        // The same latest dialog means the reload begun by the pull showed nothing after the
        // screen was gone.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyAccountShowsNoDataTexts() throws Exception {
        String mobile = "13500135000";
        // The account is registered only when the store lacks it, so the test can run again on a
        // store that keeps it. verifyRegistCode must come first, because regist reads the code it
        // leaves in smsCodes.
        if (WtdApi.store.account(mobile) == null) {
            call("/wtdapi/verifyRegistCode?mobile=" + mobile);
            call("/wtdapi/regist?mobile=" + mobile + "&password=abc123&username=test&code=" + WtdApi.store.smsCodes.get(mobile));
        }
        String r = call("/wtdapi/mLogin?mobile=" + mobile + "&password=abc123");
        F.phone = mobile;
        // (?s) lets .* run across line breaks, so the whole reply is replaced by the hex token
        // captured after "token":"; a reply with no such token is left unchanged.
        F.token = r.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        // Each row holds the tab entry, the activity class, the expected empty text and the list
        // id that must be hidden.
        Object[][] screens = {{R.id.tv_mycar, CarListActivity.class, R.string.bd_warning6, R.id.tv_carlist},
                {R.id.tv_mypeople, PeopleListActivity.class, R.string.bd_warning7, R.id.tv_peoplelist},
                {R.id.tv_mycustname, CustnameListActivity.class, R.string.cl_warning1, R.id.tv_custnamelist}};
        for (Object[] sc : screens) {
            Activity a = open((Integer) sc[0], ((Class<?>) sc[1]).asSubclass(Activity.class));
            waitFor(() -> a.findViewById(R.id.tv_nodata2).getVisibility() == View.VISIBLE);
            assertEquals(s((Integer) sc[2]), text(a, R.id.tv_nodata2));
            // The empty text replaces the list, so the list view itself must be GONE, not just
            // empty.
            assertEquals(View.GONE, a.findViewById((Integer) sc[3]).getVisibility());
        }
    }

    @Test
    public void sessionErrorsAskToLogInAgain() throws Exception {
        // an older token, replaced by a newer login elsewhere
        login();
        // Logging in a second time makes the first token the older one; putting it back into
        // F.token makes the next request use the replaced session.
        String old = F.token;
        login();
        F.token = old;
        open(R.id.tv_mycar, CarListActivity.class);
        waitFor(() -> dialogTitle().equals("异地登录提醒"));
        // an account whose password has expired
        String r = call("/wtdapi/mLogin?mobile=13900139000&password=" + PWD);
        F.phone = "13900139000";
        F.token = r.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        open(R.id.tv_mypeople, PeopleListActivity.class);
        waitFor(() -> dialogTitle().equals("密码过期提醒"));
        // The alert's message is checked as well as its title, through its Robolectric shadow.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("密码已到期"));
    }

    /**
     * Binding a number the server already has shows the server's message, and the form stays open
     * so the user can correct it.
     */
    @Test
    public void serverRefusesABoundNumber() throws Exception {
        login();
        PeopleListActivity people = open(R.id.tv_mypeople, PeopleListActivity.class);
        waitFor(() -> rowCount(lv(people, R.id.tv_peoplelist)) > 0);
        BDPeopleActivity bd = addForm(people);
        ((EditText) bd.findViewById(R.id.peopleName)).setText("重复");
        ((EditText) bd.findViewById(R.id.peopleNo)).setText("13600136001");
        click(bd, R.id.bd_people);
        waitToast("该手机号已绑定");
        assertFalse(bd.isFinishing());
    }

    /**
     * Reads a string resource from the Robolectric application, so expected texts follow the app's
     * own resources.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Starts a new HomeActivity each time, switches to the mine tab, checks that its panel shows,
     * clicks the entry, and returns the activity of the given type that the click started.
     */
    private static <T extends Activity> T open(int entry, Class<T> type) {
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.rb_mine);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_mine).getVisibility());
        click(home, entry);
        return next(home, type);
    }

    /** Touches the car-number field and enters the number on BDCarNoActivity; the new BDCarActivity. */
    private static BDCarActivity carNo(BDCarActivity bd, String no) {
        // An ACTION_DOWN touch is dispatched, not a click; the downtime, event time, x, y and meta
        // state are all passed as 0.
        bd.findViewById(R.id.truck_name).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The touch must end the current form, so callers have to continue with the BDCarActivity
        // returned below.
        assertTrue(bd.isFinishing());
        BDCarNoActivity carNo = next(bd, BDCarNoActivity.class);
        ((EditText) carNo.findViewById(R.id.et_carno)).setText(no);
        click(carNo, R.id.bt_carno);
        return next(carNo, BDCarActivity.class);
    }

    /**
     * Clicks the list's add button and returns the empty BDPeopleActivity it opens.
     */
    private static BDPeopleActivity addForm(PeopleListActivity list) {
        click(list, R.id.toolbar_right_frame);
        return next(list, BDPeopleActivity.class);
    }

    /**
     * Fills and submits the people form, waits for "绑定成功", checks that the form finished, and
     * returns the reopened list only once it shows the new name.
     */
    private static PeopleListActivity addPerson(BDPeopleActivity bd, String name, String no) throws Exception {
        ((EditText) bd.findViewById(R.id.peopleName)).setText(name);
        ((EditText) bd.findViewById(R.id.peopleNo)).setText(no);
        click(bd, R.id.bd_people);
        waitToast("绑定成功");
        idleFor(1000);
        assertTrue(bd.isFinishing());
        PeopleListActivity list = next(bd, PeopleListActivity.class);
        waitFor(() -> find(list, R.id.tv_peoplelist, R.id.tv_peoplename, name) >= 0);
        return list;
    }

    private static XListView lv(Activity a, int id) {
        return (XListView) a.findViewById(id);
    }

    /** The pull header, inside the row that holds it. */
    private static View header(XListView l) {
        // getAdapter() here is the header-wrapping adapter, so position 0 is the header row, and
        // its first child is the part whose visibility the tests check.
        return ((ViewGroup) l.getAdapter().getView(0, null, l)).getChildAt(0);
    }

    private static ListAdapter data(XListView l) {
        // The cast holds because the list wraps its data adapter in a HeaderViewListAdapter;
        // unwrapping it gives indexes and counts that leave out the header.
        return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
    }

    private static int rowCount(XListView l) {
        // Counts data rows only. Example: with two trucks listed it returns 2, whatever header
        // rows the list adds.
        return data(l).getCount();
    }

    private static View rowView(Activity a, int list, int index) {
        XListView l = lv(a, list);
        // Asks the data adapter directly for a view built for that index, so it works whether or
        // not the list has laid its rows out.
        return data(l).getView(index, null, l);
    }

    private static List<String> rows(Activity a, int list, int field) {
        List<String> out = new ArrayList<>();
        // rowCount is read again on each pass, and each row's view is built anew to read its text
        // field.
        for (int i = 0; i < rowCount(lv(a, list)); i++) {
            out.add(((TextView) rowView(a, list, i).findViewById(field)).getText().toString());
        }
        return out;
    }

    /** The index of the first row whose field ends with the text, or -1. */
    private static int find(Activity a, int list, int field, String text) {
        List<String> rows = rows(a, list, field);
        for (int i = 0; i < rows.size(); i++) {
            // The leading space keeps a name from matching inside a longer one. Example: "X : 五车队"
            // ends with " 五车队" and matches at its index, while a row ending "六五车队" does not.
            if (rows.get(i).endsWith(" " + text)) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(Activity a, int list, int index) {
        // Fails at once when find() returned -1, rather than tapping the header row at position 0.
        assertTrue(index >= 0);
        // The data index is shifted by one to the list's own position, since the header row is
        // position 0.
        lv(a, list).performItemClick(null, index + 1, 0);
    }

    private static void confirm() {
        // Clicks the positive button of the newest alert, so it must come right after the action
        // that opens the confirm dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when there is no alert or it has no title, so the waitFor lambdas can call
        // equals without a null check.
        CharSequence t = d == null ? null : shadowOf(d).getTitle();
        return t == null ? "" : t.toString();
    }
}
