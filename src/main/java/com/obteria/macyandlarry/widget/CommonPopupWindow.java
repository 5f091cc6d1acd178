/*
 * A focusable popup that wraps a white ListView; the adapter and the item click listener are
 * passed on to that list, and showBelow anchors it under a view.
 */
package com.obteria.macyandlarry.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A drop-down list shown under a view.
 */
public class CommonPopupWindow extends PopupWindow {
    private final ListView listView;

    public CommonPopupWindow(Activity activity, ListAdapter adapter) {
        super(activity);
        listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        setContentView(listView);
        // Full screen width and only as tall as its rows.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable together let a tap outside or the Back key dismiss it;
        // on older releases that also needs a background drawable, hence the transparent one.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void showBelow(View anchor) {
        showAsDropDown(anchor);
    }
}
