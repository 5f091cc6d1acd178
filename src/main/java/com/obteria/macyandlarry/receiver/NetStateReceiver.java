package com.obteria.macyandlarry.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obteria.macyandlarry.service.analytics.SocketConnector;

/**
 * Connectivity changes: reconnects the push link when the network comes back, slows retries
 * when it goes away. Screens subclass it to update their own network tip instead.
 */
public class NetStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SocketConnector.getInstance().onNetworkBroadcast(context);
    }
}
