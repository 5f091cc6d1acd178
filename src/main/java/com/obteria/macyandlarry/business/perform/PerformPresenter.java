/*
 * Hands PerformModel's direct-return calls to BaseBusiness.runAsync and passes their results or
 * VolleyErrors on to PerformCallback. Positive and negative sends share one private method, and so
 * do the two template loads. In each case a boolean picks the template type or the success
 * callback.
 */
package com.obteria.macyandlarry.business.perform;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.TemplateContent;

import java.util.List;
import java.util.concurrent.Callable;

import rx.functions.Action1;

public class PerformPresenter extends BaseBusiness {
    private final PerformModel model;
    private final PerformCallback callback;

    public PerformPresenter(PerformModel model, PerformCallback callback) {
        // The model and callback also go to the superclass. This class keeps its own typed
        // references to call their specific methods.
        super(model, callback);
        this.model = model;
        this.callback = callback;
    }

    public MessageTheme loadDraft() {
        return model.loadDraft();
    }

    public boolean saveDraft(MessageTheme theme) {
        return model.saveDraft(theme);
    }

    public void sendPositive(MessageTheme theme) {
        send(theme, true);
    }

    public void sendNegative(MessageTheme theme) {
        send(theme, false);
    }

    /**
     * onSendStart is called at once. Then the success action clears the draft and calls onSendEnd
     * before the positive or negative success callback. The error action calls onSendEnd and then
     * onSendError.
     */
    private void send(final MessageTheme theme, final boolean positive) {
        callback.onSendStart();
        runAsync(new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                return model.send(theme, positive);
            }
        }, new Action1<Message>() {
            @Override
            public void call(Message message) {
                // The draft is cleared only after model.send has returned a message, so a failed
                // send leaves it stored.
                model.clearDraft();
                callback.onSendEnd();
                if (positive) {
                    callback.onPositiveSendSuccess();
                } else {
                    callback.onNegativeSendSuccess();
                }
            }
        }, new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                callback.onSendEnd();
                callback.onSendError(error);
            }
        });
    }

    public void loadPositiveTemplates() {
        loadTemplates(true);
    }

    public void loadNegativeTemplates() {
        loadTemplates(false);
    }

    /**
     * Unlike send, a template load calls no start or end callback.
     */
    private void loadTemplates(final boolean positive) {
        runAsync(new Callable<List<TemplateContent>>() {
            @Override
            public List<TemplateContent> call() throws Exception {
                // true loads template type 41 and false loads type 42.
                return model.loadTemplates(positive ? PerformModel.POSITIVE_TEMPLATE_TYPE : PerformModel.NEGATIVE_TEMPLATE_TYPE);
            }
        }, new Action1<List<TemplateContent>>() {
            @Override
            public void call(List<TemplateContent> templates) {
                if (positive) {
                    callback.onPositiveTemplatesLoaded(templates);
                } else {
                    callback.onNegativeTemplatesLoaded(templates);
                }
            }
        }, new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                // A failed template load reuses onSendError, so by callback alone it looks like a
                // failed send.
                callback.onSendError(error);
            }
        });
    }
}
