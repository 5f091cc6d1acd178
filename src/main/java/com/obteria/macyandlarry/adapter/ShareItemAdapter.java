/*
 * Feeds the share sheet grid with UxinShareItem entries. Each entry is one TextView built in code,
 * with its icon resource placed above the name.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.UxinShareItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Share targets of the share sheet: icon above name.
 */
public class ShareItemAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Never null: it starts empty and setData swaps null for an empty list, so getCount needs no
     * check.
     */
    private List<UxinShareItem> items = new ArrayList<UxinShareItem>();

    public ShareItemAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<UxinShareItem> data) {
        // The caller's list is kept, not copied; changes to it show after the next refresh.
        items = data == null ? new ArrayList<UxinShareItem>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews, so a recycled view is reused directly; styling is applied only
        // when the view is first created.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // 12dp converted to pixels, for example 24 at density 2, with half of it (12) between
            // icon and text.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(0, padding, 0, padding);
            view.setCompoundDrawablePadding(padding / 2);
        }
        UxinShareItem item = items.get(position);
        view.setText(item.name);
        // item.icon is a drawable resource id placed in the top slot; 0 leaves the other sides
        // empty.
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        return view;
    }
}
