/*
 * Shared singleton that holds the screen last resumed and queues an HTTP fetch of messages on
 * Analytics' worker thread.
 */
package com.obteria.macyandlarry.service.analytics;

import android.app.Activity;
import android.content.Context;

import com.obteria.macyandlarry.business.chat.MessageGroupTask;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Remembers the screen in front, and pulls messages over HTTP when the push link cannot be
 * trusted (PingResponder's timer).
 */
public class ActivityRegistry {
    private static ActivityRegistry instance = new ActivityRegistry();
    /**
     * A weak reference lets a finished screen be garbage collected, so getCurrentActivity can
     * return null.
     */
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    public static ActivityRegistry getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    public void onResume(Activity activity) {
        register(activity);
    }

    public Activity getCurrentActivity() {
        return current.get();
    }

    public void fetchMessages(Context context) {
        // Both tasks go to the same single worker thread, so the group fetch finishes before the
        // chat sync starts; each gets the application context and an empty payload.
        Analytics.getInstance().runTask(new MessageGroupTask(context.getApplicationContext(), new JSONObject()));
        Analytics.getInstance().runTask(new Analytics.ChatSyncTask(context.getApplicationContext(), new JSONObject()));
    }
}
