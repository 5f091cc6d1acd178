/*
 * Displays SyncLearnTabEntity titles as TextViews built in code, colouring each one by the
 * entity's own selected flag. A tap only reports its position to OnTabSelectedListener. The
 * adapter keeps no selection of its own, so the highlight changes only after the entities' flags
 * change and the adapter is refreshed.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.SyncLearnTabEntity;

import java.util.List;

/**
 * Tab titles of the sync-learn screen; the selected tab is drawn highlighted. A tap reports the
 * position; the screen moves the selection.
 */
public class SyncLearnTabAdapter extends BaseAdapter {

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private final Context context;
    /**
     * The caller's list, used as is; null gives zero tabs.
     */
    private final List<SyncLearnTabEntity> tabs;
    private OnTabSelectedListener listener;

    public SyncLearnTabAdapter(Context context, List<SyncLearnTabEntity> tabs) {
        this.context = context;
        this.tabs = tabs;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public Object getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // 14dp horizontal and 7dp vertical padding, for example 42 and 21 pixels at density 3.
            int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding / 2, padding, padding / 2);
        }
        SyncLearnTabEntity tab = tabs.get(position);
        view.setText(tab.getPageTitle());
        // The colour is set on every bind, so a recycled view never keeps an old highlight.
        view.setTextColor(tab.isSelected() ? Color.parseColor("#2196F3") : Color.parseColor("#333333"));
        // Rebound every time so the click reports this position, not the one the recycled view
        // had; taps before a listener is set are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabSelected(position);
                }
            }
        });
        return view;
    }
}
