/*
 * Volley request that parses the body as JSON into T. It uses either a supplied Parser or
 * GsonUtil, with the target type read by reflection from the concrete subclass. Any exception
 * during parsing is converted into a DataParseError, which BaseRequest turns into an error
 * response.
 */
package com.valrivel.common.http.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 基于 Gson 的 HTTP 请求。
 */
@SuppressWarnings("all")
public abstract class GsonRequest<T> extends BaseRequest<T> {

    protected Type mtype;

    public GsonRequest(Context context, VcomApi _api, Response.Listener<T> _listener, Response.ErrorListener errorListener) {
        this(context, _api, _listener, errorListener, null);
    }

    protected Parser<T> mparser;

    public GsonRequest(Context context, VcomApi _api, Response.Listener<T> _listener, Response.ErrorListener errorListener, Parser<T> _parser) {
        super(context, _api, _listener, errorListener);
        Class cls = GsonRequest.this.getClass();
        // Reads the type argument of the runtime class's direct superclass; for example, class
        // UserRequest extends GsonRequest<User> yields User. The cast requires that superclass to
        // be declared with a type argument.
        ParameterizedType tp = (ParameterizedType) cls.getGenericSuperclass();
        Type[] actualTypeArguments = tp.getActualTypeArguments();
        this.mtype = actualTypeArguments[0];
        setParser(_parser);
    }

    protected boolean hasError(String data) {
        // Only an empty body counts as an error here.
        return TextUtils.isEmpty(data);
    }

    public void setParser(Parser<T> _parser) {
        this.mparser = _parser;
    }


    protected T parseNetData(String result) throws DataParseError {
        try {
            // A parser set through the constructor or setParser takes precedence over the
            // reflective Gson type.
            if (mparser != null) {
                return mparser.parse(result);
            } else {
                return GsonUtil.fromJson(result, mtype);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new DataParseError("\u6570\u636e\u89e3\u6790\u5f02\u5e38");
        }
    }

}
