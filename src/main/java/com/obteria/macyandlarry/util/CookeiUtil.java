/*
 * Supplies values for named web cookies and writes the device cookies into a WebView
 * CookieManager. getCookieValue maps each known name to its source: the cached SSO auth ut, the
 * device type and info, the session's ut_services, the cached domain's area code, the user's SSO
 * URL, or the user's avatar URL. Any other name, or an empty one, gives "".
 */
package com.obteria.macyandlarry.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.register.cache.DomainCache;

public class CookeiUtil {
    public static final String COOKIE_UT = "ut";
    public static final String COOKIE_UTSERVICES = "ut_services";
    public static final String COOKIE_AREACODE = "serAreaCode";
    public static final String COOKIE_APIURL = "engm_curruserpic";
    public static final String COOKIE_SSOURL = "sso_url";
    public static final String COOKIE_DEVICETYPE = "deviceType";
    public static final String COOKIE_DEVICEINFO = "deviceInfo";

    public static String getCookieValue(String name){
        String coolieValue = "";
        if(!TextUtils.isEmpty(name)) {
            if(COOKIE_UT.equals(name)) {
                // getAuthorInfo returns null for a missing or expired record, so ut is "" then.
                SSOAuthInfo authorInfo = CacheManager.getAuthorInfo();
                if(null != authorInfo && !TextUtils.isEmpty(authorInfo.getUt())) {
                    coolieValue = authorInfo.getUt();
                }
            } else if(COOKIE_DEVICETYPE.equals(name)) {
                coolieValue = Init.utDeviceType;
            }else if(COOKIE_DEVICEINFO.equals(name)) {
                coolieValue = DeviceUtil.getDeviceInfo();
            } else if(COOKIE_UTSERVICES.equals(name)) {
                String utServices = new UserSessionManager(UxinApplication.getContext()).getUtServices();
                if(!TextUtils.isEmpty(utServices)) {
                    // The stored string may carry the "ut_services=" prefix, which is removed, so
                    // "ut_services=abc" becomes "abc".
                    coolieValue = utServices.replace("ut_services=", "");
                }
            } else if(COOKIE_AREACODE.equals(name)) {
                Domain domain = DomainCache.getInstance().getDomain(UxinApplication.getContext());
                if(domain != null && !TextUtils.isEmpty(domain.getAreaCode())) {
                    coolieValue = domain.getAreaCode();
                }
            } else if(COOKIE_SSOURL.equals(name)) {
                User user = ProcessUtil.getUser(UxinApplication.getContext());
                if(user != null && user.getDomain() != null) {
                    coolieValue = user.getDomain().getSso_url();
                }
            } else if(COOKIE_APIURL.equals(name)) {
                User user = ProcessUtil.getUser(UxinApplication.getContext());
                if(user != null && user.getDomain() != null) {
                    // The avatar URL is the domain's download URL followed by the relative header
                    // image path; with no image path the value stays "", as it does with no user
                    // or domain.
                    if(TextUtils.isEmpty(user.getHeader_image_url())) {
                        coolieValue = "";
                    } else {
                        coolieValue = user.getDomain().getDownload_url() + user.getHeader_image_url();
                    }
                }
            }
            // Only the cookie name is logged, not its value.
            Log.v("BaseWebActivity", "getCookieValue " + name);
        }
        return coolieValue;
    }

    /**
     * 添加设备信息cookie
     *
     */
    public static void addDeviceInfoCookei(String url,CookieManager cookieManager){

        try {

            //添加deviceType
            String type = COOKIE_DEVICETYPE + "=" + Init.utDeviceType;
            // Each cookie is set as a "name=value" string for the given URL and synced right away.
            cookieManager.setCookie(url, type);
            // 同步cookie
            CookieSyncManager.getInstance().sync();
            //添加deviceInfo
            String info = COOKIE_DEVICEINFO + "=" + DeviceUtil.getDeviceInfo();
            cookieManager.setCookie(url, info);
            // 同步cookie
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            // An exception, such as CookieSyncManager.getInstance() being called before an
            // instance exists, is printed, and any cookie not yet set is skipped.
            e.printStackTrace();
        }
    }
}
