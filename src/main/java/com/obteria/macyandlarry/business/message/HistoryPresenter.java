/*
 * Pages older messages of one type into a HistoryListWapper for a HistoryView, and sends a pending
 * message. loadHistory asks the repository for the page after the messages already held and
 * appends it on the main thread. It then tells the view whether the history is exhausted, and
 * refresh only toggles the loading indicator. sendPending sends only when the list is non-empty.
 * After a successful send it marks the held messages read and asks the view to redraw.
 */
package com.obteria.macyandlarry.business.message;

import android.content.Context;

import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.HistoryListWapper;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HistoryPresenter extends BaseBusiness {
    private final MessageRepository repository;
    private final HistoryView view;

    public HistoryPresenter(MessageRepository repository, HistoryView view) {
        super(repository, view);
        this.repository = repository;
        this.view = view;

    }

    /**
     * The offset is the number of messages already in the wrapper, so each call continues after
     * the last loaded one. Example: 20 held messages gives offset 20.
     */
    public Subscription loadHistory(final boolean refresh, final HistoryListWapper<Message> wrapper, final int messageType) {
        if (refresh) {
            view.smLoading();
        }

        return repository.getMessages(wrapper.items.size(), messageType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<Message>>() {
                    @Override
                    public void call(List<Message> data) {
                        if (data != null) {
                            // Appends on the main thread (the list shows the wrapper's items), before
                            // onLoadResult runs.
                            wrapper.addOldData(data);
                        }
                    }
                })
                .map(new Func1<List<Message>, Boolean>() {
                    @Override
                    public Boolean call(List<Message> messages) {
                        // no page (a failed query) or an empty one: nothing older is left
                        return messages == null || messages.isEmpty();
                    }
                }).subscribe(new Subscriber<Boolean>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Boolean data) {
                        // The loading indicator is hidden only when refresh showed it, on success
                        // and on error alike.
                        if (refresh) {
                            view.smhideLoading();
                        }
                        // The view gets only the exhausted flag, because the messages are already
                        // in the wrapper.
                        view.onLoadComplete(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (refresh) {
                            view.smhideLoading();
                        }
                        view.showError(getErrorMessage(e));
                    }
                });
    }

    public void sendPending(final Context context, final Message data, final HistoryListWapper<Message> wrapper) {
        // The count is taken when sendPending is called. With zero items, Observable.empty
        // completes without onNext, so nothing is sent, marked or redrawn.
        Observable.just(wrapper.items.size())
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Integer, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Integer integer) {
                        if (integer == 0) {
                            return Observable.empty();
                        }
                        return repository.sendMessage(context, data);
                    }
                })
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean hasUpdated) {
                        // markAsRead changes the wrapper's own Message objects on the IO thread
                        // before the view is told to redraw.
                        if (hasUpdated) {
                            repository.markAsRead(wrapper.items);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Boolean needRefresh) {
                        if (needRefresh) {
                            view.onDataChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Send failures are only logged, and the view is not told.
                        LogUtil.e(e);
                    }
                });
    }
}
