/*
 * A VolleyError for failures while saving results locally, as LocalProcessor.save2Local declares.
 */
package com.valrivel.common.exception;

import com.android.volley.VolleyError;

/**
 * 本地数据库操作异常
 */
public class DBError extends VolleyError {

    public DBError(String message) {
        super(message);
    }

    public DBError(Throwable cause) {
        super(cause);
    }
}
