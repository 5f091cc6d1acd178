/*
 * Checks through AppOpsManager whether the app may post notifications, and if not, offers a dialog
 * that leads to the app's system settings page. isNotificationEnabled reads the
 * OP_POST_NOTIFICATION op code and calls checkOpNoThrow, both by reflection. checkNotification
 * shows the dialog only while the show_next_time_key preference is still true. The negative button
 * sets that preference to false, which stops later prompts.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import com.ecom.jiaxiaoxinshi.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// 检查通知是否开启
public class NotificationsUtils {


    /**
     * Member names looked up on AppOpsManager by reflection.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * Defaults to true, so the prompt appears until the user picks the negative button.
     */
    private static final String SHOW_NEXT_TIME_KEY = "show_next_time_key";

    public static void checkNotification(final Context context) {
        try {
            boolean isShowNextTime = PreferencesUtils.getBoolean(context, SHOW_NEXT_TIME_KEY, true);
            if (isShowNextTime && !isNotificationEnabled(context)) {
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage("检测到您没有打开通知权限，是否去打开").setNegativeButton("不再提示", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Storing false makes the isShowNextTime check above fail from now on.
                            PreferencesUtils.putBoolean(context, SHOW_NEXT_TIME_KEY, false);
                        } catch (Exception e) {
                            LogUtil.e(e.getMessage());
                        }
                    }
                }).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            Intent localIntent = new Intent();
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context
                            // is not an Activity.
                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // API 9 and later open the standard application details screen for
                            // this package. Older releases launch InstalledAppDetails with the
                            // package name passed as an extra.
                            if (Build.VERSION.SDK_INT >= 9) {
                                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            } else if (Build.VERSION.SDK_INT <= 8) {
                                localIntent.setAction(Intent.ACTION_VIEW);
                                localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
                            }
                            context.startActivity(localIntent);
                        } catch (Exception e) {
                            LogUtil.e(e.getMessage());
                        }
                    }
                }).show();
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * 如果能反射OP_POST_NOTIFICATION，返回通知栏权限是否开启
     */
    @SuppressLint("NewApi")
    public static boolean isNotificationEnabled(Context context) {

        // APP_OPS_SERVICE and AppOpsManager only exist from API 19, hence the NewApi suppression.
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class<?> appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            // The field is static, so the Integer.class argument to get is ignored and the op code
            // is read from the class.
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; every other mode returns false.
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            // Any reflection failure, such as a missing field or method, ends in false, so
            // checkNotification then treats notifications as off and may show the dialog.
            e.printStackTrace();
        }
        return false;
    }
}
