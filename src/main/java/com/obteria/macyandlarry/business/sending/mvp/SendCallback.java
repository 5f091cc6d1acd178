/*
 * The callbacks for one leave request send: showSending first, then hideLoading, then either
 * onSendSuccess or showSendError.
 */
package com.obteria.macyandlarry.business.sending.mvp;

import com.android.volley.VolleyError;

/**
 * The leave request screen, told how a send goes.
 */
public interface SendCallback {
    void showSending();

    void hideLoading();

    void showSendError(VolleyError error);

    void onSendSuccess();
}
