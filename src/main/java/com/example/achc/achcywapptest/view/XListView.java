/*
 * Adds pull gestures to a ListView from raw touch events. A drag down of more than PULL_DISTANCE
 * at the top starts a refresh, and a drag up of the same size with the last row in view starts a
 * load. Each calls the listener once, until stopRefresh clears its flag. The header row shows the
 * pull state and the last refresh time; the footer row shows whether a load is running.
 */
package com.example.achc.achcywapptest.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a header row (so a tapped position is one ahead of its data index) that refreshes
 * when pulled down from the top, and a footer row that loads more when pulled up at the bottom.
 */
public class XListView extends ListView {
    private static final float PULL_DISTANCE = 60;
    private final TextView header;
    private final TextView footer;
    private IXListViewListener listener;
    private boolean pullRefresh = true;
    private boolean pullLoad;
    private boolean refreshing;
    private boolean loading;
    private float downY = -1;
    private String refreshTime = "";

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = row(context);
        footer = row(context);
        // A ListView lays out a GONE row at full height; in a box that stays, the hidden header takes none.
        FrameLayout box = new FrameLayout(context);
        box.addView(header);
        // Neither row can be selected. The footer adds one position at the end, so getCount counts
        // it as well.
        addHeaderView(box, null, false);
        addFooterView(footer, null, false);
        showHeader(false);
        footer.setVisibility(GONE);
    }

    private static TextView row(Context context) {
        TextView t = new TextView(context);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 16, 0, 16);
        t.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return t;
    }

    private void showHeader(boolean show) {
        header.setVisibility(show ? VISIBLE : GONE);
        // While refreshing, the header shows the refreshing text. Otherwise it shows the release
        // text, with the time appended only once setRefreshTime has given a non-empty value.
        header.setText(refreshing ? "正在刷新..." : "松开刷新" + (refreshTime.isEmpty() ? "" : "  上次更新：" + refreshTime));
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
        footer.setText("上拉加载更多");
        footer.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    /** Ends a refresh or a load, whichever is running. */
    public void stopRefresh() {
        refreshing = false;
        loading = false;
        showHeader(false);
        footer.setText("上拉加载更多");
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a drag the header only appears and nothing starts. Raw screen Y is used,
                // so the list's own scrolling does not change the measured distance.
                if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0 && ev.getRawY() - downY > PULL_DISTANCE) {
                    showHeader(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at 100 and up at 180 gives dy 80, which is over 60, so at the top
                // a refresh starts. Up at 20 gives dy -80, so with the footer in view a load
                // starts. Up at 140 gives 40 and starts nothing.
                float dy = ev.getRawY() - downY;
                downY = -1;
                // At most one of refresh or load starts per lift. The load test compares against
                // getCount, which includes the footer, so the footer row itself must be in view.
                if (listener != null && pullRefresh && !refreshing && dy > PULL_DISTANCE && getFirstVisiblePosition() == 0) {
                    refreshing = true;
                    listener.onRefresh();
                } else if (listener != null && pullLoad && !loading && -dy > PULL_DISTANCE
                        && getLastVisiblePosition() >= getCount() - 1) {
                    loading = true;
                    footer.setText("正在加载...");
                    listener.onLoadMore();
                }
                // Hides the header shown during the move unless a refresh has just begun.
                showHeader(refreshing);
                break;
        }
        // The event still goes to the ListView, so ordinary scrolling and item taps keep working.
        return super.onTouchEvent(ev);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
