/*
 * A VolleyError thrown by Parser.parse when response text cannot become a result.
 */
package com.valrivel.common.exception;

import com.android.volley.VolleyError;

/**
 * 数据解析异常
 */
public class DataParseError extends VolleyError {

    public DataParseError(String message) {
        super(message);
    }

    public DataParseError(Throwable cause) {
        super(cause);
    }
}
