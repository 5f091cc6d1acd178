/*
 * Presents the notice board. Each action runs its model call on the io scheduler and delivers the
 * result on the Android main thread through run(). refresh and loadMore fill a CircleListWapper
 * and remember it in shown, which deleteNotice later edits, so a notice is removed from the list
 * only after some page has been loaded. PageObserver and ActionObserver share the handling of
 * progress and errors. Progress is optional for page loads and always shown for comment and notice
 * actions.
 */
package com.obteria.macyandlarry.business.notice.history;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ThemeComment;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the notice board and sends its comment and delete actions off the main thread; the shown
 * list is changed on the main thread only.
 */
public class NoticeHistoryPresenter {
    private final NoticeHistoryModel model;
    private final NoticeHistoryView view;
    /**
     * The wrapper last passed to refresh or loadMore, and the one deleteNotice removes from; it is
     * null until one of them runs.
     */
    private CircleListWapper<MessageTheme> shown;

    public NoticeHistoryPresenter(NoticeHistoryModel model, NoticeHistoryView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * The callable runs on an io thread and observer callbacks arrive on the main thread. The
     * returned Subscription lets a caller cancel; the comment and delete actions discard it.
     */
    private <T> Subscription run(Callable<T> call, Observer<T> observer) {
        return Observable.fromCallable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private VolleyError toVolleyError(Throwable e) {
        // Anything else is wrapped with its message and cause kept, so the view only ever receives
        // a VolleyError.
        return e instanceof VolleyError ? (VolleyError) e : new VolleyError(e.getMessage(), e);
    }

    /**
     * Handles page results: ends progress only if this load started it, adds the page to the
     * wrapper, and reports the last page when the page is null or empty.
     */
    private abstract class PageObserver implements Observer<List<MessageTheme>> {
        private final boolean showProgress;
        private final CircleListWapper<MessageTheme> wrapper;

        PageObserver(boolean showProgress, CircleListWapper<MessageTheme> wrapper) {
            this.showProgress = showProgress;
            this.wrapper = wrapper;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onNext(List<MessageTheme> page) {
            if (showProgress) {
                view.onRequestFinish();
            }
            wrapper.addOldData(page);
            // For example, an empty page after 30 shown notices gives onLoadComplete(true).
            view.onLoadComplete(page == null || page.isEmpty());
        }

        @Override
        public void onError(Throwable e) {
            if (showProgress) {
                view.onRequestFinish();
            }
            // A failed local read reaches here; in refresh, a failed fetch is handled separately
            // and does not.
            view.onRequestError(toVolleyError(e));
        }
    }

    /**
     * Fetches the newest notices, then shows the first stored page (the stored notices are shown
     * even when the fetch fails; the error is told afterwards).
     */
    public Subscription refresh(boolean showProgress, final CircleListWapper<MessageTheme> wrapper) {
        shown = wrapper;
        if (showProgress) {
            view.onRequestStart();
        }
        // A one-element array lets the background callable pass the fetch error to the observer,
        // since the anonymous classes cannot assign a plain local.
        final VolleyError[] fetchError = new VolleyError[1];
        return run(new Callable<List<MessageTheme>>() {
            @Override
            public List<MessageTheme> call() {
                // A failed fetch is caught rather than thrown, so the stored first page is still
                // read and shown.
                try {
                    model.fetchLatest();
                } catch (Exception e) {
                    fetchError[0] = toVolleyError(e);
                }
                return model.loadPage(0);
            }
        }, new PageObserver(showProgress, wrapper) {
            @Override
            public void onNext(List<MessageTheme> page) {
                // The list is cleared only when the new page has arrived, so a failed local read
                // leaves the old list on screen.
                wrapper.items.clear();
                super.onNext(page);
                // Reported after the page, so the view first shows the stored notices and then the
                // fetch error.
                if (fetchError[0] != null) {
                    view.onRequestError(fetchError[0]);
                }
            }
        });
    }

    /** Shows the next stored page. */
    public Subscription loadMore(boolean showProgress, final CircleListWapper<MessageTheme> wrapper) {
        shown = wrapper;
        if (showProgress) {
            view.onRequestStart();
        }
        // Read on the calling thread before the task starts: with 20 notices shown, the page at
        // offset 20 is read.
        final int offset = wrapper.items.size();
        return run(new Callable<List<MessageTheme>>() {
            @Override
            public List<MessageTheme> call() {
                return model.loadPage(offset);
            }
        }, new PageObserver(showProgress, wrapper) {
        });
    }

    public void sendComment(final MessageTheme theme, final ThemeComment comment) {
        view.onRequestStart();
        run(new Callable<ThemeComment>() {
            @Override
            public ThemeComment call() throws Exception {
                return model.sendComment(comment);
            }
        }, new ActionObserver<ThemeComment>() {
            @Override
            public void onNext(ThemeComment sent) {
                view.onRequestFinish();
                // The comment is added only after the server call and the local save succeeded,
                // and reply_num is raised with it.
                theme.commentList.add(sent);
                theme.reply_num++;
                view.onCommentSent();
            }
        });
    }

    public void deleteComment(final MessageTheme theme, final ThemeComment comment) {
        view.onRequestStart();
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                model.deleteComment(comment);
                return true;
            }
        }, new ActionObserver<Boolean>() {
            @Override
            public void onNext(Boolean done) {
                view.onRequestFinish();
                // The comment is removed from the theme only after the server and local deletes
                // succeeded.
                theme.removeComment(comment);
                view.onCommentDeleted();
            }
        });
    }

    public void deleteNotice(final MessageTheme theme) {
        view.onRequestStart();
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                model.deleteNotice(theme);
                return true;
            }
        }, new ActionObserver<Boolean>() {
            @Override
            public void onNext(Boolean done) {
                view.onRequestFinish();
                // When no page has been loaded, shown is null and only the view is told.
                if (shown != null) {
                    // MessageTheme.equals matches any notice of the same sender: remove this very one
                    for (int i = 0; i < shown.items.size(); i++) {
                        if (shown.items.get(i) == theme) {
                            shown.items.remove(i);
                            break;
                        }
                    }
                }
                view.onNoticeChanged();
            }
        });
    }

    /**
     * Shared failure path for comment and notice actions: it ends the progress the action started,
     * then reports the error as a VolleyError.
     */
    private abstract class ActionObserver<T> implements Observer<T> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            view.onRequestFinish();
            view.onRequestError(toVolleyError(e));
        }
    }
}
