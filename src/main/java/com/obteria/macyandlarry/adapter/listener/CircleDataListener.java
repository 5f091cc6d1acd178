/*
 * Callbacks from a list addressed by group and child positions: item taps, attachment taps and
 * long presses on comments.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.view.View;

/**
 * 作业圈列表的点击事件
 */
public interface CircleDataListener {

    /**
     * @param action 被点击的控件
     * @param item   列表项
     * @param x      组位置
     * @param y      子位置，-1 表示组
     */
    void onItemClicked(View action, View item, int x, int y, Object obj);

    void onAttachClicked(View itemView, View v, Integer x, Object obj);

    boolean onCommentLongClick(View v, int x, int y);
}
