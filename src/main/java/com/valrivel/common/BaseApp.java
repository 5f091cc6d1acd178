/*
 * Keeps a static reference to the Application for code that has no Context, and configures the
 * shared ImageLoader with AuthImageDownloader when the process starts.
 */
package com.valrivel.common;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valrivel.common.image.imageloader.AuthImageDownloader;

/**
 * 提供全局 Context 的 Application 基类
 */
public class BaseApp extends Application {

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This is set in attachBaseContext, which runs before onCreate, so getContext already
        // returns the app during onCreate; before attach, it returns null.
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screens show pictures through ImageLoader, which must be configured once per process.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AuthImageDownloader(this)).build());
    }

    public static Context getContext() {
        return context;
    }
}
