/*
 * Base Volley request driven entirely by a VcomApi object, which supplies the method, URL,
 * timeout, headers and parameters. A response body is decoded with the response charset and
 * checked by the subclass's hasError. It is then turned into T by parseNetData and, if a
 * LocalProcessor is set, saved before success is delivered to the listener. An empty, flagged,
 * null or failing result becomes a DataParseError, and a storage failure becomes a DBError.
 * Network errors are logged, and a connection failure is relabelled as a server error while the
 * device still reports connectivity.
 */
package com.valrivel.common.http.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrivel.common.BaseApp;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.utils.NetHelper;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 数据请求抽象
 */
public abstract class BaseRequest<T> extends Request<T> {

    /**
     * Optional; when it is unset, successful results are delivered without being stored.
     */
    private LocalProcessor<T> mlocalProccessor;
    private static String ENCODING = "UTF-8";
    protected Context ctx;
    private Response.Listener<T> mlistener;
    protected VcomApi api;


    public BaseRequest(Context ctx, VcomApi api, Response.Listener<T> mlistener, Response.ErrorListener listener) {
        super(api.method.getValue(), api.url, listener);
        this.api = api;
        // Uses the api's timeout with zero retries and a backoff multiplier of 1, so each request
        // is attempted once.
        setRetryPolicy(new DefaultRetryPolicy(api.time_out, 0, 1.0F));
        //不使用内部缓存，使用外部的框架缓存
        setShouldCache(false);
        this.mlistener = mlistener;
        this.ctx=ctx;
    }


    /**
     * Builds a UTF-8 form-encoded query in the map's iteration order, e.g. /list with {page=2, q=x
     * y} gives /list?page=2&q=x+y. Values go through String.valueOf, so a null becomes the text
     * null. An empty map leaves a trailing ?. If encoding throws, the bare url is returned.
     */
    public static String getParamString(String url, Map<String, Object> params) {
        try {
            // 设置请求的编码格式
            List<NameValuePair> pairs = new LinkedList<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
            return url + "?" + URLEncodedUtils.format(pairs, ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }


    /**
     * 验证数据完整性
     *
     * @return true:数据有误  false:数据可用
     */
    protected abstract boolean hasError(String data);

    /**
     * 解析网络数据
     *
     * @param data
     * @return 返回T
     * @throws DataParseError
     */
    protected abstract T parseNetData(String data) throws DataParseError;


    /**
     * Called from parseNetworkResponse before success is returned, so a DBError from the processor
     * turns the whole response into an error.
     */
    private void save2Db(Context context, T result) throws DBError {
        if (mlocalProccessor != null) {
            mlocalProccessor.save2Local(context, result);
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mlistener != null) {
            mlistener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return this.api.getRequestHeader();
    }

    @Override
    protected Map<String, String> getParams() {
        // Every value is stringified, so null values are sent as the text null.
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : this.api.getParams().entrySet()) {
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return params;
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        // Only GET requests put their parameters in the URL; other methods leave the URL
        // unchanged.
        if (api != null && VcomApi.HttpMethod.GET.equals(api.method) && api.getParams() != null) {
            url = getParamString(url, api.getParams());
        }
        return url;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String result = "";
        try {
            // The charset comes from the response headers through HttpHeaderParser.
            result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            LogUtil.d("\u8bf7\u6c42\u7ed3\u679c:" + result);
            if (TextUtils.isEmpty(result)) {
                return Response.error(new DataParseError("response \u6570\u636e\u4e3a\u7a7a"));
            }
            if (hasError(result)){
                return Response.error(new DataParseError(result));
            }
            // A null parse counts as a failure. A non-null result is saved locally before success
            // is returned, so listeners only see results that passed storage.
            T netResult = parseNetData(result);
            if (netResult != null) {
                save2Db(ctx, netResult);
            } else {
                return Response.error(new DataParseError(result));
            }
            return Response.success(netResult, HttpHeaderParser.parseCacheHeaders(response));
        } catch (DataParseError ex) {
            return Response.error(ex);
        } catch (DBError dbe) {
            return Response.error(dbe);
        } catch (Exception ex) {
            // Any other exception, including a runtime one from a subclass parser, is reported as
            // a DataParseError carrying the raw body.
            return Response.error(new DataParseError(result));
        }
    }


    public void setLocalProccessor(LocalProcessor<T> proccessor) {
        this.mlocalProccessor = proccessor;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError
                || volleyError instanceof NetworkError) {
            // If the device has a usable network, a no-connection or network error is reported as
            // a ServerError instead. This separates an unreachable server from a missing
            // connection.
            boolean flag = NetHelper.isNetworkAvailable(BaseApp.getContext());
            if (flag) {
                volleyError = new ServerError();
            }
        }
        NetworkResponse network = volleyError.networkResponse;
        if (network != null) {
            LogUtil.e("\u8bbf\u95ee\u51fa\u9519\uff1a[code:" + network.statusCode + "]");
        }
        LogUtil.e("\u8bbf\u95ee\u51fa\u9519\uff1a[msg:" + volleyError.getMessage() + "]");
        return volleyError;
    }
}
