package com.obteria.macyandlarry.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Takes the foreground notification id of MsgPushService (same process id) and stops at once,
 * so the push service stays in the foreground without a visible notification.
 */
public class BackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(android.os.Process.myPid(), new Notification());
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
