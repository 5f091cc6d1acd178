/*
 * Runs a Volley GsonRequest synchronously. The constructor passes the same RequestFuture as both
 * the success listener and the error listener, so either outcome completes it. getResult hands the
 * request to RequestManager and then waits on that future. Failures come out of the future wrapped
 * in ExecutionException; they are unwrapped and mapped back to VolleyError types, so callers deal
 * with one exception family.
 */
package com.obteria.macyandlarry.api.cloud;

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
import com.valrivel.common.http.request.GsonRequest;

import java.util.concurrent.ExecutionException;

public abstract class CloudRequest<T> extends GsonRequest<T> {

    /**
     * getResult reads the outcome from this field after submitting the request.
     */
    public RequestFuture<T> future;


    public CloudRequest(Context ctx, VcomApi request, RequestFuture<T> future) {
        this(ctx, request, future, null);
    }

    public CloudRequest(Context ctx, VcomApi request, RequestFuture<T> future, Parser<T> p) {
        super(ctx, request, future, future, p);
        this.future = future;
    }

    @Override
    protected boolean hasError(String data) {
        // Only a null body counts as an error in this check; any non-null string passes it.
        return data == null;
    }

    /**
     * Each branch returns the same object it received. In Volley, NoConnectionError is a
     * NetworkError subclass, so the branch above already takes it. Any other VolleyError is returned
     * as it is, and any other throwable is wrapped in a new VolleyError.
     */
    private VolleyError toVolleyError(Throwable throwable) {
        if (throwable instanceof TimeoutError) {
            return (TimeoutError) throwable;
        }
        else if (throwable instanceof AuthFailureError) {
            return (AuthFailureError) throwable;
        }
        else if (throwable instanceof ServerError) {
            return (ServerError) throwable;
        }
        else if (throwable instanceof NetworkError) {
            return (NetworkError) throwable;
        }
        else if (throwable instanceof NoConnectionError) {
            return (NoConnectionError) throwable;
        }
        else if (throwable instanceof DBError) {
            return (DBError) throwable;
        }
        else if (throwable instanceof DataParseError) {
            return (DataParseError) throwable;
        }
        else if (throwable instanceof VolleyError) {
            return (VolleyError) throwable;
        }
        return new VolleyError(throwable);
    }

    @Deprecated
    public static <T> CloudRequest<T> newRequest(Context context, VcomApi temp, Parser<T> parser) {
        // Creates its own future, so the caller needs nothing but the returned request and its
        // getResult.
        RequestFuture<T> future = RequestFuture.newFuture();
        return new CloudRequest<T>(context, temp, future, parser) {
        };
    }

    public T getResult() throws VolleyError {
        try {
            // A tag set on the request takes precedence over the constructor's context when the
            // request is handed to RequestManager.
            Object tag = getTag();
            Object context = tag == null ? this.ctx : tag;
            RequestManager.doRequest(this, context);
            // Waits with no time limit. An error delivered to the future arrives here as an
            // ExecutionException.
            return future.get();
        } catch (InterruptedException e) {
            throw new VolleyError("请求中断");
        } catch (AssertionError e) {
            //若等待时间超时
            throw new TimeoutError();
        } catch (ExecutionException e) {
            // The cause is the error that was delivered to the future, so callers see, for
            // example, a TimeoutError rather than the wrapper.
            throw toVolleyError(e.getCause());
        } catch (Exception e) {
            // Any other exception, such as a runtime failure inside doRequest, is printed and then
            // wrapped.
            e.printStackTrace();
            throw new VolleyError(e);
        }
    }

}
