/*
 * Sends analytics beacons for page views and button clicks. Each tracking method fills an
 * insertion-ordered map with device, user, page and event fields. BaseRequest.getParamString then
 * turns the map into a GET address on a fixed collector endpoint, and RequestManager sends it. The
 * two methods fill the same keys and differ only in utmbtn. Screen size is reported twice, once as
 * "resolution" from Display and once as utmsh/utmsw from DeviceUtils metrics.
 */
package com.ecom;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.DeviceUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.galleryfinal.utils.DeviceUtils;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.BaseRequest;
import com.valrivel.common.http.request.VCRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackingReporter {

    /**
     * Source of the "resolution" field, formatted width then "X" then height, e.g. "1080X1920".
     */
    public static Display getDisplay(Activity activity){
        return activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * Records one page view; btn is not taken, so utmbtn is sent empty.
     */
    public static void trackPageView(Activity activity, String title, String eventid, String fromurl,
                                     String fromtitle, String currentUrl, String currenttitle) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("utmsource", "app");
        params.put("utmdv", DeviceUtil.getDeviceInfo());
        params.put("utmos", "android");
        params.put("utmosv", Build.VERSION.RELEASE);
        params.put("utmv", DeviceUtil.getAppVersion());
        Display display = getDisplay(activity);
        // Comes from a different source than utmsh/utmsw below, so the two pairs need not agree.
        params.put("resolution", display.getWidth()+"X"+display.getHeight());
        // The location and address fields are always sent as empty strings.
        params.put("longitude", "");
        params.put("latitude", "");
        params.put("addr", "");
        params.put("country", "");
        params.put("province", "");
        params.put("city", "");
        params.put("district", "");
        params.put("town", "");
        params.put("street", "");

        //接口地址
        String payUrl = "http://203.0.113.10:9001/__utm.gif";
        //用户信息
        User user = ProcessUtil.getUser(activity);
        // Without a logged-in user the identity fields are empty and iflogin is false. The
        // nickname fills both utmuuid and identify.
        params.put("utmuuid", user == null ? "" : user.getNickName());
        params.put("identify", user == null ? "" : user.getNickName());
        params.put("utmssid", user == null ? "" : user.getSessionId());
        params.put("iflogin", user == null ? false : true);

        //访问相关信息
        params.put("interview_time", System.currentTimeMillis());
        params.put("curr_page_url", currentUrl);
        params.put("curr_page_title", currenttitle);
        params.put("last_referrer", fromurl);
        params.put("last_title", fromtitle);

        params.put("utmevent", title);
        params.put("utmeventid", eventid);
        params.put("utmeventd", System.currentTimeMillis());
        params.put("utmbtn", "");

        params.put("domain", "");
        params.put("utmsh", getScreenHeight(activity));
        params.put("utmsw", getScreenWidth(activity));
        params.put("utmcd", "");
        params.put("utmbr", "");
        params.put("utmln", "");
        params.put("utmnt", DeviceUtils.getNetType(activity));
        params.put("utmbe", "");
        params.put("utmfv", "");

        // Always false from this code.
        params.put("utmbsj", false);

        // The result is the complete GET address, which is passed as the VcomApi's second
        // argument.
        String method = BaseRequest.getParamString(payUrl, params);

        //这里创建一个 GET 类型的VcomApi，传递拼好参数的地址即可。
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, method);
        // Nothing here reads a response, so a failed beacon goes unnoticed by the caller.
        RequestManager.doRequest(new VCRequest(
                activity, api, null, null, null), activity);
    }

    /**
     * Records a button click with the same fields as trackPageView, plus the button label.
     */
    public static void trackButtonClick(Activity activity, String title, String eventid, String btn,
                                        String fromurl, String fromtitle, String currentUrl, String currenttitle) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("utmsource", "app");
        params.put("utmdv", DeviceUtil.getDeviceInfo());
        params.put("utmos", "android");
        params.put("utmosv", Build.VERSION.RELEASE);
        params.put("utmv", DeviceUtil.getAppVersion());
        Display display = getDisplay(activity);
        params.put("resolution", display.getWidth()+"X"+display.getHeight());
        params.put("longitude", "");
        params.put("latitude", "");
        params.put("addr", "");
        params.put("country", "");
        params.put("province", "");
        params.put("city", "");
        params.put("district", "");
        params.put("town", "");
        params.put("street", "");

        //接口地址
        String payUrl = "http://203.0.113.10:9001/__utm.gif";
        //用户信息
        User user = ProcessUtil.getUser(activity);
        params.put("utmuuid", user == null ? "" : user.getNickName());
        params.put("identify", user == null ? "" : user.getNickName());
        params.put("utmssid", user == null ? "" : user.getSessionId());
        params.put("iflogin", user == null ? false : true);

        //访问相关信息
        params.put("interview_time", System.currentTimeMillis());
        params.put("curr_page_url", currentUrl);
        params.put("curr_page_title", currenttitle);
        params.put("last_referrer", fromurl);
        params.put("last_title", fromtitle);

        params.put("utmevent", title);
        params.put("utmeventid", eventid);
        params.put("utmeventd", System.currentTimeMillis());
        // The only field that differs from trackPageView: the clicked button label.
        params.put("utmbtn", btn);

        params.put("domain", "");
        params.put("utmsh", getScreenHeight(activity));
        params.put("utmsw", getScreenWidth(activity));
        params.put("utmcd", "");
        params.put("utmbr", "");
        params.put("utmln", "");
        params.put("utmnt", DeviceUtils.getNetType(activity));
        params.put("utmbe", "");
        params.put("utmfv", "");

        params.put("utmbsj", false);

        String method = BaseRequest.getParamString(payUrl, params);

        //这里创建一个 GET 类型的VcomApi，传递拼好参数的地址即可。
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, method);
        RequestManager.doRequest(new VCRequest(
                activity, api, null, null, null), activity);
    }

    /**
     * Height in pixels from DeviceUtils metrics, sent as utmsh.
     */
    public static int getScreenHeight(Activity activity){
        DisplayMetrics dm = DeviceUtils.getScreenPix(activity);
        return dm.heightPixels;
    }

    public static int getScreenWidth(Activity activity){
        DisplayMetrics dm = DeviceUtils.getScreenPix(activity);
        return dm.widthPixels;
    }

}
