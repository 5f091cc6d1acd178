/*
 * Reports the installed app's version name and version code.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class UpdateUtil {

    /**
     * The context is not used; the name comes from DeviceUtil.
     */
    public static String getVersionName(Context context) {
        return DeviceUtil.getAppVersion();
    }

    public static int getCurSetupVersionId(Context context) {
        try {
            // Looks up this app's own package; 0 stands for a lookup that failed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
