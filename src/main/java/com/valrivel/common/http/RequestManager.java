/*
 * Lazily builds one Volley queue on BaseApp's context and adds requests to it, optionally tagging
 * them for cancellation as a group. The queue is rebuilt when that context changes, stopping the
 * old one first.
 */
package com.valrivel.common.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valrivel.common.BaseApp;

/**
 * 全局唯一的 Volley 请求队列
 */
public class RequestManager {

    private static RequestQueue requestQueue;
    private static Context queueContext;

    /** 应用重建（如测试之间）时换用新应用的队列 */
    private static synchronized RequestQueue getRequestQueue() {
        // Compared by identity: a different context object stops the old queue's threads before a
        // new queue is made.
        if (requestQueue == null || queueContext != BaseApp.getContext()) {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            queueContext = BaseApp.getContext();
            requestQueue = Volley.newRequestQueue(queueContext);
        }
        return requestQueue;
    }

    public static <T> Request<T> doRequest(Request<T> request) {
        return doRequest(request, null);
    }

    /**
     * @param tag 用于 {@link #cancelAll(Object)} 取消，null 时保留请求原有的 tag
     */
    public static <T> Request<T> doRequest(Request<T> request, Object tag) {
        if (tag != null) {
            request.setTag(tag);
        }
        return getRequestQueue().add(request);
    }

    public static void cancelAll(Object tag) {
        // Volley rejects a null tag, so null is skipped rather than passed on.
        if (tag != null) {
            getRequestQueue().cancelAll(tag);
        }
    }
}
