// Stand-in for the app's modified Vitamio player's log helper (not served).
package io.vov.vitamio.utils;

public class LogUtil {
    private static final String TAG = "Vitamio";

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
