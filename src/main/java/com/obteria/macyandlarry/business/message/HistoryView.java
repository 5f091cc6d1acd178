/*
 * Receives a paged history load: smLoading and smhideLoading bracket the request, then come
 * completion with a last-page flag, an error, or a data change.
 */
package com.obteria.macyandlarry.business.message;

import com.android.volley.VolleyError;

public interface HistoryView {

    void smLoading();

    void smhideLoading();

    /**
     * @param isLastPage true when no older page remains
     */
    void onLoadComplete(boolean isLastPage);

    void showError(VolleyError error);

    void onDataChanged();
}
