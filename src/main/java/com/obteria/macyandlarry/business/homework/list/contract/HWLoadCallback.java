/*
 * Loading-view and result callbacks for a paged homework list; onLoadFinished reports whether the
 * last page was reached.
 */
package com.obteria.macyandlarry.business.homework.list.contract;

import com.android.volley.VolleyError;

public interface HWLoadCallback {

    void showLoading();

    void hideLoading();

    /**
     * @param noMore 没有更多数据
     */
    void onLoadFinished(boolean noMore);

    void onLoadError(VolleyError error);

    void onRetry();
}
