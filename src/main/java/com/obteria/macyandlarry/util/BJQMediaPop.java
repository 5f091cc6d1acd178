/*
 * Shows a full-screen popup holding a list of items, each row showing the item's toString, and
 * closes it when a touch lands outside the list. Item taps go to the
 * AdapterView.OnItemClickListener that was set before showActionWindow, because the list picks it
 * up while the view is built. The adapter is created anew on each showing and can be fetched
 * through getAdapter.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

public class BJQMediaPop<T> {
    PopupWindow popupWindow;
    private BaseAdapter actionAdapter;
    ListView mContentListView = null;
    Object mData;
    private View.OnClickListener listener;
    /**
     * Read only when getFsView builds the list, so it must be set before showActionWindow.
     */
    AdapterView.OnItemClickListener itemclickListener;
    View.OnClickListener clickListener;
    int width = 0;

    @SuppressLint("ResourceAsColor")
    private View getFsView(final Context context, List<T> data) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.pop_bjq, null);

        mContentListView = (ListView) view.findViewById(R.id.lv_pop);
        actionAdapter = new ActionAdapter(context, data);
        mContentListView.setAdapter(actionAdapter);
        mContentListView.setOnItemClickListener(itemclickListener);
        mContentListView.requestFocus();
        return view;
    }

    /**
     * True when the touch point lies within the view's on-screen rectangle, edges included.
     * Example: a list at (0, 1200) sized 1080 by 600 accepts y from 1200 to 1800, so y 1000
     * returns false.
     */
    private boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y || ev.getY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Null until showActionWindow first runs; replaced with each showing.
     */
    public BaseAdapter getAdapter() {
        return actionAdapter;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemclickListener = listener;
    }

    private class ActionAdapter extends BaseListAdapter<T> {

        public ActionAdapter(Context mConxt, List<T> mActionList) {
            super(mConxt, mActionList);
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, otherwise inflates popup_listview_item;
            // text1 gets the item's toString.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.popup_listview_item, null);
            }
            TextView textView = (TextView) ViewHolder.get(convertView, android.R.id.text1);
            String text = getItem(position).toString();
            textView.setText(text);
            return convertView;
        }
    }

    public void showActionWindow(View parent, Context context, List<T> mData) {
        final View viewFs = getFsView(context, mData);
        popupWindow = new PopupWindow(viewFs, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // 动画----
        popupWindow.setAnimationStyle(R.style.AnimationPreview);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);// true，按菜单外，菜单消失；false，按返回键，菜单才会消失
        // Color.alpha(128) is 0, giving a fully transparent background over the full-screen
        // window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.alpha(128)));
        viewFs.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root, and any touch outside the
                // list's bounds closes the popup.
                final View popView = viewFs.findViewById(R.id.lv_pop);
                if (!inRangeOfView(popView, event)) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
        // Shown at the bottom of parent's window; with MATCH_PARENT in both directions it covers
        // the whole window.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
