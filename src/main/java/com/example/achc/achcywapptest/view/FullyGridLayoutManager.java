package com.example.achc.achcywapptest.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The picture grid's layout inside the scrolling home page. The support library's auto-measure
 * already gives a wrap_content RecyclerView the full height of all its rows.
 */
public class FullyGridLayoutManager extends GridLayoutManager {
    /**
     * This adds nothing to GridLayoutManager. spanCount is the number of columns in a vertical
     * grid.
     */
    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
