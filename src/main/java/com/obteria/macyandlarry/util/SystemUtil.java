/*
 * Lets callers check whether an intent can be resolved before starting it, since starting one with
 * no match throws ActivityNotFoundException.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class SystemUtil {

    /**
     * True when some activity on the device answers the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, the ones an
        // implicit startActivity could launch.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
