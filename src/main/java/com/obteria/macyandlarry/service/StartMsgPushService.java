/*
 * Relays a start request: MsgPushService is started only when ProcessUtil finds a signed-in user,
 * and the relay stops itself either way.
 */
package com.obteria.macyandlarry.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obteria.macyandlarry.util.ProcessUtil;

/**
 * Starts MsgPushService for a signed-in user, then stops itself.
 */
public class StartMsgPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ProcessUtil.getUser(this) != null) {
            startService(new Intent(this, MsgPushService.class));
        }
        stopSelf(startId);
        // The system is not asked to recreate this relay after killing it.
        return START_NOT_STICKY;
    }
}
