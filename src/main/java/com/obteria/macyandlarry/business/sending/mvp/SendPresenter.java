/*
 * Connects the leave request screen to SendModel. The preset receiver and draft calls pass
 * straight through. send wraps the model's listeners, so the screen sees showSending, then
 * hideLoading, then onSendSuccess or showSendError.
 */
package com.obteria.macyandlarry.business.sending.mvp;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.MessageTheme;

/**
 * Sends leave requests and keeps their draft.
 */
public class SendPresenter {
    private final SendModel model;
    private final SendCallback callback;

    public SendPresenter(SendModel model, SendCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    public Friend getPresetFriend() {
        return model.getPresetFriend();
    }

    public MessageTheme loadDraft() {
        return model.loadDraft();
    }

    public boolean saveDraft(MessageTheme theme) {
        return model.saveDraft(theme);
    }

    /** @param schoolId the sender's school, sent along with the request */
    public void send(String schoolId, MessageTheme theme) {
        callback.showSending();
        model.send(schoolId, theme, new Response.Listener<MessageTheme>() {
            @Override
            public void onResponse(MessageTheme sent) {
                // hideLoading comes first on both paths, so the progress display closes before the
                // outcome is shown.
                callback.hideLoading();
                callback.onSendSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.hideLoading();
                callback.showSendError(error);
            }
        });
    }
}
