/*
 * Volley request whose result is fetched by blocking. A RequestFuture serves as both the success
 * and the error listener, and getResult queues the request and waits on that future. Failures
 * reaching the future are unwrapped into their Volley or local error types before being rethrown.
 * Cancelling pushes an error into the future so the waiting caller is released.
 */
package com.valrivel.common.http.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;

import java.util.concurrent.ExecutionException;

/**
 * 发起同步网络访问的 Request ，使用基于 Volley 的 RequestFuture。
 */
public abstract class SynRequest<T> extends GsonRequest<T> {


    /**
     * Passed to the superclass as both listeners, so delivery completes it with either a result or
     * an error.
     */
    public RequestFuture<T> future;

    public SynRequest(Context context, VcomApi _api, RequestFuture<T> future) {
        this(context, _api, future, null);
    }

    public SynRequest(Context context, VcomApi _api, RequestFuture<T> future, Parser<T> _parser) {
        super(context, _api, future, future, _parser);
        this.future = future;
    }



    /** A cancelled request delivers nothing: the waiting getResult() is told, else it waits for ever. */
    @Override
    public void cancel() {
        super.cancel();
        future.onErrorResponse(new VolleyError("\u8bf7\u6c42\u5df2\u53d6\u6d88"));
    }

    /**
     * Returns the cause unchanged when it is one of the listed error types, and null otherwise so
     * getResult wraps it. A plain VolleyError, such as the one cancel() sends, therefore ends up
     * wrapped in a new VolleyError.
     */
    private VolleyError convertError(Throwable e) {
        if (e instanceof TimeoutError) {
            return (TimeoutError) e;
        }

        if (e instanceof  AuthFailureError){
            return (AuthFailureError) e;
        }

        if (e instanceof ServerError){
            return (ServerError)e;
        }

        if (e instanceof  NetworkError){
            return (NetworkError) e;
        }

        if (e instanceof NoConnectionError){
            return (NoConnectionError) e;
        }

        //内部
        if (e instanceof  DBError){
            return (DBError) e;
        }

        if (e instanceof DataParseError){
            return (DataParseError) e;
        }

        return null;
    }

    /**
     * 实例化 SynRequest
     *
     * @deprecated use the class extends {@link SynRequest#SynRequest(Context, VcomApi, RequestFuture, Parser)}
     */
    @Deprecated
    public static <T> SynRequest<T> instance(Context context, VcomApi api, Parser<T> _parser) {
        // Creates a fresh future for each instance. The empty anonymous body makes the abstract
        // class instantiable.
        RequestFuture<T> future = RequestFuture.newFuture();
        return new SynRequest<T>(context, api, future, _parser) {
        };
    }

    /**
     * 实际请求及结果返回
     * @throws VolleyError
     */
    public T getResult() throws VolleyError {
        try {
            Object tag=this.getTag();
            // Queues the request in RequestManager under its tag, or under ctx when no tag is set.
            // It then blocks with no time limit until delivery or cancel() completes the future.
            RequestManager.doRequest(this,tag==null?ctx:tag);
            return future.get();
        } catch (InterruptedException e) {
            throw new VolleyError("\u8bf7\u6c42\u4e2d\u65ad");
        } catch (AssertionError ae){
            // An AssertionError raised while waiting is reported as a timeout.
            throw new TimeoutError();
        } catch (ExecutionException e) {
            // The ExecutionException wraps whatever the error listener received. That cause is
            // rethrown as its own type where convertError recognises it.
            VolleyError error = convertError(e.getCause());
            if (error == null) {
                error = new VolleyError(e.getCause());
            }
            throw error;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VolleyError(e);
        }
    }

}
