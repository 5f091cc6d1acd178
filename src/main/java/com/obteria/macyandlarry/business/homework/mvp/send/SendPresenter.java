/*
 * Drives a parent's send and modify. The view is told of the start, local attachments are uploaded
 * through HWCache.uploadAll, and only after that does the model submit or edit the theme. Any
 * failure, in the upload or the request, reaches the single errorListener, which ends progress and
 * reports the error. Loading and saving drafts pass straight to the model.
 */
package com.obteria.macyandlarry.business.homework.mvp.send;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.HWCache;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.MessageTheme;

import java.util.ArrayList;
import java.util.List;

public class SendPresenter {
    private final SendModel model;
    private final SendView view;

    /**
     * Also handed to HWCache.uploadAll, so a failed upload ends the send just like a failed
     * request, always with onSendFinish before onSendError.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            view.onSendFinish();
            view.onSendError(error);
        }
    };

    public SendPresenter(SendModel model, SendView view) {
        this.model = model;
        this.view = view;
    }

    public MessageTheme loadDraft(String messageId) {
        return model.loadDraft(messageId);
    }

    public boolean saveDraft(MessageTheme theme) {
        return model.saveDraft(theme);
    }

    /** 上传本地附件后提交作业 */
    public void send(final MessageTheme theme) {
        view.onSendStart();
        uploadAttachments(theme, new Runnable() {
            @Override
            public void run() {
                model.submit(theme, new Response.Listener<MessageTheme>() {
                    @Override
                    public void onResponse(MessageTheme response) {
                        // Keeps the same order as the error path: finish first, then the outcome.
                        view.onSendFinish();
                        view.onSendSuccess();
                    }
                }, errorListener);
            }
        });
    }

    /** 上传本地附件后修改已提交的作业 */
    public void modify(final MessageTheme theme) {
        view.onSendStart();
        uploadAttachments(theme, new Runnable() {
            @Override
            public void run() {
                model.modify(theme, new Response.Listener<MessageTheme>() {
                    @Override
                    public void onResponse(MessageTheme response) {
                        // The local copy is updated only after the server accepted the edit; the
                        // response is ignored and the theme is stored as it was sent.
                        model.saveModified(theme);
                        view.onSendFinish();
                        view.onModifySuccess();
                    }
                }, errorListener);
            }
        });
    }

    private void uploadAttachments(final MessageTheme theme, final Runnable done) {
        List<AttachDescription> attachs = theme.getAttach_list();
        // A missing list is replaced by an empty one, so uploadAll always gets a list and the
        // theme is left with a non-null attachment list.
        final List<AttachDescription> list = attachs == null ? new ArrayList<AttachDescription>() : attachs;
        HWCache.uploadAll(list, new Runnable() {
            @Override
            public void run() {
                // The uploaded list is set back on the theme before the done step runs, so the
                // request is built from it.
                theme.setAttach_list(list);
                done.run();
            }
        }, errorListener);
    }
}
