/*
 * Two per-message helpers: one formats a message's unread count from the DAO for display, and one
 * tells the server a message was read and reduces the answer to the string 1 or 0.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.BaseEntity;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.message.MessageApi;

/**
 * 消息列表项的未读数，以及向服务器报告消息已读
 */
public class MessageSender {

    /** 未读数文字，没有未读时为空串，超过 99 显示 99+ */
    public String getUnreadNum(Context context, MessageDao dao, Message message) {
        long count = dao.countUnreadByMessage(context, message);
        if (count <= 0) {
            return "";
        }
        // For example, 5 gives 5 and 150 gives 99+.
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * 报告 message 已读，成功时返回 "1"，否则 "0"
     */
    public String send(Context context, MessageDao dao, Message message) throws VolleyError {
        // A null result and an unsuccessful one both give 0, while a VolleyError propagates to the
        // caller.
        BaseEntity result = MessageApi.getMessageRead(message.message_id);
        return result != null && result.isSuccess() ? "1" : "0";
    }
}
