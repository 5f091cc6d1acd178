package com.obteria.macyandlarry.business.homework.teacher.list;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HomeworkPresenter extends BaseBusiness {
    private final HomeworkModel model;
    private final HomeworkPresenterView view;

    public HomeworkPresenter(HomeworkModel model, HomeworkPresenterView view) {
        super(model, view);
        this.model = model;
        this.view = view;
    }

    public Subscription loadHomework(final boolean isRemote, final int type) {
        view.onRefresh();
        return Observable.create(new Observable.OnSubscribe<List<HWContent>>() {
            @Override
            public void call(Subscriber<? super List<HWContent>> subscriber) {
                try {
                    subscriber.onNext(model.loadLatest(isRemote, type));
                    subscriber.onCompleted();
                } catch (VolleyError e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<HWContent>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.onTitleUpdate();
                        view.onLoadError(getErrorMessage(e));
                    }

                    @Override
                    public void onNext(List<HWContent> list) {
                        view.onTitleUpdate();
                        view.onHomeworkListLoaded(list);
                    }
                });
    }

    /**
     * 更新作业的提交批阅状态，remote 为 false 时只重读本地
     */
    public Subscription updateHomework(final List<HWContent> list, final boolean remote) {
        final int type = list.isEmpty() ? 0 : list.get(0).getMessage_type();
        return Observable.create(new Observable.OnSubscribe<List<HWContent>>() {
            @Override
            public void call(Subscriber<? super List<HWContent>> subscriber) {
                try {
                    subscriber.onNext(model.syncStatus(type, list, remote));
                    subscriber.onCompleted();
                } catch (VolleyError e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<HWContent>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.onLoadError(getErrorMessage(e));
                    }

                    @Override
                    public void onNext(List<HWContent> fresh) {
                        HomeworkModel.replaceItems(list, fresh);
                        view.onDataChanged();
                    }
                });
    }
}
