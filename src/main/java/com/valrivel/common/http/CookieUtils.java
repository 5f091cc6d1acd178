/*
 * Writes name=value cookies for a host into the shared WebView CookieManager and flushes them
 * through CookieSyncManager, with one sync per cookie.
 */
package com.valrivel.common.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Map;

/**
 * Cookie 相关操作工具类
 */
@SuppressWarnings("unused")
public class CookieUtils {
    /**
     * 同步 单个 Cookie，用于访问页面时携带 Cookie
     */
    public static void syncCookie(Context ctx, String urlHost, String key, String value) {
        //do sync cookie
        CookieSyncManager.createInstance(ctx);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie acceptance is switched on before the null checks, so it happens even when nothing
        // is stored.
        cookieManager.setAcceptCookie(true);
        if (urlHost == null || key == null) return;
        if (value == null) return;
        // A key of sid with value 9 stores the string sid=9 for urlHost. A null value stores
        // nothing, rather than the text null.
        String keyValue = key + "=" + value;
        cookieManager.setCookie(urlHost, keyValue);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 同步 Cookie，用于访问页面是携带 Cookie
     */
    public static void syncCookie(Context ctx, String urlHost, Map<String, String> cookies) {
        //do sync cookie
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            // Each entry triggers its own sync. The map must not be null.
            syncCookie(ctx, urlHost, entry.getKey(), entry.getValue());
        }
    }

}
