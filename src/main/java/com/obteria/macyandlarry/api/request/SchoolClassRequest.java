/*
 * A VCRequest for the class list that attaches the cached SSO ticket as a cookie header each time
 * headers are asked for; the constructor only passes its arguments through to VCRequest.
 */
package com.obteria.macyandlarry.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.http.request.VCRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class query of the teaching host answers only with the user's SSO ticket, sent as the "ut"
 * cookie.
 */
public class SchoolClassRequest extends VCRequest<List<SSOClassInfo>> {

    public SchoolClassRequest(Context context, VcomApi api, Response.Listener<List<SSOClassInfo>> listener,
                              Response.ErrorListener errorListener, Parser parser) {
        super(context, api, listener, errorListener, parser);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The parent's headers are copied into a new map, so the cookie is added to the copy and
        // not to whatever map super.getHeaders() returned.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        SSOAuthInfo authInfo = CacheManager.getAuthorInfo();
        // With no cached auth info or an empty ut, only the parent's headers are sent; when ut is
        // present, put replaces any Cookie header the parent set.
        if (authInfo != null && !TextUtils.isEmpty(authInfo.getUt())) {
            headers.put("Cookie", "ut=" + authInfo.getUt());
        }
        return headers;
    }
}
