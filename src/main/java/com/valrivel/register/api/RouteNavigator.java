/*
 * Static wrappers over the ARouter singleton. navigate opens a screen by its path, with or without
 * extras. navigateForResult opens it from the given activity so its result comes back under
 * requestCode. inject fills a target's @Autowired fields from the extras that opened it.
 */
package com.valrivel.register.api;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;

/**
 * Opens the registration screens by their ARouter path and fills their @Autowired fields.
 */
public class RouteNavigator {

    public static void navigate(String path) {
        ARouter.getInstance().build(path).navigation();
    }

    public static void navigate(String path, Bundle extras) {
        ARouter.getInstance().build(path).with(extras).navigation();
    }

    /**
     * Same as navigate(path, extras).
     */
    public static void navigateWithExtras(String path, Bundle extras) {
        navigate(path, extras);
    }

    public static void navigateForResult(Activity activity, String path, int requestCode) {
        ARouter.getInstance().build(path).navigation(activity, requestCode);
    }

    public static void navigateForResult(Activity activity, String path, Bundle extras, int requestCode) {
        ARouter.getInstance().build(path).with(extras).navigation(activity, requestCode);
    }

    public static void inject(Object target) {
        ARouter.getInstance().inject(target);
    }
}
