/*
 * The callbacks for one notice send: onSendStart first, then onSendEnd, then either onSendSuccess
 * or onSendError.
 */
package com.obteria.macyandlarry.business.notice.send;

import com.android.volley.VolleyError;

/**
 * The notice compose screen, told how a send goes.
 */
public interface SendCallback {
    void onSendStart();

    void onSendError(VolleyError error);

    void onSendEnd();

    void onSendSuccess();
}
