/*
 * On every layout pass compares the window's visible bottom with the root view's height and
 * reports a keyboard state to the listener. The first report happens on the first layout after a
 * listener is set; later ones only when the state changes.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Tells whether the soft keyboard covers the window, from the visible part of the window.
 */
public class KeyboardLayout extends LinearLayout {
    /**
     * The three states sent to the listener: SHOW while the keyboard covers the window, HIDE after
     * that, INIT when nothing was covered at the first report.
     */
    private static final int KEYBOARD_STATE_SHOW = -3;
    private static final int KEYBOARD_STATE_HIDE = -2;
    private static final int KEYBOARD_STATE_INIT = -1;

    public interface OnKbdStateListener {
        void onKbdStateChanged(int state);
    }

    private OnKbdStateListener listener;
    private int state = KEYBOARD_STATE_INIT;
    private boolean notified;

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnkbdStateListener(OnKbdStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        // Example: a root 1920 tall with visible bottom 1100 hides 820, more than 480, so the
        // state is SHOW; once a report has been made, an uncovered window is HIDE and no longer
        // INIT.
        int screenHeight = getRootView().getHeight();
        // more than a quarter of the screen hidden: the keyboard is up
        int newState = screenHeight - visible.bottom > screenHeight / 4 ? KEYBOARD_STATE_SHOW
                : (notified ? KEYBOARD_STATE_HIDE : KEYBOARD_STATE_INIT);
        // !notified forces the first report even when it matches the initial INIT state; with no
        // listener nothing is recorded, so the first layout after one is set still reports.
        if (listener != null && (newState != state || !notified)) {
            state = newState;
            notified = true;
            listener.onKbdStateChanged(newState);
        }
    }
}
