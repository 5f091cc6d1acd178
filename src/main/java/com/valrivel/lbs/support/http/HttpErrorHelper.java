/*
 * Maps a Volley failure to a user-facing message string. getErrorMessage picks a string resource
 * by error class, except for two cases that read text from the error itself: a ParseError whose
 * response body is JSON with an "error" key uses that object's "message", and an LbsServerError
 * has its message parsed into ErrorBean and mapped by error code. The parsing helpers catch their
 * own exceptions and fall back to an empty string.
 */
package com.valrivel.lbs.support.http;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valrivel.common.exception.DBError;
import com.valrivel.lbs.datafactory.bean.ErrorBean;

import org.json.JSONObject;

/**
 * HTTP请求错误辅助类
 *
 */
public class HttpErrorHelper {
    public static String getErrorMessage(Context context, VolleyError error) {
        int resid = R.string.unknow_error;

        // Checks run top to bottom and the first matching class wins; an unmatched error keeps the
        // unknown-error resource.
        if (error instanceof TimeoutError) {
            resid = R.string.time_out;
        } else if (error instanceof AuthFailureError) {
            resid = R.string.auth_error;
        } else if (error instanceof ServerError) {
            resid = R.string.server_down;
        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
            // NoConnectionError继承自NetworkError
            resid = R.string.no_internet;
            return context.getResources().getString(resid);
        } else if (error instanceof ParseError) {
            // Server text is preferred only when the body has an "error" key; otherwise the
            // generic parse-error resource is used.
            if (hasErrorBody(error.networkResponse)) {
                return getBizErrorMessage(error.networkResponse);
            }
            resid = R.string.parse_error;
        } else if (error instanceof DBError) {
            resid = R.string.db_error;
        } else if (error instanceof LbsServerError) {
            return getLbsServerErrorMessage(context, error.getMessage());
        }

        return context.getResources().getString(resid);
    }

    private static String getLbsServerErrorMessage(Context context, String message) {
        String errorMessage = "";
        ErrorBean errorBean = null;
        Gson gson = new Gson();
        try {
            // A JSON syntax error leaves errorBean null, as does a null message, and the method
            // then returns "".
            errorBean = gson.fromJson(message, ErrorBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (errorBean != null) {
            switch (errorBean.getError_code()) {
                case 20001:
                    errorMessage = context.getResources().getString(R.string.location_info_null);
                    break;
                case 20002:
                    errorMessage = context.getResources().getString(R.string.monitor_info_null);
                    break;
                default:
                    // Other codes show the server text with the code appended, e.g. message "x"
                    // and code 7 give "x:7".
                    errorMessage = errorBean.getError_msg() + ":" + errorBean.getError_code();
                    break;
            }
        }

        return errorMessage;
    }

    /**
     * 得到错误信息
     */
    protected static String getBizErrorMessage(NetworkResponse networkResponse) {
        String bizErrorMsg = "";
        try {
            // Bytes are decoded with the charset named in the response headers, with Volley's
            // ISO-8859-1 default when none is given.
            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            JSONObject json = new JSONObject(jsonString);
            // If "error" is missing or is not an object, errorJson is null, the next line throws,
            // and the catch leaves "" as the result.
            JSONObject errorJson = json.optJSONObject("error");
            Log.d("debug", "code: " + errorJson.optInt("code"));
            bizErrorMsg = errorJson.optString("message");
        } catch (Exception ex) {
            ex.printStackTrace();
            VolleyLog.e("解析业务信息错误");
        }

        return bizErrorMsg;
    }

    private static boolean hasErrorBody(NetworkResponse networkResponse) {
        // No response means no body to inspect.
        if (networkResponse == null) {
            return false;
        }
        boolean bizError = false;
        try {
            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            JSONObject json = new JSONObject(jsonString);
            // True whenever the top-level object has an "error" key, whatever type its value has;
            // a body that is not a JSON object gives false.
            bizError = json.has("error");
        } catch (Exception ex) {
            bizError = false;
        }

        return bizError;
    }

}
