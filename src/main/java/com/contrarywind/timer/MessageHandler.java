/*
 * Turns messages posted to this handler into calls on the WheelView it was built with: redraw it,
 * continue a fling scroll, or report the selected item. handleMessage runs on the handler's looper
 * thread, so the view calls happen there.
 */
package com.contrarywind.timer;

import android.os.Handler;
import android.os.Message;

import com.contrarywind.view.WheelView;

public final class MessageHandler extends Handler {
    private final WheelView wheelView;

    // redraw the wheel
    public static final int WHAT_INVALIDATE_LOOP_VIEW = 1000;
    // smooth scroll after a fling
    public static final int WHAT_SMOOTH_SCROLL = 2000;
    // scrolling has stopped
    public static final int WHAT_ITEM_SELECTED = 3000;

    public MessageHandler(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final void handleMessage(Message message) {
        // Any what value other than the three codes below is ignored.
        switch (message.what) {
            case WHAT_INVALIDATE_LOOP_VIEW:
                wheelView.invalidate();
                return;
            case WHAT_SMOOTH_SCROLL:
                wheelView.smoothScroll(WheelView.ACTION.FLING);
                return;
            case WHAT_ITEM_SELECTED:
                wheelView.onItemSelected();
                return;
        }
    }
}
