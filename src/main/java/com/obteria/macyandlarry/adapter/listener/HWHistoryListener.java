/*
 * Callbacks from homework list rows for attachment taps, taps, long presses and viewing
 * submissions. All but the attachment callback are handed the row's HWContent; that one gets two
 * views, a position and an object.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.view.View;

import com.obteria.macyandlarry.entity.HWContent;

/**
 * 作业列表项的点击事件；各页面只重写用到的方法
 */
public abstract class HWHistoryListener {

    public void onAttachClicked(View contentView, View attachView, Integer position, Object obj) {
    }

    /** 点击列表项：批改、查看或提交作业 */
    public void onItemClick(HWContent content) {
    }

    public void onItemLongClick(HWContent content) {
    }

    /** 查看提交情况（老师一键催交） */
    public void viewHomework(HWContent content) {
    }
}
