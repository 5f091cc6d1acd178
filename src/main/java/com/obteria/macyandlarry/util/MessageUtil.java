/*
 * Sends app-wide broadcasts through a lazily created singleton.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.Intent;

public class MessageUtil {
    private static MessageUtil instance;

    /**
     * Synchronized so that two threads calling at the same moment cannot create two instances.
     */
    public static synchronized MessageUtil getInstance() {
        if (instance == null) {
            instance = new MessageUtil();
        }
        return instance;
    }

    /**
     * Makes the main screen's badge loader recount; the state is one no list screen reloads on.
     */
    public void sendTabTipCountMessage(Context context) {
        context.sendBroadcast(new Intent("com.obteria.macyandlarry.activity.CHATLIST").putExtra("state", "tabTipCount"));
    }
}
