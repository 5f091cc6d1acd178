/*
 * Contract for tracking registration screens: each screen adds itself, and finishAll closes them
 * together.
 */
package com.valrivel.register.cache;

import android.app.Activity;
import android.content.Context;

/**
 * The registration screens and the caches they fill, ended together after registering.
 */
public interface ActivityController {
    void finishAll();

    void addActivity(Activity activity);

    void clearCache(Context context);
}
