/*
 * Describes one API call for the request classes: HTTP method (POST by default), URL, timeout in
 * milliseconds, ordered parameters and headers. Callers fill params and headers through the live
 * maps the getters return.
 */
package com.valrivel.common.http;

import com.android.volley.Request;
import com.obteria.macyandlarry.util.Init;
import com.valrivel.common.http.config.RequestConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次接口访问的描述：方法、地址、超时、参数和请求头
 */
public class VcomApi {

    public enum HttpMethod {
        /**
         * Each value is Volley's Request.Method code, so getValue() can go straight to Volley.
         */
        GET(Request.Method.GET), POST(Request.Method.POST);

        private final int value;

        HttpMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public HttpMethod method = HttpMethod.POST;
    public String url;
    public int time_out = RequestConfig.DEFAULT_TIME_OUT;
    /**
     * Insertion-ordered, so parameters keep the order addParams was called in; putting a key again
     * replaces its value but keeps its first position.
     */
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();
    private final Map<String, String> headers = new HashMap<String, String>();

    /**
     * @param url 完整地址，或以 "/" 开头的 api 服务（Init.SERVICEIP）上的路径
     */
    public VcomApi(String url) {
        // Example: "/a/b" becomes Init.SERVICEIP + "/a/b"; anything else, null included, is kept
        // as given.
        this.url = url != null && url.startsWith("/") ? Init.SERVICEIP + url : url;
    }

    public VcomApi(HttpMethod method, String url) {
        this(url);
        this.method = method;
    }

    public VcomApi(HttpMethod method, String url, int timeOut) {
        this(method, url);
        this.time_out = timeOut;
    }

    public void addParams(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, String> getRequestHeader() {
        return headers;
    }
}
