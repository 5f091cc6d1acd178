/*
 * Adapts GsonRequest to LBS calls. The constructor prefixes a relative api.url with the user's 平安通
 * host before the request exists, and parseNetworkResponse checks each body for a non-zero
 * error_code before Gson parsing. Other bodies, and bodies that fail to read, go to GsonRequest
 * unchanged.
 */
package com.valrivel.lbs.support.http;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.GsonRequest;

import org.json.JSONObject;

/**
 * LBS request: the ApiPath is resolved against the user's 平安通 host, and a reply with a non-zero error_code
 * is delivered as LbsServerError. Always created as an anonymous subclass so that GsonRequest can read T.
 */
public abstract class ApiRequest<T> extends GsonRequest<T> {

    public ApiRequest(Context context, VcomApi api, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(context, withHost(context, api), listener, errorListener);
    }

    private static VcomApi withHost(Context context, VcomApi api) {
        User user = ProcessUtil.getUser(context);
        // URLs that already carry a scheme are left alone, as are all URLs when no user or domain
        // is known. The passed VcomApi is changed in place; example: lbs/tracks becomes pat_url +
        // "/lbs/tracks".
        if (!api.url.contains("://") && user != null && user.getDomain() != null) {
            api.url = user.getDomain().getPat_url() + "/" + api.url;
        }
        return api;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Only a JSON object body is checked; an error_code of 0 or a missing one falls
            // through.
            if (body.trim().startsWith("{") && new JSONObject(body).optInt("error_code", 0) != 0) {
                return Response.error(new LbsServerError(body));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.parseNetworkResponse(response);
    }
}
