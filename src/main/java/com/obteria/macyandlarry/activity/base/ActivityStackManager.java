/*
 * Keeps one shared list of open activities and tears down the signed-in session. Activities join
 * and leave the list through addActivity and removeActivity. logout and switchAccount both stop
 * the push services and their scheduled jobs or alarms, release the app database, cancel all
 * notifications, blank the stored preferences, finish every listed activity and delete the current
 * user id. logout also clears student info, closes DatabaseHelper and then starts SignInActivity.
 */
package com.obteria.macyandlarry.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.business.PushManager;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.StudentInfoManager;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.lbs.support.db.DatabaseHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * 维护Activity启动，销毁栈
 */
public class ActivityStackManager {

    /**
     * 维护所有的Activity容器
     */
    private List<Activity> activities = new LinkedList<Activity>();

    /**
     * Private, so callers obtain the object only through getInstance.
     */
    private ActivityStackManager() {
    }

    /**
     * 单例
     */
    private static ActivityStackManager instance = null;

    public static ActivityStackManager getInstance() {
        // Creates the instance on the first call and returns the stored one on later calls.
        if (instance == null) {
            synchronized (ActivityStackManager.class) {
                instance = new ActivityStackManager();
            }
        }
        return instance;
    }

    /**
     * 加入集合
     */
    public void addActivity(Activity activity) {
        // Appends to the end, so the list keeps creation order and getCurrentActivity reads the
        // newest entry; nothing stops the same activity being added twice.
        activities.add(activity);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void logout(Context context) {
        // Push is stopped first, before any storage is released.
        stopMsgPush(context);
        clearLocalData(context);

        // Released only when getInstance returns non-null; DatabaseHelper below is closed under
        // the same guard.
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        if (appDatabase != null) {
            appDatabase.releaseInstance(context);
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        if (dbHelper != null) {
            dbHelper.close(context);
        }

        //清除通知栏所有 PUSH通知
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only push ones.
        mNotificationManager.cancelAll();

        clearPreferences(context);
        // Each finish is guarded, so an exception from one activity does not stop the remaining
        // ones or skip the user-id deletion and sign-in launch.
        for (Activity activity : activities) {
            try {
                activity.finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ProcessUtil.deleteCurUserId(context);

        // The launch comes last; finish only queues each close, so sign-in opens while the old
        // activities are closing.
        Intent intent = new Intent();
        intent.setClass(context, SignInActivity.class);
        context.startActivity(intent);
    }

    /**
     * 获取当前Activity（Activity栈中最后一个压入的）
     */
    public Context getCurrentActivity() {
        // Returns the last added activity not yet removed; on an empty list get(-1) throws
        // IndexOutOfBoundsException.
        Activity activity = activities.get(activities.size() - 1);
        return activity;
    }

    /**
     * 从集合中移除指定的Activity
     */
    public void removeActivity(Activity activity) {
        // remove(Object) drops only the first matching entry and does nothing if the activity is
        // absent.
        activities.remove(activity);
    }

    /**
     * 停止push
     */
    public void stopMsgPush(Context context) {
        // Both push services are stopped by explicit component, whichever of them is running.
        Intent intent;
        intent = new Intent(context, MsgPushService.class);
        context.stopService(intent);
        intent = new Intent(context, StartMsgPushService.class);
        context.stopService(intent);
        // SDK_INT above 20 means API 21 and later, where JobScheduler exists; cancelAll there
        // cancels every job this app scheduled.
        if (Build.VERSION.SDK_INT > 20) {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancelAll();
        } else {
            intent = new Intent(context, MsgPushService.class);
            // AlarmManager.cancel removes alarms whose PendingIntent matches this one, matched on
            // the MsgPushService component and request code 0.
            PendingIntent servicePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // 通过Context.getSystemService 获得一个AlarmManager实例对象
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(servicePendingIntent);
        }
    }

    /**
     * 切换账户
     */
    public void switchAccount(Context context) {
        LogUtil.i("切换账户" + android.os.Process.myPid());
        //清空相关的user信息
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        if (appDatabase != null) {
            appDatabase.releaseInstance(context);
        }

        clearPreferences(context);
        // Unlike logout, finish is unguarded here, so an exception ends the loop and the steps
        // after it do not run.
        for (Activity activity : activities) {
            activity.finish();
        }

        ProcessUtil.deleteCurUserId(context);

        //清除通知栏所有 PUSH通知
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        // Push is stopped last here. No sign-in screen is started, and student info and
        // DatabaseHelper are left untouched.
        stopMsgPush(context);
    }

    /**
     * 清除相关数据
     */
    public void clearPreferences(Context context) {
        // 广告
        PreferencesUtils.putString(context, "adertising_version", "");
        // Each key is overwritten with an empty string instead of being removed.
        PreferencesUtils.putString(context, "parent_friend_newsid", "");
        PreferencesUtils.putString(context, "teacher_hw_preview_bean", "");
        PreferencesUtils.putString(context, "teacher_hw_online_bean", "");
        PreferencesUtils.putString(context, "teacher_hw_offline_newdata", "");
        PreferencesUtils.putString(context, "teacher_tuozhantisheng_first", "");
        //家长的账户信息
        PreferencesUtils.putString(context, "parent_account", "");
        //清除第三方账户相关信息
        PreferencesUtils.putString(context, "third_part_user_id", "");

        // The two push time entries, whose key names come from PushManager, are reset to 0.
        PreferencesUtils.putLong(context, PushManager.getInstance().getMsgTimeKey(), 0);
        PreferencesUtils.putLong(context, PushManager.getInstance().getNoticeTimeKey(), 0);

        //清除token
        PreferencesUtils.putString(context, "sso_token", "");
    }

    //发送强制结束客户端的广播
    public void sendForceExitBroadcast(Context context) {
        // Sends an implicit broadcast with this action; only receivers registered for it react.
        context.sendBroadcast(new Intent("com.obteria.macyandlarry.ForceExitAction"));
    }

    /*
        销毁本地数据库缓存数据
     */
    public void clearLocalData(Context context){
        // Only logout calls this; switchAccount keeps the student info.
        StudentInfoManager.getInstance().clearStudentInfo(context);
    }
}
