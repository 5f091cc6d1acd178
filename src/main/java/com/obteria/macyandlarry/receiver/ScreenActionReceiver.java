/*
 * Keeps one receiver for screen-on and unlock broadcasts, registered on the application context so
 * it outlives any single screen. Each broadcast checks the push client held by SocketConnector and
 * asks it to start the work service only when that client is missing or closed.
 */
package com.obteria.macyandlarry.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.analytics.SocketConnector;

/**
 * When the screen comes on or the user unlocks, checks the push connection (it may have died
 * while the device slept).
 */
public class ScreenActionReceiver extends BroadcastReceiver {
    private static ScreenActionReceiver instance = new ScreenActionReceiver();
    /**
     * Guards register and unregister so a repeated call does nothing; Android throws when a
     * receiver that is not registered is unregistered.
     */
    private boolean registered;

    public static ScreenActionReceiver getInstance() {
        return instance;
    }

    public void register(Context context) {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registers and unregisters on the application context, so both calls reach the same
        // context whatever screen passes itself in.
        context.getApplicationContext().registerReceiver(this, filter);
        registered = true;
    }

    public void unregister(Context context) {
        if (!registered) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ListenterClient client = SocketConnector.getInstance().getSocketClient();
        if (client == null || !client.isOpen()) {
            SocketConnector.getInstance().startWorkService(context);
        }
    }
}
