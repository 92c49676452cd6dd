package com.example.achc.achcywapptest.Activity;

import android.content.Context;

import java.util.List;

/** The statement's three levels (DuizhangdanActivity); rows as in ExpandListViewAdapter. */
public class ExpandListViewXAdapter extends ExpandListViewAdapter {

    /**
     * Adds nothing: rows, indent and check marks all come from the base adapter.
     */
    public ExpandListViewXAdapter(List<FirstModel> data, Context context) {
        super(data, context);
    }
}
