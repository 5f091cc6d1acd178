/*
 * ClassModifyController calls showLoading before each request, then hideLoading and one of three
 * methods: onSuccess, showError when the server refuses, or onError when the request fails.
 */
package com.obteria.macyandlarry.business.classmodify;

import com.android.volley.VolleyError;

/**
 * The screen that changes a class: progress while the request runs, then its outcome.
 */
public interface ClassModifyCallback {
    void showLoading();

    void hideLoading();

    void onError(VolleyError error);

    void onSuccess(Object data);

    void showError(String message);
}
