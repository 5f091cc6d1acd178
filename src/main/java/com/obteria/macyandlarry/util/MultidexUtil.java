/*
 * Coordinates processes through a multi-process SharedPreferences file that holds one boolean per
 * app version id. One process calls installFinish after its dex install, and others call needWait
 * or waitForDexopt to poll that flag. The process-name helpers let callers tell the main process
 * from the ":mini" one.
 */
package com.obteria.macyandlarry.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

/**
 * Before Lollipop the secondary dex files are installed by MultiDex on first start of each version;
 * the first process waits for that. From Lollipop on the runtime loads them itself, so nothing waits.
 */
public class MultidexUtil {
    private static final String PREFS = "multidex_state";
    private static final long WAIT_LIMIT_MS = 30000;

    public static boolean needWait(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        // The key includes the version id, so after an upgrade the flag for the new id is absent
        // and waiting applies again.
        return !prefs(context).getBoolean(versionKey(context), false);
    }

    /**
     * Blocks until another process reports the install, or gives up after 30 s.
     */
    public static void waitForDexopt(Context context) {
        long end = System.currentTimeMillis() + WAIT_LIMIT_MS;
        // Polls every 200 ms and returns as soon as the flag appears, the 30 s pass, or the thread
        // is interrupted.
        while (needWait(context) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void installFinish(Application application) {
        // commit() writes synchronously, so the flag is on disk before this returns and a polling
        // process can read it.
        prefs(application).edit().putBoolean(versionKey(application), true).commit();
    }

    public static boolean isMainProcess(Context context) {
        String name = processName(context);
        // An unknown process name counts as the main process.
        return name == null || name.equals(context.getPackageName());
    }

    public static boolean isMiniProcess(Context context) {
        String name = processName(context);
        return name != null && name.endsWith(":mini");
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs(Context context) {
        // MODE_MULTI_PROCESS makes each fetch re-check the file, which the polling loop needs to
        // see a write made by another process.
        return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    private static String versionKey(Context context) {
        return "installed_" + UpdateUtil.getCurSetupVersionId(context);
    }

    private static String processName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        // Finds this process by pid; returns null when it is not in the running list.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }
}
