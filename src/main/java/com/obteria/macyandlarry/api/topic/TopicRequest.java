package com.obteria.macyandlarry.api.topic;

import android.content.Context;

import com.android.volley.Response;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.valrivel.common.http.CookieUtils;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.GsonRequest;

/**
 * 班级圈请求：带上单点登录的 ut cookie，未设置解析器时按泛型类型用 Gson 解析
 */
public abstract class TopicRequest<T> extends GsonRequest<T> {

    public TopicRequest(Context context, VcomApi api, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(context, api, listener, errorListener);
        SSOAuthInfo authInfo = new UserSessionManager(context).getAuthInfo();
        if (authInfo != null) {
            CookieUtils.syncCookie(context, api.url, "ut", authInfo.getUt());
        }
    }
}
