/*
 * Subclasses call runAsync with a blocking task and two callbacks. The task runs on the io
 * scheduler, and every failure, whatever its type, reaches onError as a VolleyError via
 * getErrorMessage. The constructor ignores both arguments.
 */
package com.obteria.macyandlarry.business.base;

import com.android.volley.VolleyError;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 业务层基类：后台执行与错误转换
 */
public class BaseBusiness {

    public BaseBusiness(Object source, Object view) {
    }

    /**
     * 界面以 VolleyError 显示错误，其他异常包装后交出
     */
    protected VolleyError getErrorMessage(Throwable e) {
        if (e instanceof VolleyError) {
            return (VolleyError) e;
        }
        return new VolleyError(e);
    }

    /**
     * 在 io 线程执行 task，结果或错误在主线程交给 onResult / onError
     */
    protected <T> Subscription runAsync(final Callable<T> task, final Action1<T> onResult, final Action1<VolleyError> onError) {
        // The chain is subscribed at once, so the task starts immediately; unsubscribing the
        // returned Subscription stops the pending callbacks.
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    subscriber.onNext(task.call());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Exceptions from task.call arrive here wrapped; a VolleyError passes through
                // unchanged.
                onError.call(getErrorMessage(e));
            }

            @Override
            public void onNext(T result) {
                onResult.call(result);
            }
        });
    }
}
