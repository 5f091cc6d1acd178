/*
 * Sends a teacher's homework. Attachments are uploaded first with HWCache.uploadAll, then the
 * content goes to the model. On reply, the fields the server assigned are copied into the local
 * content before it is saved. One error listener, built for each send, covers both upload and send
 * failures.
 */
package com.obteria.macyandlarry.business.homework.send.mvp;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.HWCache;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.ArrayList;
import java.util.List;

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

    /** 附件先上传（进度以 MessageSender 事件发出），再发送作业 */
    public void send(final HWContent content) {
        callback.onSendStart();
        // Used for both the upload and the request, so either failure gives onSendFinish and then
        // onSendError.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onSendFinish();
                callback.onSendError(error);
            }
        };
        // getAttach_list 同时缓存附件列表，作业内容（getContent）从中取附件地址
        final List<AttachDescription> attachs = content.getAttach_list();
        HWCache.uploadAll(attachs == null ? new ArrayList<AttachDescription>() : attachs, new Runnable() {
            @Override
            public void run() {
                content.setAttach_list(attachs);
                model.send(content, new Response.Listener<HWContent>() {
                    @Override
                    public void onResponse(HWContent sent) {
                        // 服务器给出作业的 id、时间和接收的学生
                        if (sent != null && sent.message_id != null) {
                            content.message_id = sent.message_id;
                            content.create_at = sent.create_at;
                            content.receivers = sent.receivers;
                        }
                        // Saved only after the server has replied, so a failed send stores nothing
                        // here.
                        model.saveSent(content);
                        callback.onSendFinish();
                        callback.onSendSuccess();
                    }
                }, errorListener);
            }
        }, errorListener);
    }
}
