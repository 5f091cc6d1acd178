package com.obteria.macyandlarry.business.homework.send.mvp;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.HWContent;

public class SendPresenter {
    private final HomeworkSendModel model;
    private final SendCallback callback;

    public SendPresenter(HomeworkSendModel model, SendCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    public HWContent loadDraft() {
        return model.loadDraft();
    }

    public boolean saveDraft(HWContent content) {
        return model.saveDraft(content);
    }

    public void send(final HWContent content) {
        callback.onSendStart();
        model.send(content, new Response.Listener<HWContent>() {
            @Override
            public void onResponse(HWContent sent) {
                // 服务器未返回时保存发送的内容
                model.saveSent(sent != null && sent.message_id != null ? sent : content);
                callback.onSendFinish();
                callback.onSendSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onSendFinish();
                callback.onSendError(error);
            }
        });
    }
}
