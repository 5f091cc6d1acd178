package com.obteria.macyandlarry.business.homework.list.contract;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.business.homework.list.history.HWListParams;
import com.obteria.macyandlarry.business.homework.update.contract.HWRefreshCallback;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 家长端作业页的列表：刷新、翻页与单项刷新。回调实现 HWRefreshCallback 时单项刷新会通知它
 */
public class HWListPresenter extends BaseBusiness {
    private final HWListParams params;
    private final HWLoadCallback callback;

    public HWListPresenter(HWListParams params, HWLoadCallback callback) {
        super(params, callback);
        this.params = params;
        this.callback = callback;
    }

    /** 从第一页重新加载（列表已由调用方清空） */
    public Subscription refresh(boolean isFirst, CircleListWapper<HWContent> wrapper, int type) {
        return load(isFirst, wrapper, type);
    }

    public Subscription loadMore(boolean isFirst, CircleListWapper<HWContent> wrapper, int type) {
        return load(isFirst, wrapper, type);
    }

    private Subscription load(final boolean showLoading, final CircleListWapper<HWContent> wrapper, final int type) {
        if (showLoading) {
            callback.showLoading();
        }
        final int offset = wrapper.items.size();
        return Observable.create(new Observable.OnSubscribe<List<HWContent>>() {
            @Override
            public void call(Subscriber<? super List<HWContent>> subscriber) {
                try {
                    subscriber.onNext(params.loadPage(type, offset, true));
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
                        callback.hideLoading();
                        callback.onLoadError(getErrorMessage(e));
                    }

                    @Override
                    public void onNext(List<HWContent> page) {
                        callback.hideLoading();
                        wrapper.isEnd = page.size() < HWListParams.PAGE_SIZE;
                        wrapper.addOldData(page);
                        callback.onLoadFinished(wrapper.isEnd);
                    }
                });
    }

    /** 网上作业（18）：刷新选中项状态 */
    public Subscription reloadHomeworkItems(CircleListWapper<HWContent> wrapper, List<HWContent> items) {
        return reloadItems(wrapper, items, true);
    }

    /**
     * 刷新选中项；本地已没有该项时通知重新加载整个列表
     */
    public Subscription reloadItems(final CircleListWapper<HWContent> wrapper, final List<HWContent> items, final boolean remote) {
        final int type = items.isEmpty() ? 0 : items.get(0).getMessage_type();
        return Observable.create(new Observable.OnSubscribe<List<HWContent>>() {
            @Override
            public void call(Subscriber<? super List<HWContent>> subscriber) {
                try {
                    subscriber.onNext(params.syncStatus(type, items, remote));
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
                        callback.onLoadError(getErrorMessage(e));
                    }

                    @Override
                    public void onNext(List<HWContent> fresh) {
                        if (!(callback instanceof HWRefreshCallback)) {
                            return;
                        }
                        HWRefreshCallback refresh = (HWRefreshCallback) callback;
                        if (HWListParams.replaceItems(wrapper.items, fresh)) {
                            refresh.onDataChanged();
                        } else {
                            refresh.onSelectionCleared();
                        }
                    }
                });
    }

    /** 页面可见：该类作业标为已读 */
    public void onPageVisible(int type) {
        new HwContentDao().markTypeRead(type);
    }
}
