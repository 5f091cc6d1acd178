/*
 * Sends every message to Android's log under the single tag "uxin", with one method per level.
 */
package com.obteria.macyandlarry.util;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtil {

    private static final String TAG = "uxin";

    /**
     * A Throwable becomes its full stack trace. Anything else goes through String.valueOf, so null
     * logs as "null".
     */
    private static String text(Object msg) {
        if (msg instanceof Throwable) {
            return Log.getStackTraceString((Throwable) msg);
        }
        return String.valueOf(msg);
    }

    public static void v(Object msg) {
        Log.v(TAG, text(msg));
    }

    public static void d(Object msg) {
        Log.d(TAG, text(msg));
    }

    public static void i(Object msg) {
        Log.i(TAG, text(msg));
    }

    public static void w(Object msg) {
        Log.w(TAG, text(msg));
    }

    public static void e(Object msg) {
        Log.e(TAG, text(msg));
    }
}
