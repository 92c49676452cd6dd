package com.example.achc.achcywapptest.Activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.example.achc.achcywapptest.utils.F;

import java.util.List;

/**
 * Two levels: a FirstModel group and its SecondModel rows, each with its right-hand figure. On the
 * yesterday screen a row opens that truck's shipments.
 */
public class ExpandListViewTwoAdapter extends ExpandListViewAdapter {

    public ExpandListViewTwoAdapter(List<FirstModel> data, Context context) {
        super(data, context);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // This is the base row with its click listener replaced, so rows here never toggle a
        // check.
        View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        view.setOnClickListener(v -> {
            // On any other screen a click does nothing.
            if (context instanceof YesterdayFhListActivity) {
                // The truck number travels in F.carnumber; the Intent carries no extra.
                F.carnumber = data.get(groupPosition).getListSecondModel().get(childPosition).getCarnumber();
                context.startActivity(new Intent(context, YesterdayCarFhListActivity.class));
            }
        });
        return view;
    }
}
