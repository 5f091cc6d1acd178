/*
 * Reads the hotspot state from WifiManager by reflection, since the query is not part of the
 * public API. Any failure, or a device with no Wi-Fi service, reads as off.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Whether this phone runs a Wi-Fi hotspot (the classroom PC may join it instead of a Wi-Fi network).
 */
public class WifiHostBiz {
    private final WifiManager wifiManager;

    public WifiHostBiz(Context context) {
        // The application context is used so the long-lived manager holds no reference to an
        // activity.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiApEnabled() {
        if (wifiManager == null) {
            return false;
        }
        try {
            // Hidden API; devices without it have no hotspot to report.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            // The result is unboxed from Boolean; any reflection failure, a missing method or a
            // denied call, lands in the catch and reads as off.
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }
}
