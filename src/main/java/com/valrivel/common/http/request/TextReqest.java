/*
 * Passes its arguments to VCRequest with null as the fifth argument; all other behaviour is
 * VCRequest's.
 */
package com.valrivel.common.http.request;

import android.content.Context;

import com.android.volley.Response;
import com.valrivel.common.http.VcomApi;

/**
 * 返回原始响应文本的请求
 */
public class TextReqest<T> extends VCRequest<T> {

    public TextReqest(Context ctx, VcomApi api, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(ctx, api, listener, errorListener, null);
    }
}
