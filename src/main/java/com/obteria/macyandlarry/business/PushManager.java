/*
 * An eager singleton that starts the message push service by intent, stops it through
 * ActivityStackManager, and supplies fixed preference key names for the push sync times.
 * Everything uses the application context, so no activity is needed.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.content.Intent;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.ActivityStackManager;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.util.ProcessUtil;

/**
 * Starts and stops the push service, and names the preferences that hold the push sync times.
 */
public class PushManager {
    private static PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public String getUpdateTimeKey() {
        return "push_update_time";
    }

    public String getMsgTimeKey() {
        return "push_msg_time";
    }

    public String getNoticeTimeKey() {
        return "push_notice_time";
    }

    public void startPush() {
        Context context = UxinApplication.getContext();
        // startService on a running service only delivers a new start command, so repeated calls
        // do not create a second service.
        context.startService(new Intent(context, StartMsgPushService.class));
    }

    public void stopPush() {
        ActivityStackManager.getInstance().stopMsgPush(UxinApplication.getContext());
    }

    /**
     * Brings the push service back for a signed-in user (the system may have killed it).
     */
    public void restore() {
        // Only a stored user triggers a start; when signed out this does nothing and does not stop
        // a running service.
        if (ProcessUtil.getUser(UxinApplication.getContext()) != null) {
            startPush();
        }
    }
}
