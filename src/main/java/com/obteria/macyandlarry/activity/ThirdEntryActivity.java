/*
 * Decides which screen opens at startup and then closes itself. With a cached user and a non-empty
 * token, it stores the download URL from DomainCache and opens NavigateActivity on first use, or
 * MainActivity otherwise. If either the user or the token is missing, it opens SignInActivity.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.cache.DomainCache;

public class ThirdEntryActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_launcher);
        navigateOnLaunch();
    }

    /**
     * 根据状态, 跳转相应界面
     */
    private void navigateOnLaunch() {
        Intent intent = null;
        String token = BaseApi.getToken();
        User u = ProcessUtil.getUser(this);
        if (u != null && !StringUtil.isEmpty(token)) {//用户登录了
            // Set before either branch so later screens of a signed-in user can read
            // Init.DOWNLOAD_URL.
            Init.DOWNLOAD_URL = DomainCache.getInstance().getDomain(this).getDownload_url();
            if (isFirstUse(u.getType())) {//是否第一次使用 && 有存在用户
                Bundle extras = new Bundle();
                extras.putString("type", u.getType());
                launchActivity(NavigateActivity.class, extras);
            } else {
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        } else {//用户没有登录
            intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        }

        // Runs in every branch so this launcher screen does not stay on the back stack behind the
        // next screen.
        finish();
    }


    /**
     * 判断是否第一次使用
     *
     * @param userType 用户类型
     * @return boolean
     */
    private boolean isFirstUse(String userType) {
        // Only the teacher role gets the teacher key; any other type, null included, falls to the
        // parent key, because equals is called on the role value.
        String key = Init.getInstance().getRoleTeacher().equals(userType) ?
                "is_frist_teacher_use" : "is_frist_parent_use";
        // Defaults to true when the key is unset, so a user counts as first-time until something
        // stores false; this class only reads the flag.
        boolean isUse = PreferencesUtils.getBoolean(getContext(), key, true);

        return isUse;

    }

}
