package com.obteria.macyandlarry.business.perform;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.TemplateContent;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PerformPresenter extends BaseBusiness {
    private final PerformModel model;
    private final PerformCallback callback;

    public PerformPresenter(PerformModel model, PerformCallback callback) {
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

    private void send(MessageTheme theme, final boolean positive) {
        callback.onSendStart();
        model.send(theme, new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                model.clearDraft();
                callback.onSendEnd();
                if (positive) {
                    callback.onPositiveSendSuccess();
                } else {
                    callback.onNegativeSendSuccess();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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

    private void loadTemplates(final boolean positive) {
        Observable.create(new Observable.OnSubscribe<List<TemplateContent>>() {
            @Override
            public void call(Subscriber<? super List<TemplateContent>> subscriber) {
                try {
                    subscriber.onNext(model.loadTemplates(positive ? PerformModel.POSITIVE_TEMPLATE_TYPE : PerformModel.NEGATIVE_TEMPLATE_TYPE));
                    subscriber.onCompleted();
                } catch (VolleyError e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<TemplateContent>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                callback.onSendError(getErrorMessage(e));
            }

            @Override
            public void onNext(List<TemplateContent> templates) {
                if (positive) {
                    callback.onPositiveTemplatesLoaded(templates);
                } else {
                    callback.onNegativeTemplatesLoaded(templates);
                }
            }
        });
    }
}
