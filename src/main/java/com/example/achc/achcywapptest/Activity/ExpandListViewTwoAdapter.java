package com.example.achc.achcywapptest.Activity;

import android.content.Context;

import java.util.List;

/** Two levels: a FirstModel group and its SecondModel rows, each with its right-hand figure. */
public class ExpandListViewTwoAdapter extends ExpandListViewAdapter {

    public ExpandListViewTwoAdapter(List<FirstModel> data, Context context) {
        super(data, context);
    }
}
