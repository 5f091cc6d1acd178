/*
 * Runs the teacher home screen's loads through BaseBusiness.runAsync and reports to
 * HomeworkPresenterView. loadHomework wraps HomeworkModel.loadLatest in a Callable. updateHomework
 * runs the model's status task and merges the result into the caller's list.
 */
package com.obteria.macyandlarry.business.homework.teacher.list;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.functions.Action1;

public class HomeworkPresenter extends BaseBusiness {
    private final HomeworkModel model;
    private final HomeworkPresenterView view;

    public HomeworkPresenter(HomeworkModel model, HomeworkPresenterView view) {
        super(model, view);
        this.model = model;
        this.view = view;
    }

    public Subscription loadHomework(final boolean isRemote, final int type) {
        // onRefresh is sent before the task starts; onTitleUpdate follows on both outcomes, always
        // before the list or the error.
        view.onRefresh();
        return runAsync(new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() throws Exception {
                return model.loadLatest(isRemote, type);
            }
        }, new Action1<List<HWContent>>() {
            @Override
            public void call(List<HWContent> list) {
                view.onTitleUpdate();
                view.onHomeworkListLoaded(list);
            }
        }, new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                view.onTitleUpdate();
                view.onLoadError(error);
            }
        });
    }

    /**
     * 更新作业的提交批阅状态，remote 为 false 时只重读本地
     */
    public Subscription updateHomework(final List<HWContent> list, boolean remote) {
        // Unlike loadHomework, there is no onRefresh or onTitleUpdate here; a failure only reaches
        // onLoadError.
        return runAsync(model.statusTask(list, remote), new Action1<List<HWContent>>() {
            @Override
            public void call(List<HWContent> fresh) {
                // Merged into the list the caller passed in, then the view is told that the data
                // changed.
                HomeworkModel.replaceItems(list, fresh);
                view.onDataChanged();
            }
        }, new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                view.onLoadError(error);
            }
        });
    }
}
