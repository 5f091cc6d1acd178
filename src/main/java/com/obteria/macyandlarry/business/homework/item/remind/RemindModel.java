/*
 * Thin wrapper over HomeworkMessageApi for listing unread recipients in pages of 20 and for
 * sending reminders about a notice or a homework. It also keeps a local flag recording that a
 * homework was reminded. The network calls are asynchronous and answer through Volley listeners.
 */
package com.obteria.macyandlarry.business.homework.item.remind;

import com.android.volley.Response;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.UnReadInfo;
import com.obteria.macyandlarry.message.HomeworkMessageApi;

/**
 * 催交作业、提醒未读通知
 */
public class RemindModel {
    public static final int PAGE_SIZE = 20;

    public void loadUnreadInfo(String themeId, int start, Response.Listener<UnReadInfo> listener, Response.ErrorListener errorListener) {
        HomeworkMessageApi.loadUnreadInfo(themeId, start, PAGE_SIZE, listener, errorListener);
    }

    public void remindNotice(MessageTheme theme, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        HomeworkMessageApi.sendThemeReminder(theme, listener, errorListener);
    }

    public void remindHomework(HWContent content, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        HomeworkMessageApi.sendHomeworkReminder(content, listener, errorListener);
    }

    /** 记下已催交 */
    public void markReminded(HWContent content) {
        // Looks the homework up again by message_id so the stored row, not the caller's copy, is
        // updated; a homework not stored locally is skipped, and the caller's object never gets
        // is_cuijiao set here.
        HWContent stored = new HwContentDao().findByMessageId(content.message_id);
        if (stored != null) {
            stored.is_cuijiao = 1;
            new HwContentDao().updateContent(stored);
        }
    }
}
