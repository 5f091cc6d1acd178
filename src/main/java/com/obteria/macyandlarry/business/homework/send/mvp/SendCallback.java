/*
 * Receives a teacher send's steps: start, then finish followed by either an error or success.
 */
package com.obteria.macyandlarry.business.homework.send.mvp;

import com.android.volley.VolleyError;

public interface SendCallback {

    void onSendStart();

    void onSendError(VolleyError error);

    void onSendFinish();

    void onSendSuccess();
}
