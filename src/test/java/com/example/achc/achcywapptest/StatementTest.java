/*
 * Robolectric tests for the statement screen and the transaction-details-by-mail screen. Both work
 * the same way: the tests pick customers in a multi-choice dialog, set dates with date picker
 * dialogs, then press a button whose result shows up as a toast, an expandable tree or a history
 * list. The helpers wait for asynchronously loaded dialog lists and progress dialogs, and press
 * idles one second first so the button's repeat guard does not swallow the press. F holds the
 * logged-in phone and e-mail, and the tests change them to cover other accounts.
 */
package com.example.achc.achcywapptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.DuizhangdanActivity;
import com.example.achc.achcywapptest.Activity.FirstModel;
import com.example.achc.achcywapptest.Activity.ThirdModel;
import com.example.achc.achcywapptest.Activity.WanglaimingxiActivity;
import com.example.achc.achcywapptest.utils.F;
import com.example.achc.achcywapptest.view.XListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statement (对账单) and the transaction details by mail (往来明细). */
public class StatementTest extends ServerTest {
    /**
     * Year-month pattern of the month field and history rows: four-digit year then two-digit
     * month.
     */
    private static final DateTimeFormatter YM = DateTimeFormatter.ofPattern("yyyyMM");

    /** Opens the customer dialog once the list has come, ticks the given rows and presses OK. */
    private static void pickCustomers(Activity a, int... rows) throws Exception {
        // The customer list loads asynchronously, so the dialog is reopened until its list has
        // items; dismissing the empty ones keeps them from piling up.
        waitFor(() -> {
            click(a, R.id.btn_xz1);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d.getListView() != null && d.getListView().getCount() > 0) {
                return true;
            }
            d.dismiss();
            return false;
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int r : rows) {
            // Each click toggles one row in the multi-choice list, so the rows given are the rows
            // ticked.
            shadowOf(d).clickOnItem(r);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the customer dialog, taps the row and leaves the dialog without OK. */
    private static void tapAndDismiss(Activity a, int row) {
        click(a, R.id.btn_xz1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(row);
        d.dismiss();
    }

    private static void pickDate(Activity a, int button, LocalDate day) {
        click(a, button);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0 and LocalDate months from 1, hence the minus one.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the button (a second press within a second is ignored) and waits for any progress dialog to close. */
    private static void press(Activity a, int button) throws Exception {
        // A second press within a second is ignored, so the clock is advanced first.
        idleFor(1000);
        click(a, button);
        Dialog p = ShadowDialog.getLatestDialog();
        // The latest dialog may be null or one that is already closed; either counts as done.
        waitFor(() -> p == null || !p.isShowing());
    }

    private static void query(Activity a, int customer, YearMonth ym) throws Exception {
        pickCustomers(a, customer);
        pickDate(a, R.id.btn_yearmonth, ym.atDay(1));
        press(a, R.id.bt_search);
    }

    private static ExpandableListAdapter tree(Activity a) {
        return ((ExpandableListView) a.findViewById(R.id.lv)).getExpandableListAdapter();
    }

    private static HeaderViewListAdapter history(Activity a) {
        return (HeaderViewListAdapter) ((XListView) a.findViewById(R.id.tv_listview)).getAdapter();
    }

    private static String historyRow(Activity a, int i) {
        // Index i + 1 skips the XListView's header view in the wrapping adapter.
        View row = history(a).getView(i + 1, null, null);
        return ((TextView) row.findViewById(R.id.tv_querydzdname)).getText().toString();
    }

    @Test
    public void statementOfLastMonth() throws Exception {
        login();
        DuizhangdanActivity a = start(DuizhangdanActivity.class);
        String lastMonth = YearMonth.now().minusMonths(1).format(YM);
        assertEquals(lastMonth, text(a, R.id.et_yearmonth));
        pickCustomers(a, 0);
        assertEquals("华北建材有限公司/0000100001", text(a, R.id.et_customN));
        // A tap without OK must not change the selection, so the search below still uses only the
        // first customer.
        tapAndDismiss(a, 1);
        press(a, R.id.bt_search);
        assertEquals("查询成功", ShadowToast.getTextOfLatestToast());
        ExpandableListAdapter t = tree(a);
        // Five groups: opening balance, three further amount groups, then the remark group.
        assertEquals(5, t.getGroupCount());
        double[] v = new double[4];
        for (int i = 0; i < 4; i++) {
            v[i] = Double.parseDouble(((FirstModel) t.getGroup(i)).getRightdata());
        }
        assertEquals("期初余额", ((FirstModel) t.getGroup(0)).getTitle());
        // The fourth amount must equal the first plus the second minus the third, within 0.005 for
        // rounding: 100 + 50 - 30 gives 120.
        assertEquals(v[0] + v[1] - v[2], v[3], 0.005);
        // 本月发货: a day, then its deliveries
        assertTrue(((ThirdModel) t.getChild(2, 1)).getTitle().contains("吨×"));
        assertTrue(((FirstModel) t.getGroup(4)).getTitle().startsWith("备注："));
        // The empty-data layout is hidden once there is data; monthWithoutData checks that it
        // shows otherwise.
        assertEquals(View.GONE, a.findViewById(R.id.ll_dzd).getVisibility());
        assertEquals("华北建材有限公司/0000100001   " + lastMonth, historyRow(a, 0));
    }

    @Test
    public void detailsByMail() throws Exception {
        login();
        F.email = "zhang@example.com";
        WanglaimingxiActivity a = start(WanglaimingxiActivity.class);
        assertEquals(F.email, text(a, R.id.et_mail));
        pickCustomers(a, 0, 2);
        // The ticked customers' codes, comma-joined in row order.
        assertEquals("0000100001,0000100003", text(a, R.id.et_customN));
        tapAndDismiss(a, 1);
        LocalDate today = LocalDate.now();
        pickDate(a, R.id.btnstartdate, today.minusDays(30));
        pickDate(a, R.id.btnenddate, today);
        click(a, R.id.bt_fasong);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("往来明细已发送至zhang@example.com"));
        // The path is the text between "邮件存于" and the final full-width parenthesis of the toast.
        String file = ShadowToast.getTextOfLatestToast().replaceAll(".*邮件存于(.*)）", "$1");
        String mail = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        assertTrue(mail.contains("华北建材有限公司（0000100001）") && mail.contains("新城物资公司（0000100003）"));
        // The unticked customer must be absent, and today's shipments must be listed.
        assertTrue(!mail.contains("东方钢材") && mail.contains(today + " 发货"));
    }

    @Test
    public void checksBeforeSending() throws Exception {
        login();
        DuizhangdanActivity d = start(DuizhangdanActivity.class);
        press(d, R.id.bt_search);
        assertEquals(d.getString(R.string.bd_warning15), ShadowToast.getTextOfLatestToast());
        pickCustomers(d, 0);
        ((TextView) d.findViewById(R.id.et_yearmonth)).setText("");
        press(d, R.id.bt_search);
        // An empty month field is rejected, and neither failed search adds a history entry.
        assertEquals(d.getString(R.string.bd_warning20), ShadowToast.getTextOfLatestToast());
        assertEquals(0, history(d).getWrappedAdapter().getCount());

        F.email = ""; // an account registered without an e-mail address
        WanglaimingxiActivity w = start(WanglaimingxiActivity.class);
        LocalDate today = LocalDate.now();
        // From here each press fixes the previous problem and meets the next check: no customer,
        // no start date, no end date, end before start, then a range of 32 days.
        press(w, R.id.bt_fasong);
        assertEquals(w.getString(R.string.bd_warning15), ShadowToast.getTextOfLatestToast());
        pickCustomers(w, 1);
        press(w, R.id.bt_fasong);
        assertEquals(w.getString(R.string.bd_warning16), ShadowToast.getTextOfLatestToast());
        pickDate(w, R.id.btnstartdate, today);
        press(w, R.id.bt_fasong);
        assertEquals(w.getString(R.string.bd_warning17), ShadowToast.getTextOfLatestToast());
        pickDate(w, R.id.btnenddate, today.minusDays(1));
        press(w, R.id.bt_fasong);
        assertEquals(w.getString(R.string.bd_warning18), ShadowToast.getTextOfLatestToast());
        pickDate(w, R.id.btnstartdate, today.minusDays(32));
        press(w, R.id.bt_fasong);
        assertEquals(w.getString(R.string.bd_warning19), ShadowToast.getTextOfLatestToast());
        ((TextView) w.findViewById(R.id.et_startdate)).setText(today.toString()); // typed by hand
        press(w, R.id.bt_fasong);
        // A start date typed in ISO form by hand is rejected with the format warning, while the
        // picker's format is accepted.
        assertEquals(w.getString(R.string.wlmx_dateformat), ShadowToast.getTextOfLatestToast());
        pickDate(w, R.id.btnstartdate, today.minusDays(31));
        idleFor(1000);
        // A plain click, not press, because press would wait for the progress dialog that stays
        // open.
        click(w, R.id.bt_fasong); // its progress dialog stays up for 20 s
        waitToast("账号未登记邮箱，无法发送");
    }

    @Test
    public void historyKeepsTheLastFivePerAccount() throws Exception {
        login();
        DuizhangdanActivity a = start(DuizhangdanActivity.class);
        YearMonth now = YearMonth.now();
        YearMonth last = now.minusMonths(1);
        query(a, 0, last);
        query(a, 0, last);
        // Repeating the same customer and month adds no second entry.
        assertEquals(1, history(a).getWrappedAdapter().getCount());
        for (int c = 1; c < 3; c++) {
            query(a, c, last);
        }
        for (int c = 0; c < 3; c++) {
            query(a, c, now);
        }
        // Six distinct queries keep five, newest first, so the oldest one, the first customer for
        // last month, is dropped.
        assertEquals(5, history(a).getWrappedAdapter().getCount());
        assertEquals("新城物资公司/0000100003   " + now.format(YM), historyRow(a, 0));
        assertEquals("东方钢材贸易公司/0000100002   " + last.format(YM), historyRow(a, 4));

        // A new screen shows them; a row runs its query again, with the customer's company code.
        DuizhangdanActivity b = start(DuizhangdanActivity.class);
        XListView list = (XListView) b.findViewById(R.id.tv_listview);
        // View 3 of the header adapter is history row 2, the first customer for this month;
        // tapping it refills the fields and searches again.
        list.performItemClick(history(b).getView(3, null, list), 3, 0);
        assertEquals("华北建材有限公司/0000100001", text(b, R.id.et_customN));
        assertEquals(now.format(YM), text(b, R.id.et_yearmonth));
        Dialog p = ShadowDialog.getLatestDialog();
        waitFor(() -> !p.isShowing());
        assertEquals(5, tree(b).getGroupCount());
        // The rerun query moves to the top of the history.
        assertEquals("华北建材有限公司/0000100001   " + now.format(YM), historyRow(b, 0));

        F.phone = "13900139000";
        // History is kept per phone number, so another account starts with none.
        assertEquals(0, history(start(DuizhangdanActivity.class)).getWrappedAdapter().getCount());
    }

    @Test
    public void monthWithoutData() throws Exception {
        login();
        DuizhangdanActivity a = start(DuizhangdanActivity.class);
        pickCustomers(a, 1);
        press(a, R.id.bt_search);
        assertEquals(5, tree(a).getGroupCount());
        // A month for which the server has no statement data.
        pickDate(a, R.id.btn_yearmonth, LocalDate.of(2010, 1, 15));
        assertEquals("201001", text(a, R.id.et_yearmonth));
        press(a, R.id.bt_search);
        assertEquals("2010年1月没有对账数据", ShadowToast.getTextOfLatestToast());
        // The tree is emptied and the empty-data layout shown again.
        assertEquals(0, tree(a).getGroupCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_dzd).getVisibility());
    }
}
