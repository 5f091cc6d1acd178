package com.valrivel.common;

import android.app.Application;
import android.content.Context;

/**
 * 提供全局 Context 的 Application 基类
 */
public class BaseApp extends Application {

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
