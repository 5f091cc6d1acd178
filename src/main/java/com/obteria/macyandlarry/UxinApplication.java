/*
 * Application object that prepares the process before any screen runs. attachBaseContext handles
 * multidex loading and installs Tinker. getResources pins the font scale to the default so the
 * system font size never rescales the app's text. onCreate checks that the stored user's domain
 * data is complete and starts analytics and routing in the main process only. It also registers a
 * receiver that shows a login-expired dialog. Crash reporting and Fresco start in every process.
 */
package com.obteria.macyandlarry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ecom.jiaxiaoxinshi.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.obteria.macyandlarry.activity.PopDialog;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.MultidexUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;
import com.valrivel.common.BaseApp;

import java.security.Security;
import java.util.Map;

public class UxinApplication extends BaseApp {

	public static long startTime = 0;

    /**
     * Static, so the same map is handed to every caller of getCache and lives as long as the
     * process; ArrayMap is not synchronized.
     */
    private static Map<String, Object> cache = new ArrayMap<>();

    public Map<String, Object> getCache() {
        return cache;
    }

	private static final String TAG = "MacyAndLarry";

    static {
        // cache DNS lookups (positive and negative) for one day
        Security.setProperty("networkaddress.cache.ttl", String.valueOf(86400));
        Security.setProperty("networkaddress.cache.negative.ttl", String.valueOf(86400));
    }

	/**
	 * Forces a new login by deleting the current user id, but only when a user is stored, the
	 * "area_name" preference is non-empty, and the user's Domain is missing or reports a null
	 * field. If either of the first two checks fails, nothing changes.
	 */
	private void checkUserDomain() {
		User user = ProcessUtil.getUser(this);
		String url = PreferencesUtils.getString(getContext(), "area_name");
		if (user != null && !TextUtils.isEmpty(url)) {
			Domain domain = user.getDomain();
			// 判断域名中有空，则重新登录
			if (domain == null || domain.hasNull()) {
				LogUtil.i("对应业务升级，部分域名缺失，重新登录");
				ProcessUtil.deleteCurUserId(getContext());
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

        // Below API 21, any process other than the mini process blocks in waitForDexopt while
        // needWait reports pending work. needWait is asked again afterwards, so MultiDex.install
        // runs only once the check reports nothing to wait for.
        if (Build.VERSION.SDK_INT < 21 && !MultidexUtil.isMiniProcess(this)) {
            if (MultidexUtil.needWait(base)) {
                MultidexUtil.waitForDexopt(base);
            }
        }
        if (!MultidexUtil.needWait(base)) {
            MultiDex.install(this);
        }

        // Runs after MultiDex so that Tinker's patch loading can reach classes in the secondary
        // dex files.
        Beta.installTinker();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calling getResources here resets a non-default font scale (for example 1.3) back to 1.0
		// before super dispatches the change.
		if (newConfig.fontScale != 1) {//非默认值
			getResources();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		if (res.getConfiguration().fontScale != 1) {//非默认值
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();//设置默认
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
            if (Build.VERSION.SDK_INT >= 17) {
                createConfigurationContext(newConfig);
            } else {
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
		}
		return res;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Analytics and the setup below run only in the main process. Bugly and Fresco run in every
        // process.
        if (MultidexUtil.isMainProcess(this)) {
            checkUserDomain();

            MobclickAgent.setDebugMode(false);
            MobclickAgent.openActivityDurationTrack(false);
            MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

            ARouter.init(this);
            // The forced logout that the session checks signal (ActivityStackManager.sendForceExitBroadcast).
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context rather than from an activity.
                    startActivity(new Intent(context, PopDialog.class).putExtra("tip", getString(R.string.auth_error)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, new IntentFilter("com.obteria.macyandlarry.ForceExitAction"));
        }

        // The third argument false turns off Bugly's debug logging; Bugly gets the id from
        // BuildInfo.
        Bugly.init(this, com.obteria.macyandlarry.BuildInfo.BUGLY_APP_ID, false);

        Bugly.setIsDevelopmentDevice(this, false);

        Fresco.initialize(this);
	}

}
