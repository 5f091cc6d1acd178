/*
 * Shows a full-screen popup listing TemplateContent items in a ListView, each row showing the
 * item's toString. showActionWindow builds the layout through getFsView, wraps it in a focusable,
 * outside-touchable PopupWindow and centers it over the parent view. The item click listener
 * stored by setOnItemClickListener is attached when the list is built, so it must be set before
 * showActionWindow. The button and touches outside the list's bounds both close the window through
 * the shared popupWindow field.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * @Description:模板列表弹框
 */
public class PerformTemplatePop {
    /**
     * Created anew on each showActionWindow call; dismiss does nothing while it is null or not
     * showing.
     */
    private PopupWindow popupWindow;
    private ListView mContentListView;
    private AdapterView.OnItemClickListener itemclickListener;
    PerformTemplatePop templatePop;
    private BaseAdapter actionAdapter;
    View.OnClickListener confirmListener;


    public PerformTemplatePop() {
    }


    @SuppressLint("ResourceAsColor")
    private View getFsView(Context context, List<TemplateContent> actions) {
        View fsView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_perform_template, null);
        mContentListView = (ListView) fsView.findViewById(R.id.lv_template);
        Button edit_self = (Button) fsView.findViewById(R.id.btn_edit_self);
        edit_self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  dismiss();
            }
        });

        mContentListView = (ListView) fsView.findViewById(R.id.lv_template);

        // Kept in a field so getAdapter can return it after showing; it stays null until the first
        // showActionWindow call.
        actionAdapter = new ActionAdapter<>(context, actions);
        mContentListView.setAdapter(actionAdapter);
        // The listener is read at build time, so one set later is not applied to a list already
        // shown.
        mContentListView.setOnItemClickListener(itemclickListener);
        mContentListView.requestFocus();
        return fsView;
    }

    private class ActionAdapter<T> extends BaseListAdapter<T> {

        public ActionAdapter(Context context, List<T> list) {
            super(context, list);
        }

        @Override
        protected View bindView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row view when given one, inflating the row layout only when none
            // is passed in.
            if (view == null) {
                view = mInflater.inflate(R.layout.popup_listview_item, null);
            }

            TextView action_text = (TextView) ViewHolder.get(view, android.R.id.text1);
            action_text.setText(getItem(position).toString());
            return view;
        }
    }


    /**
     * Returns true when the event's x and y lie within the rectangle that starts at the view's
     * on-screen location and spans its width and height, edges included. For example, a view at
     * (0, 200) sized 100x300 accepts y from 200 to 500.
     */
    private boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y
                || ev.getY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    public void dismiss() {
        if (null != popupWindow && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    public BaseAdapter getAdapter() {
        return actionAdapter;
    }

    //设置监听
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemclickListener = listener;
    }

    //popupWindow显示信息
    public void showActionWindow(View parent, Context context, List<TemplateContent> actions) {
        final View view = getFsView(context, actions);

        popupWindow = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.setFocusable(true);
        //使用返回按钮视图消失
        popupWindow.setOutsideTouchable(true);//使用点击window外部视图消失
        // 这里必须要重新设置一个背景，否则点击空白处无法消失
        popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent_background)));

        //当设置outside取消时，会默认拦截dialog、window之外的的所有点击事件，即使是设置了透明，也拦截。
        // 所以需要设置touch事件,在touch事件中，dismiss掉

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch reaching the root view outside the list's range closes the popup;
                // returning true consumes every touch, so none passes through to views below.
                View p = (View) view.findViewById(R.id.lv_template);
                if (!inRangeOfView(p, event)) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });

        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);//显示popupWindow
    }

}
