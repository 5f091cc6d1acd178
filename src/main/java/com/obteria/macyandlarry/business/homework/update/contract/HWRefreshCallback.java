/*
 * Receives the results of refreshing selected homework items, including a request to reload the
 * whole list.
 */
package com.obteria.macyandlarry.business.homework.update.contract;

public interface HWRefreshCallback {

    void onDataChanged();

    /** 选中项已不存在，需重新加载整个列表 */
    void onSelectionCleared();

    void onReloadRequested();
}
