/*
 * Runs both badge refreshes from the application context, so it can be called without an activity
 * at hand.
 */
package com.obteria.macyandlarry.util;

import android.content.Intent;

import com.obteria.macyandlarry.UxinApplication;

/**
 * Refreshes the badges that show unread items: the main tabs and the homework lists.
 */
public class ShortcutViewUtil {

    public static void update() {
        MessageUtil.getInstance().sendTabTipCountMessage(UxinApplication.getContext());
        // The broadcast carries only the action string and no extras; any receiver registered for
        // that action is told to reload.
        UxinApplication.getContext().sendBroadcast(new Intent("homework.reloadBroadcast"));
    }
}
