/*
 * Callbacks from the notice list for read state, attachment taps, comment taps, deleting a notice
 * and replying. Notice-level callbacks get the MessageTheme itself, while comment taps get only a
 * view and two positions, so the comment has to be looked up from the listener's own data.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.view.View;

import com.obteria.macyandlarry.entity.MessageTheme;

/**
 * Actions on a notice (a group of the notice list) and its comments (its children).
 */
public interface NoticeItemListener {
    void onReadStateClick(MessageTheme notice);

    /**
     * @param view     the notice row
     * @param parent   the tapped attachment view
     * @param position the attachment's index
     * @param tag      the attachment
     */
    void onAttachmentClick(View view, View parent, Integer position, Object tag);

    /** @return true when the tap was consumed */
    boolean onCommentClick(View view, int parent, int position);

    void onDeleteNotice(MessageTheme theme);

    void onReplyClick(View view, int position, MessageTheme theme);
}
