/*
 * API-level checks against the running device's SDK_INT, true on the named release and every later
 * one.
 */
package com.obteria.macyandlarry.util;

import android.os.Build;

public class Utils {

    public static boolean hasGINGERBREAD_MR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
