package com.contrarywind.d;

import android.os.Handler;
import android.os.Message;

import com.contrarywind.view.WheelView;

public final class b extends Handler {
    private final WheelView d;

    // redraw the wheel
    public static final int a = 1000;
    // smooth scroll after a fling
    public static final int b = 2000;
    // scrolling has stopped
    public static final int c = 3000;

    public b(WheelView wheelView) {
        this.d = wheelView;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case a:
                d.invalidate();
                return;
            case b:
                d.smoothScroll(WheelView.ACTION.FLING);
                return;
            case c:
                d.onItemSelected();
                return;
        }
    }
}
