/*
 * Eagerly created singleton that answers whether any network is usable, via NetHelper, and whether
 * the active network is Wi-Fi.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrivel.common.utils.NetHelper;

/**
 * 网络状态查询
 */
public class NetState {

    private static final NetState instance = new NetState();

    public static NetState getInstance() {
        return instance;
    }

    public boolean existCanUseNet(Context context) {
        return NetHelper.isNetworkAvailable(context);
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only the active network counts: Wi-Fi connected while mobile data is active gives false.
        // A missing manager or no active network also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
