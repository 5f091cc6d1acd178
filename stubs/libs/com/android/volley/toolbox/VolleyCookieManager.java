// Stand-in for the Volley fork's VolleyCookieManager (not served): makes the next HTTP requests to a url carry
// the named cookies that the WebView cookie store holds for it.
package com.android.volley.toolbox;

import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;

public class VolleyCookieManager {

    /**
     * Copies the cookies called {@code names} that android.webkit.CookieManager has for {@code url} into the
     * process-wide java.net cookie store, which HttpURLConnection (Volley's HurlStack) sends with requests to
     * that host.
     */
    public static void setCookies(String url, String[] names) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null || names == null) {
            return;
        }
        if (!(CookieHandler.getDefault() instanceof java.net.CookieManager)) {
            CookieHandler.setDefault(new java.net.CookieManager());
        }
        java.net.CookieManager store = (java.net.CookieManager) CookieHandler.getDefault();
        URI uri = URI.create(url);
        for (String pair : cookies.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = pair.substring(0, eq).trim();
            for (String wanted : names) {
                if (wanted.equals(name)) {
                    HttpCookie cookie = new HttpCookie(name, pair.substring(eq + 1).trim());
                    cookie.setPath("/");
                    cookie.setVersion(0);
                    store.getCookieStore().add(uri, cookie);
                }
            }
        }
    }
}
