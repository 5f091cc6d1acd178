/*
 * Receives the steps of a parent's send or modify: start, then finish followed by either an error
 * or one of the two success calls.
 */
package com.obteria.macyandlarry.business.homework.mvp.send;

import com.android.volley.VolleyError;

public interface SendView {

    void onSendStart();

    void onSendError(VolleyError error);

    void onSendFinish();

    void onSendSuccess();

    void onModifySuccess();
}
