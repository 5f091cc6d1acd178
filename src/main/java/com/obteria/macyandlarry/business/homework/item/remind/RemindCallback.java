/*
 * Callbacks for sending reminders and paging unread recipients; a send reports start, then end,
 * followed by success or error.
 */
package com.obteria.macyandlarry.business.homework.item.remind;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.CommonType;

import java.util.List;

public interface RemindCallback {

    void onSendStart();

    void onSendError(VolleyError error);

    void onSendEnd();

    void onSendSuccess();

    /** 一页未读人员 */
    void onContactsLoaded(List<CommonType> contacts);
}
