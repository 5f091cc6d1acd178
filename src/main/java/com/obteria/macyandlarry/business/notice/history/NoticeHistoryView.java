/*
 * Callbacks for the start, finish and failure of requests, for each loaded page, for comments sent
 * or deleted, and for a change to one notice or to the whole list.
 */
package com.obteria.macyandlarry.business.notice.history;

import com.android.volley.VolleyError;

/**
 * The notice board screen.
 */
public interface NoticeHistoryView {
    void onRequestStart();

    void onRequestFinish();

    void onRequestError(VolleyError error);

    /** @param end true when no further page is left */
    void onLoadComplete(boolean end);

    void onCommentSent();

    void onCommentDeleted();

    void onNoticeChanged();

    void onListChanged();
}
