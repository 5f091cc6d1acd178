/*
 * Connects the notice compose screen to SendModel and always uses message type 10 for drafts. A
 * send calls onSendStart. On either outcome it calls onSendEnd before onSendSuccess or
 * onSendError, so the screen can close its progress before it shows the result.
 */
package com.obteria.macyandlarry.business.notice.send;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;

/**
 * Sends notices (message type 10) and keeps their draft.
 */
public class SendPresenter {
    private static final int NOTICE_TYPE = 10;

    private final SendModel model;
    private final SendCallback callback;

    public SendPresenter(SendModel model, SendCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    public MessageTheme loadDraft() {
        return model.loadDraft(NOTICE_TYPE);
    }

    public boolean saveDraft(MessageTheme theme) {
        return model.saveDraft(theme);
    }

    public void send(final MessageTheme theme) {
        callback.onSendStart();
        model.send(theme, new Response.Listener<Message>() {
            @Override
            public void onResponse(Message sent) {
                // The draft is deleted only after the send succeeds. It is deleted under the sent
                // theme's own message_type, not under NOTICE_TYPE.
                model.deleteDraft(theme.message_type);
                callback.onSendEnd();
                callback.onSendSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onSendEnd();
                callback.onSendError(error);
            }
        });
    }
}
