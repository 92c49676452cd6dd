package com.example.achc.achcywapptest;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.BDDeliveryActivity;
import com.example.achc.achcywapptest.Activity.DeliveryActivity;
import com.example.achc.achcywapptest.Activity.HomeActivity;
import com.example.achc.achcywapptest.Activity.UpdateDeliveryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entrust screens (issue 4), each job through the screens as the app joins them. */
public class EntrustTest extends ServerTest {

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

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into a field and taps a button, a second later than any tap before (OnMultiClickListener). */
    static void submit(Activity a, int field, String text, int button) {
        ((TextView) a.findViewById(field)).setText(text);
        idleFor(1000);
        click(a, button);
    }

    @Test
    public void arrivalPlaces() throws Exception {
        login();
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.rb_mine);
        click(home, R.id.tv_delivery);
        DeliveryActivity list = next(home, DeliveryActivity.class);
        ListView lv = list(list, R.id.tv_delivery_listview);
        waitFor(() -> rows(lv) > 0);
        while (rows(lv) > 0) {
            int n = rows(lv);
            longPress(lv, 0);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);
        list = next(edit, DeliveryActivity.class);
        DeliveryActivity last = list;
        waitFor(() -> last.getString(R.string.bd_warning9).equals(text(last, R.id.tv_nodata2)));
    }
}
