/*
 * Loads pages of homework history and refreshes chosen items, both through BaseBusiness.runAsync,
 * and reports to an HWLoadCallback. A page load asks params for a task keyed by the number of
 * items already shown. It then hands the page to params.appendPage to merge it into the shared
 * wrapper and passes the returned end flag on. An item refresh merges fresh copies into the
 * wrapper's list and notifies the callback only when it also implements HWRefreshCallback. Every
 * failure goes through one shared error action.
 */
package com.obteria.macyandlarry.business.homework.list.history;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.business.homework.item.update.HWRefreshCallback;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 作业历史列表：翻页加载及单项刷新。回调实现 HWRefreshCallback 时单项刷新会通知它
 */
public class HWListPresenter extends BaseBusiness {
    private final HWListParams params;
    private final HWLoadCallback callback;

    /**
     * Shared by page loads and item refreshes, so on any failure the title is updated before the
     * error is reported.
     */
    private final Action1<VolleyError> onError = new Action1<VolleyError>() {
        @Override
        public void call(VolleyError error) {
            callback.onTitleUpdate();
            callback.onLoadError(error);
        }
    };

    public HWListPresenter(HWListParams params, HWLoadCallback callback) {
        super(params, callback);
        this.params = params;
        this.callback = callback;
    }

    /** 加载下一页，列表为空时先同步服务器 */
    public Subscription loadList(boolean isRefresh, CircleListWapper<HWContent> wrapper, int type) {
        // isRefresh is not passed on, so this and refreshList run exactly the same load.
        return load(wrapper, type);
    }

    /** 重新加载：列表已由调用方清空，从服务器同步第一页 */
    public Subscription refreshList(boolean isRefresh, CircleListWapper<HWContent> wrapper, int type) {
        return load(wrapper, type);
    }

    private Subscription load(final CircleListWapper<HWContent> wrapper, int type) {
        callback.onLoadStart();
        // The offset is the wrapper's size at call time: with 20 items shown, the task asks for
        // the page starting at 20.
        return runAsync(params.pageTask(type, wrapper.items.size()), new Action1<List<HWContent>>() {
            @Override
            public void call(List<HWContent> page) {
                callback.onTitleUpdate();
                // The value returned by appendPage becomes the isEnd flag given to onDataLoaded.
                callback.onDataLoaded(params.appendPage(wrapper, page));
            }
        }, onError);
    }

    /** 网上作业（18）：刷新选中项状态 */
    public Subscription refreshHomeworkItems(CircleListWapper<HWContent> wrapper, List<HWContent> items) {
        // Makes the same call as refreshCorrectionItems; both always refresh from the server.
        return refreshItems(wrapper, items, true);
    }

    /** 预习作业（16）：刷新选中项的提交批改状态 */
    public Subscription refreshCorrectionItems(CircleListWapper<HWContent> wrapper, List<HWContent> items) {
        return refreshItems(wrapper, items, true);
    }

    /**
     * 刷新选中项，remote 为 false 时只重读本地数据
     */
    public Subscription refreshItems(final CircleListWapper<HWContent> wrapper, List<HWContent> items, boolean remote) {
        return runAsync(params.statusTask(items, remote), new Action1<List<HWContent>>() {
            @Override
            public void call(List<HWContent> fresh) {
                // No value is taken back from replaceItems; it works on wrapper.items itself, the
                // list the caller holds.
                HWListParams.replaceItems(wrapper.items, fresh);
                // A callback that does not implement HWRefreshCallback gets no notice of a
                // successful item refresh.
                if (callback instanceof HWRefreshCallback) {
                    ((HWRefreshCallback) callback).onDataChanged();
                }
            }
        }, onError);
    }
}
