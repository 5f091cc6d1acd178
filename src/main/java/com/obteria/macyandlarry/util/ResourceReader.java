/*
 * Loads a drawable resource by id through ContextCompat, which handles the theme-aware lookup the
 * same way on every API level.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ResourceReader {

    public static Drawable readDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
