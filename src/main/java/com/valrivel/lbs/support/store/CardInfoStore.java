/*
 * Keeps the current card's mobile number through PreferencesUtils under one fixed key, so each
 * setMobile replaces the last value. A single eagerly made instance serves all callers.
 */
package com.valrivel.lbs.support.store;

import android.content.Context;

import com.obteria.macyandlarry.util.PreferencesUtils;

/**
 * 当前学生卡的电话号码
 */
public class CardInfoStore {
    private static final String KEY_MOBILE = "lbs_student_mobile";
    private static CardInfoStore instance = new CardInfoStore();

    public static CardInfoStore getInstance() {
        return instance;
    }

    public void setMobile(Context context, String mobile) {
        PreferencesUtils.putString(context, KEY_MOBILE, mobile);
    }

    public String getMobile(Context context) {
        return PreferencesUtils.getString(context, KEY_MOBILE);
    }
}
