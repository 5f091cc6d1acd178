/*
 * Sends an application API request through BaseRequest and turns the response text into T.
 * BaseRequest first asks hasError whether the body is a business error; otherwise parseNetData
 * converts it. It tries the supplied Parser first, then Gson on the type argument an anonymous
 * subclass fixes, and finally returns the raw text.
 */
package com.valrivel.common.http.request;

import android.content.Context;

import com.android.volley.Response;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * 应用接口请求：用 Parser 解析响应，无 Parser 时直接返回响应文本
 */
public class VCRequest<T> extends BaseRequest<T> {

    /**
     * May be null; parseNetData then falls back to reflection on the generic superclass of the
     * runtime class.
     */
    private final Parser<T> parser;

    public VCRequest(Context ctx, VcomApi api, Response.Listener<T> listener, Response.ErrorListener errorListener, Parser<T> parser) {
        super(ctx, api, listener, errorListener);
        this.parser = parser;
    }

    /**
     * 服务器以 {"error":{...}} 返回业务错误，整段响应文本作为错误信息交给 ErrorListener
     */
    @Override
    protected boolean hasError(String data) {
        try {
            // Only the presence of a top-level "error" key counts; its value is not inspected. A
            // body that is not a JSON object, such as an array or plain text, fails to parse and
            // is treated as no error.
            return new JSONObject(data).has("error");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 无 Parser 时：匿名子类声明了 String 以外的类型参数（new VCRequest&lt;X&gt;(...) {}）则用 Gson
     * 解析为该类型，否则返回响应文本
     */
    @SuppressWarnings("unchecked")
    @Override
    protected T parseNetData(String data) throws DataParseError {
        if (parser != null) {
            return parser.parse(data);
        }
        // For new VCRequest<Foo>(...) {} the superclass is VCRequest<Foo>, so Foo is read at
        // runtime. A plain VCRequest instance sees BaseRequest<T>, whose argument is the
        // TypeVariable T, and the check below skips it.
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            Type type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
            if (type != String.class && !(type instanceof TypeVariable)) {
                return GsonUtil.fromJson(data, type);
            }
        }
        // Reached with no Parser and T either String or left unresolved; the response text is
        // returned as is.
        return (T) data;
    }
}
