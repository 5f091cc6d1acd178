/*
 * Drives the parent homework list. Each load runs an HWListParams Callable through
 * BaseBusiness.runAsync and appends the resulting page to a CircleListWapper, with the offset
 * taken from the items already shown. Item refresh reloads the chosen items' status and writes it
 * into the shown objects, notifying the callback only when it also implements HWRefreshCallback.
 * Both paths share one error handler that hides the loading view before reporting.
 */
package com.obteria.macyandlarry.business.homework.list.contract;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.business.homework.list.history.HWListParams;
import com.obteria.macyandlarry.business.homework.update.contract.HWRefreshCallback;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 家长端作业页的列表：刷新、翻页与单项刷新。回调实现 HWRefreshCallback 时单项刷新会通知它
 */
public class HWListPresenter extends BaseBusiness {
    private final HWListParams params;
    private final HWLoadCallback callback;

    private final Action1<VolleyError> onError = new Action1<VolleyError>() {
        @Override
        public void call(VolleyError error) {
            callback.hideLoading();
            callback.onLoadError(error);
        }
    };

    public HWListPresenter(HWListParams params, HWLoadCallback callback) {
        super(params, callback);
        this.params = params;
        this.callback = callback;
    }

    /** 从第一页重新加载（列表已由调用方清空） */
    public Subscription refresh(boolean isFirst, CircleListWapper<HWContent> wrapper, int type) {
        // refresh and loadMore behave the same: the flag only decides whether the loading view is
        // shown, and the offset is the wrapper's current size, so a refresh starts at 0 only if
        // the list was already cleared.
        return load(isFirst, wrapper, type);
    }

    public Subscription loadMore(boolean isFirst, CircleListWapper<HWContent> wrapper, int type) {
        return load(isFirst, wrapper, type);
    }

    private Subscription load(boolean showLoading, final CircleListWapper<HWContent> wrapper, int type) {
        if (showLoading) {
            callback.showLoading();
        }
        // The page task is built now with the current item count as offset, e.g. 30 shown items
        // fetch from the 31st; hideLoading runs even when showLoading wasn't called.
        return runAsync(params.pageTask(type, wrapper.items.size()), new Action1<List<HWContent>>() {
            @Override
            public void call(List<HWContent> page) {
                callback.hideLoading();
                callback.onLoadFinished(params.appendPage(wrapper, page));
            }
        }, onError);
    }

    /** 网上作业（18）：刷新选中项状态 */
    public Subscription reloadHomeworkItems(CircleListWapper<HWContent> wrapper, List<HWContent> items) {
        return reloadItems(wrapper, items, true);
    }

    /**
     * 刷新选中项；列表中已没有该项时通知重新加载整个列表
     */
    public Subscription reloadItems(final CircleListWapper<HWContent> wrapper, List<HWContent> items, boolean remote) {
        return runAsync(params.statusTask(items, remote), new Action1<List<HWContent>>() {
            @Override
            public void call(List<HWContent> fresh) {
                // A callback that doesn't implement HWRefreshCallback receives nothing, even when
                // items changed.
                if (!(callback instanceof HWRefreshCallback)) {
                    return;
                }
                HWRefreshCallback refresh = (HWRefreshCallback) callback;
                // replaceItems updates the shown objects in place and returns true when at least
                // one item matched.
                if (HWListParams.replaceItems(wrapper.items, fresh)) {
                    refresh.onDataChanged();
                } else {
                    refresh.onSelectionCleared();
                }
            }
        }, onError);
    }

    /** 页面可见：该类作业标为已读 */
    public void onPageVisible(int type) {
        // The database update runs synchronously on the calling thread.
        new HwContentDao().markTypeRead(type);
    }
}
