/*
 * Throttles taps by storing each view's last click time in its tag under key -1 and comparing it
 * against a one-second window.
 */
package com.obteria.macyandlarry.util;

import android.view.View;

public class ClickUtil {


    private static final long CLICK_DURATION = 1000;

    /**
     * 判断是否为重复点击
     * @param view
     * @return
     */
    public static boolean isRepeatClick(View view){
        long lastClickTime = (view.getTag(-1) == null ? 0 : (long)view.getTag(-1));
        // True only when more than 1000 ms have passed; the first click reads 0, so it passes.
        boolean flag = System.currentTimeMillis() - lastClickTime > CLICK_DURATION;
        view.setTag(-1, System.currentTimeMillis());
        return flag;
    }

}
