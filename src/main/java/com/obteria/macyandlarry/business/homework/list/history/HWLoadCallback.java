/*
 * Receives the steps of a paged homework load: start, a title update, then either the error or
 * whether the last page has been reached.
 */
package com.obteria.macyandlarry.business.homework.list.history;

import com.android.volley.VolleyError;

public interface HWLoadCallback {

    void onLoadStart();

    void onLoadError(VolleyError error);

    void onTitleUpdate();

    /**
     * @param isEnd 没有更多数据
     */
    void onDataLoaded(boolean isEnd);
}
