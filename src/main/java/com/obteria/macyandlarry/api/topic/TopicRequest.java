/*
 * Base for class-circle requests. The constructor copies the session's SSO ticket into the cookie
 * store for the request URL, and hasError widens the parent's check so a JSON reply carrying an
 * error key also counts as a failure.
 */
package com.obteria.macyandlarry.api.topic;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.VolleyCookieManager;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.valrivel.common.http.CookieUtils;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.GsonRequest;

import org.json.JSONObject;

/**
 * 班级圈请求：带上单点登录的 ut cookie，未设置解析器时按泛型类型用 Gson 解析；
 * 服务器以 {"error":{...}} 回复的业务错误（如取消点赞）整段交给 ErrorListener
 */
public abstract class TopicRequest<T> extends GsonRequest<T> {

    public TopicRequest(Context context, VcomApi api, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(context, api, listener, errorListener);
        // The ticket is read from UserSessionManager each time a request is built; with no auth
        // info the request is sent without the cookie.
        SSOAuthInfo authInfo = new UserSessionManager(context).getAuthInfo();
        if (authInfo != null) {
            CookieUtils.syncCookie(context, api.url, "ut", authInfo.getUt());
            // Both cookie calls take api.url, the address this request is built for.
            VolleyCookieManager.setCookies(api.url, new String[]{"ut"});
        }
    }

    @Override
    protected boolean hasError(String data) {
        try {
            // The parent's check runs first; only when it finds nothing is the body parsed and
            // checked for an error key.
            return super.hasError(data) || new JSONObject(data).has("error");
        } catch (Exception e) {
            // A body that is not a JSON object, such as plain text or an array, makes the
            // JSONObject constructor throw and counts as no error.
            return false;
        }
    }
}
