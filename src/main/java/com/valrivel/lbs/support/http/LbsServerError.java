/*
 * Volley error for LBS replies with a non-zero error_code; ApiRequest builds it with the raw body
 * as its message.
 */
package com.valrivel.lbs.support.http;

import com.android.volley.VolleyError;

/**
 * A reply that carries error_code; the message is the reply body (ErrorBean JSON).
 */
public class LbsServerError extends VolleyError {
    public LbsServerError(String body) {
        super(body);
    }
}
