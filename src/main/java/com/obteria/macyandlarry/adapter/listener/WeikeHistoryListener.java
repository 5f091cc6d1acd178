/*
 * Two tap callbacks on a homework history row, onWeikeClick and onXunlianClick, each given the
 * row's HWContent.
 */
package com.obteria.macyandlarry.adapter.listener;

import com.obteria.macyandlarry.entity.HWContent;

public interface WeikeHistoryListener {

    void onWeikeClick(HWContent item);

    void onXunlianClick(HWContent item);
}
