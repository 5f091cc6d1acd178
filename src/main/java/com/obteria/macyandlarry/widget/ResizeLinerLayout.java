/*
 * Forwards each height change of this LinearLayout to one optional listener, as the new height and
 * the signed difference, through the framework's onSizeChanged callback.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reports its height changes, e.g. when the soft keyboard resizes the window.
 */
public class ResizeLinerLayout extends LinearLayout {

    public interface OnResizeListener {
        /**
         * @param h      the new height
         * @param change the height change; negative when the layout shrank
         */
        void onResize(int h, int change);
    }

    private OnResizeListener onResizeListener;

    public ResizeLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.onResizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout arrives with oldh 0, and skipping it keeps a listener from reading the
        // initial measurement as a resize; without the check, going from 0 to 1200 would report a
        // change of +1200.
        if (onResizeListener != null && oldh != 0) {
            onResizeListener.onResize(h, h - oldh);
        }
    }
}
