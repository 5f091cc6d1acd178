/*
 * Shows a small popup to the left of an anchor view that offers like and comment actions for one
 * topic, and reports the chosen action to a TopicPopActionListener. The liked state, topic, row
 * view and position are fixed at construction. Tapping like flips the stored state and passes the
 * new value on.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.listener.TopicPopActionListener;
import com.obteria.macyandlarry.entity.Topic;

public class BJQFloatPop {
    PopupWindow popupWindow;
    private TopicPopActionListener mfloatPopListener;
    /**
     * Flipped on each like tap and kept by this instance, so showing it again starts from the last
     * value.
     */
    private boolean misLiked;
    private View convertView;
    private Topic topic;
    private int pos;
    int width = 0;

    public BJQFloatPop(View convertView, Topic topic, boolean isLiked, int pos) {
        this.misLiked = isLiked;
        this.topic = topic;
        this.pos = pos;
        this.convertView = convertView;
    }

    @SuppressLint("ResourceAsColor")
    private View getFsView(final Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.pop_bjq_float, null);
        TextView tv_like = (TextView) view.findViewById(R.id.tv_like);
        TextView tv_comment = (TextView) view.findViewById(R.id.tv_comment);
        tv_like.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss checks isShowing, so the second call below does nothing once the window
                // is closed.
                dismiss();
                misLiked = !misLiked;
                if (mfloatPopListener != null) {
                    mfloatPopListener.onLike(v, topic, misLiked);
                }
                dismiss();
            }
        });
        tv_comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (mfloatPopListener != null) {
                    // Passes the row view given at construction as well as the tapped comment
                    // view.
                    mfloatPopListener.onComment(convertView, v, topic, pos);
                }
            }
        });
        return view;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Screen rectangle of v in pixels, built from getLocationOnScreen plus its size; null for a
     * null view or when the lookup throws NullPointerException.
     */
    public Rect locateView(View v) {
        int[] loc_int = new int[2];
        if (v == null)
            return null;
        try {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    public void setFLoatPopListener(TopicPopActionListener mfloatPopListener) {
        this.mfloatPopListener = mfloatPopListener;
    }

    public void showActionWindow(View v, Context context) {

        View fsView = getFsView(context);

        // Width in pixels from a dimension resource; it is also used below to place the window.
        int popupWidth = context.getResources().getDimensionPixelOffset(R.dimen.popupWindow_width);// 宽度
        popupWindow = new PopupWindow(fsView, popupWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        // 动画----
        popupWindow.setAnimationStyle(R.style.AnimationPreview);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);// true，按菜单外，菜单消失；false，按返回键，菜单才会消失
        // Color.alpha(128) is 0, so the background is a fully transparent ColorDrawable.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.alpha(128)));

        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        int popupMargin = (int) context.getResources().getDimension(R.dimen.popupWindow_margin);// 菜单边与屏幕边距
        // x is chosen so that the popup's right edge sits popupMargin pixels left of the anchor,
        // with the tops aligned. Example: anchor left 900, width 300 and margin 20 give x = 900 -
        // 300 - 20 = 580.
        Rect location = locateView(v);
        int popupHeight = v.getHeight();
        int popupWidthTmp = v.getWidth();
        // 显示在锚点视图左侧
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location.left - popupWidth - popupMargin, location.top);
    }
}
