/*
 * Wraps a class-circle load failure's cause as a VolleyError so it can reach Volley error
 * listeners.
 */
package com.obteria.macyandlarry.exception;

import com.android.volley.VolleyError;

/**
 * 班级圈加载异常，isUp 为 false 表示加载更多时出错
 */
public class BJQException extends VolleyError {
    public boolean isUp = true;

    public BJQException(Throwable cause) {
        super(cause);
    }
}
