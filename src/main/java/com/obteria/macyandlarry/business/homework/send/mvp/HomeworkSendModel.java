/*
 * Stores and sends a teacher's homework. The single draft lives in HwContentDao, sending goes
 * through HomeworkMessageApi with the caller's listeners, and saveSent keeps the sent homework
 * locally.
 */
package com.obteria.macyandlarry.business.homework.send.mvp;

import com.android.volley.Response;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.message.HomeworkMessageApi;

/**
 * 老师发送离线作业：草稿存取与发送
 */
public class HomeworkSendModel {

    public HWContent loadDraft() {
        return new HwContentDao().findDraft();
    }

    public boolean saveDraft(HWContent content) {
        return new HwContentDao().insertDraft(content);
    }

    public void send(HWContent content, Response.Listener<HWContent> listener, Response.ErrorListener errorListener) {
        HomeworkMessageApi.sendHomework(content, listener, errorListener);
    }

    /** 发送成功：保存服务器返回的作业并清除草稿 */
    public void saveSent(HWContent sent) {
        // Only saves the content given; the caller must first copy in the server's id, time and
        // receivers.
        new HwContentDao().saveContent(sent);
    }
}
