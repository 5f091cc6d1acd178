/*
 * Drives a class-circle topic list by asking a TopicSource for pages and reporting results to a
 * TopicView. refreshTopics fetches newer topics from the network, and loadCachedTopics reads
 * stored ones. loadMoreTopics takes older topics from storage, or from the network when none are
 * stored. Where stored topics are used, their statuses are refreshed in a separate background
 * request, which updates the shown list and notifies the view only on change. Every load runs on
 * an IO thread and calls the view on the main thread, and setClassId and setFlag configure the
 * source before any load.
 */
package com.obteria.macyandlarry.business.event;

import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.TopicInfo;
import com.obteria.macyandlarry.entity.TopicStatus;
import com.obteria.macyandlarry.exception.BJQException;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TopicPresenter extends BaseBusiness {
    private TopicSource source;
    private TopicView view;

    /**
     * The same source and view also go to BaseBusiness, whose getErrorMessage the error paths use.
     */
    public TopicPresenter(TopicSource source, TopicView view) {
        super(source, view);
        this.source = source;
        this.view = view;
    }

    /**
     * 有本地缓存时直接使用并刷新状态，否则从网络加载
     */
    @Nullable
    private Observable<TopicInfo> mergeStatuses(TopicInfo cacheTopics, TopicInfo curTopics) {
        if (cacheTopics == null || cacheTopics.items == null) {
            return source.loadAfter(curTopics);
        }
        // The two lists play different roles: the status request uses the cached topics, while
        // changes are written into curTopics, the list already shown.
        updateStatuses(cacheTopics, curTopics);
        return Observable.just(cacheTopics);
    }

    private void updateStatuses(TopicInfo data, final TopicInfo curTopics) {
        // The Subscription is not kept, so this status request runs on its own, apart from the
        // load that started it.
        source.loadStatuses(data)
                .subscribeOn(Schedulers.io())
                .map(new Func1<List<TopicStatus>, Boolean>() {
                    @Override
                    public Boolean call(List<TopicStatus> topicStatuses) {
                        // updateStatus reports whether any shown topic changed. True triggers
                        // onDataChanged, and false stays silent.
                        return curTopics.updateStatus(topicStatuses);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(Boolean hasUpdated) {
                if (hasUpdated) {
                    view.onDataChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // A failed status refresh is only logged, and the shown list keeps its old
                // statuses.
                LogUtil.d("更新评论点赞失败:reason=" + e.getClass().getName());
            }
        });
    }


    public Subscription refreshTopics(final TopicInfo curTopics) {
        // loadBefore fetches newer topics, and removeDuplicates then drops those already shown
        // unless more pages follow. saveNewest then records the request time from the filtered
        // page. All three steps run on the IO thread.
        return source.loadBefore(curTopics)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<TopicInfo>() {
                    @Override
                    public void call(TopicInfo info) {
                        source.removeDuplicates(info, curTopics);
                    }
                }).doOnNext(new Action1<TopicInfo>() {
                    @Override
                    public void call(TopicInfo info) {
                        source.saveNewest(info);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<TopicInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(TopicInfo info) {
                        // With more pages behind it, the shown list is cleared before the page is shown.
                        if (info.has_more) {
                            view.onTopicsCleared();
                        }
                        view.onTopicsPrepended(info);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // In every error path here onLoadFailed is called before onRequestError.
                        view.onLoadFailed();
                        view.onRequestError(getErrorMessage(e));
                    }
                });
    }

    public void setClassId(String classId) {
        // The source rebuilds its request-time tracker for the new class, so this belongs before
        // loading.
        source.setClassId(classId);
    }

    public void setFlag(boolean flag) {
        source.setFlag(flag);
    }

    public Subscription loadCachedTopics(final TopicInfo curTopics) {
        // Each onRequestStart is matched by onLoadFailed in both onNext and onError.
        view.onRequestStart();
        return source.loadCached(curTopics)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<TopicInfo>() {
                    @Override
                    public void call(TopicInfo topicInfo) {
                        // This runs on the IO thread. A result with items starts a status refresh,
                        // while a null or item-less result skips it and still reaches onNext.
                        if (topicInfo == null) {
                            return;
                        }
                        if (topicInfo.items == null) {
                            return;
                        }
                        updateStatuses(topicInfo, curTopics);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<TopicInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(TopicInfo cacheTopics) {
                        // onLoadFailed is also called on success, closing the request opened by
                        // onRequestStart. cacheTopics may be null at this point.
                        view.onLoadFailed();
                        view.onTopicsLoaded(cacheTopics);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        view.onLoadFailed();
                        view.onRequestError(getErrorMessage(e));
                    }
                });
    }

    public Subscription loadMoreTopics(final TopicInfo curTopics) {
        // Steps run in order on the IO thread: a cached or network page, trimIfFull on this
        // class's stored topics, removeDuplicates against the shown list, then saveOld for the
        // request time.
        return source.loadCached(curTopics).subscribeOn(Schedulers.io())
                .flatMap(new Func1<TopicInfo, Observable<TopicInfo>>() {
                    @Override
                    public Observable<TopicInfo> call(TopicInfo cacheTopics) {
                        return mergeStatuses(cacheTopics, curTopics);
                    }
                })
                .doOnNext(new Action1<TopicInfo>() {
                    @Override
                    public void call(TopicInfo data) {
                        source.trimIfFull();
                    }
                })
                .doOnNext(new Action1<TopicInfo>() {
                    @Override
                    public void call(TopicInfo info) {
                        source.removeDuplicates(info, curTopics);
                    }
                }).doOnNext(new Action1<TopicInfo>() {
                    @Override
                    public void call(TopicInfo info) {
                        source.saveOld(info);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TopicInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(TopicInfo result) {
                        // Unlike loadCachedTopics, this path never calls onRequestStart or
                        // onLoadFailed.
                        view.onTopicsAppended(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Network errors go to onRequestError as they are. Any other error is wrapped in a
                        // BJQException with isUp false for this load-more path.
                        if (e instanceof VolleyError) {
                            view.onRequestError((VolleyError) e);
                        } else {
                            BJQException exception = new BJQException(e);
                            exception.isUp = false;
                            view.onRequestError(exception);
                        }
                    }
                });
    }
}
