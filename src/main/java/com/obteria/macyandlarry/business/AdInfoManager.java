/*
 * An eager singleton that requests the ad info with a GET carrying user_name and device_type. It
 * stores the raw response string in preferences under a per-user key, then passes it to an
 * optional listener. Failures are swallowed, so the stored value stays whatever the last
 * successful load wrote.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.StringParser;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

/**
 * Fetches the area's advertising info and keeps the JSON in the preferences, where pages read it
 * through the JS bridge (UXinJSInterface.getAdInfo).
 */
public class AdInfoManager {
    private static AdInfoManager instance = new AdInfoManager();

    public static AdInfoManager getInstance() {
        return instance;
    }

    /**
     * The key is the user id with ad_info appended, so each signed-in user has a separate stored
     * copy, and readers must build the same key.
     */
    public String getAdKey() {
        return BaseApi.getUserId() + "ad_info";
    }

    /**
     * @param listener told of the stored JSON; may be null
     */
    public void loadAdInfo(final Response.Listener<String> listener) {
        final Context context = UxinApplication.getContext();
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, BaseApi.getUrl(R.string.url_get_ad_info));
        api.addParams("user_name", BaseApi.getUserName());
        api.addParams("device_type", BaseApi.getDeviceType());
        RequestManager.doRequest(new VCRequest<String>(context, api, new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                // The value is stored before the listener runs, so a listener that reads the
                // preference sees the new value. getAdKey is evaluated when the response arrives,
                // so a user switch in between stores the data under the new user's key.
                PreferencesUtils.putString(context, getAdKey(), json);
                if (listener != null) {
                    listener.onResponse(json);
                }
            }
        }, new Response.ErrorListener() {
            // Errors are dropped: nothing is logged, nothing is stored and the listener is not
            // called.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, new StringParser()), context);
    }
}
