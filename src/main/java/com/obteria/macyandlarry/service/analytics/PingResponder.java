package com.obteria.macyandlarry.service.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obteria.macyandlarry.service.ListenterClient;

/**
 * While the push link is (re)connecting, messages are fetched by polling: the timer runs from
 * the connect attempt until the server's first "ping" proves the link, or the link is closed.
 */
public class PingResponder {
    private static final int POLL_INTERVAL_MS = 60 * 1000;
    private static final int CODE_POLL = 4;
    private static PingResponder instance = new PingResponder();

    public static PingResponder getInstance() {
        return instance;
    }

    private PendingIntent pollIntent(Context context) {
        Intent intent = new Intent(context, ListenterClient.ZhuDongGetMessageReceiver.class);
        return PendingIntent.getBroadcast(context, CODE_POLL, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + POLL_INTERVAL_MS,
                POLL_INTERVAL_MS, pollIntent(context));
    }

    public void cancelTimer(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pollIntent(context));
    }
}
