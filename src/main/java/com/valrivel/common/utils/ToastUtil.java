/*
 * Shows a short Toast with the given text; callers must be on a thread with a Looper, normally the
 * main thread.
 */
package com.valrivel.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
