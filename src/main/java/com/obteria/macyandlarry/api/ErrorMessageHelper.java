/*
 * Turns a Volley error into text for the user. A message the server placed in the error body wins.
 * Otherwise the error's type picks a string resource, tested in a fixed order, with unknow_error
 * when no type matches.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.exception.DataParseError;

import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * 把请求错误转换成给用户看的提示
 */
public class ErrorMessageHelper {

    /**
     * 服务器的业务错误 {"error":{"message":...}}（响应体或 DataParseError 的信息）优先显示其 message，
     * 其余按错误类型给出通用提示
     */
    public String getErrorMessage(Context context, VolleyError error) {
        String bizMessage = getBizMessage(error);
        if (!TextUtils.isEmpty(bizMessage)) {
            return bizMessage;
        }
        // Default for any error type not listed below, and for a null error, which has no body
        // message either.
        int resid = R.string.unknow_error;
        if (error instanceof TimeoutError) {
            resid = R.string.time_out;
        } else if (error instanceof AuthFailureError) {
            resid = R.string.auth_error;
        } else if (error instanceof ServerError) {
            resid = R.string.server_down;
        } else if (error instanceof NetworkError) {
            resid = R.string.no_internet;
        } else if (error instanceof ParseError || error instanceof DataParseError) {
            resid = R.string.parse_error;
        } else if (error instanceof DBError) {
            resid = R.string.db_error;
        }
        return context.getResources().getString(resid);
    }

    private static String getBizMessage(VolleyError error) {
        if (error == null) {
            return null;
        }
        // The exception's own message is the text parsed when no response body came back.
        String body = error.getMessage();
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            // A response body, when present, replaces the message and is decoded as UTF-8.
            body = new String(response.data, Charset.forName("UTF-8"));
        }
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            // {"error":{"message":"x"}} gives x and {"error":"y"} gives y. A body that is not JSON
            // gives null, so the type-based text is used instead.
            JSONObject json = new JSONObject(body);
            JSONObject errorJson = json.optJSONObject("error");
            if (errorJson != null) {
                return errorJson.optString("message");
            }
            // optString returns an empty string when there is no error key, which getErrorMessage
            // treats the same as no message.
            return json.optString("error");
        } catch (Exception e) {
            return null;
        }
    }
}
