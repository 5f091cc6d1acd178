/*
 * Shows a portrait splash screen and starts a background service. After one second it routes to
 * sign-in, a first-use guide or the main screen, depending on the stored user and upload url. On
 * pre-Lollipop devices where MultidexUtil asks for it, MultiDex installation runs on a background
 * task first, and navigation is scheduled only after that task finishes. Destroying the activity
 * cancels any pending navigation.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.service.HideService;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.MultidexUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.cache.DomainCache;

import java.lang.ref.WeakReference;

/**
 * 功能：欢迎界面
 */
public class LauncherActivity extends BaseActivity
{
    /**
     * 上下文
     */
    private Context context;
    /**
     * 欢迎图片
     */
    private ImageView welcomeView;
    /**
     * 延迟操作加载器
     */
    private ActivityHandler delayHandler;

    /**
     * 是否是第一次使用该APP
     */
    private boolean isFirstUse(String type)
    {
        // Teachers and other roles keep separate flags, and a missing flag counts as first use.
        // For example, a parent with no stored is_frist_parent_use value is sent to
        // NavigateActivity.
        boolean isFristUse = true;
        if (Init.getInstance().getRoleTeacher().equals(type))
        {
            isFristUse = PreferencesUtils.getBoolean(getActivityContext(), "is_frist_teacher_use", true);
        }
        else
        {
            isFristUse = PreferencesUtils.getBoolean(getActivityContext(), "is_frist_parent_use", true);
        }
        return isFristUse;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startHideService();
        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //固定竖屏
        setContentView(R.layout.act_launcher);
        welcomeView = (ImageView) findViewById(R.id.iv_welcome);
        // The wait applies only below Lollipop, and only when MultidexUtil reports that
        // installation is still needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && MultidexUtil.needWait(this))
        {
            new MultidexInstallTask().execute();
        }
        else
        {
            proceed();
        }
    }

    private void proceed()
    {
        // init operation.
        scheduleNavigation();
    }

    // -----------------------------分割线，关于页面操作-------------------------------
    private void scheduleNavigation()
    {
        // The handler keeps only a weak reference to the activity.
        delayHandler = new ActivityHandler(this)
        {

        };
        // The one-second delay keeps the welcome image on screen before the next screen opens.
        delayHandler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                navigateNext();

            }
        }, 1000);
    }

    private void navigateNext()
    {
        // 跳转下一个页面
        String downloadUrl = BaseApi.getUploadUrl();
        User curUser = ProcessUtil.getUser(this);
        LogUtil.i("uploadUrl is empty: " + StringUtil.isEmpty(downloadUrl));
        LogUtil.i("curUser is null: " + (curUser == null));

        // Without a stored user or upload url the user must sign in. Init.DOWNLOAD_URL is filled
        // from the domain cache only on the signed-in path.
        if (curUser == null || StringUtil.isEmpty(downloadUrl))
        {
            startActivity(new Intent(this, SignInActivity.class));
        }
        else
        {
            Init.DOWNLOAD_URL = DomainCache.getInstance().getDomain(this).getDownload_url();

            if (isFirstUse(curUser.getType()))
            {
                Bundle bd = new Bundle();
                bd.putString("type", curUser.getType());
                openActivity(NavigateActivity.class, bd);
            }
            else
            {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }
        // The splash finishes on every branch, so pressing back from the next screen does not
        // return to it.
        finish();
    }

    /**
     * 加载HOST
     */
    private boolean loadServiceHost()
    {
        // The saved host is copied into Init.SERVICEIP, and the method reports whether it is
        // non-empty.
        Init.SERVICEIP = PreferencesUtils.getString(context, "host_api");
        if (TextUtils.isEmpty(Init.SERVICEIP))
        {
            return false;
        }
        return true;
    }

    /**
     * 开启保活转撑
     */
    private void startHideService()
    {
        Intent startIntent = new Intent(this, HideService.class);
        startService(startIntent);
    }

    private void stopAndExit()
    {
        // The background service is stopped before System.exit ends the whole process.
        Intent stopIntent = new Intent(this, HideService.class);
        stopService(stopIntent);
        System.exit(0);
    }

    private static class ActivityHandler extends Handler
    {

        private WeakReference<Activity> activityRef;

        private ActivityHandler(Activity activity)
        {
            this.activityRef = new WeakReference<Activity>(activity);
        }

    }

    class MultidexInstallTask extends AsyncTask<Object, Integer, Object>
    {

        @Override
        protected Object doInBackground(Object... params)
        {
            // An install failure is only logged, so onPostExecute still proceeds to navigation.
            try
            {
                // install
                MultiDex.install(LauncherActivity.this.getApplication());
                MultidexUtil.installFinish(LauncherActivity.this.getApplication());
            }
            catch (Exception e)
            {
                LogUtil.e(e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // handle result.
            proceed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (delayHandler != null)
        {
            // This removes the delayed navigation so it cannot start another screen after the
            // splash is gone.
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (welcomeView != null)
        {
            // Resource 0 clears the welcome view's background.
            welcomeView.setBackgroundResource(0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        LogUtil.v("onTrimMemory:" + "level=" + level);
    }

}
