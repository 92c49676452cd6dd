/*
 * rows() flattens each group's second- and third-level models into one child list and rebuilds it
 * on every count, lookup and view call, so edits to the model lists show on the next redraw
 * without copying. Group rows and second-level rows show their title and right-hand figure.
 * Third-level rows are indented and carry a check mark that a tap flips before
 * notifyDataSetChanged redraws the list.
 */
package com.example.achc.achcywapptest.Activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.example.achc.achcywapptest.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Three levels in an ExpandableListView: a FirstModel is a group; its children are its SecondModels,
 * each followed by its ThirdModels, indented. Tapping a third-level row checks or unchecks it.
 */
public class ExpandListViewAdapter extends BaseExpandableListAdapter {
    protected final List<FirstModel> data;
    protected final Context context;

    public ExpandListViewAdapter(List<FirstModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /** The rows under a group: each second-level row, then its third-level rows. */
    protected List<ThirdModel> rows(int groupPosition) {
        List<ThirdModel> rows = new ArrayList<>();
        List<SecondModel> seconds = data.get(groupPosition).getListSecondModel();
        // Null second or third lists add nothing. For example, seconds A with thirds a1, a2 and B
        // with null thirds give [A, a1, a2, B]: four children, with child 1 being a1.
        if (seconds != null) {
            for (SecondModel s : seconds) {
                rows.add(s);
                if (s.getListThirdModel() != null) {
                    rows.addAll(s.getListThirdModel());
                }
            }
        }
        return rows;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return rows(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return rows(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return fill(View.inflate(context, R.layout.item_expand_lv_first, null), data.get(groupPosition), "");
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ThirdModel row = rows(groupPosition).get(childPosition);
        // A new view is inflated on each call and convertView is ignored, so no listener or
        // padding carries over from a recycled row.
        View view = View.inflate(context, R.layout.item_expand_lv_second, null);
        // Second-level rows return here, unindented and without a click listener, so only
        // third-level rows toggle.
        if (row instanceof SecondModel) {
            return fill(view, row, "");
        }
        // Tripling the layout's left padding indents third-level rows; a left padding of 0 stays
        // 0.
        view.setPadding(view.getPaddingLeft() * 3, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.setCheck(!row.isCheck());
                // The mark is drawn only in fill, so the list must be redrawn for the toggled
                // check to show.
                notifyDataSetChanged();
            }
        });
        return fill(view, row, row.isCheck() ? "☑ " : "☐ ");
    }

    private static View fill(View view, ThirdModel row, String mark) {
        ((TextView) view.findViewById(R.id.tv)).setText(mark + row.getTitle());
        ((TextView) view.findViewById(R.id.tvright)).setText(row.getRightdata());
        return view;
    }
}
