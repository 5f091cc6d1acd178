/*
 * CloudFilePresenter calls these on the main thread; the flag of onLoadComplete is true when no
 * files are left to show.
 */
package com.obteria.macyandlarry.business.cloudfolder.local;

import com.android.volley.VolleyError;

/**
 * The screen of the phone's own teaching files.
 */
public interface CloudFileView {
    void showLoading();

    void hideLoading();

    void showError(VolleyError error);

    void onLoadComplete(boolean empty);

    void refreshView();
}
