/*
 * Every public method wraps one model call in a Callable, runs it on the io scheduler, and
 * delivers onNext, then onCompleted or onError, on the main thread through a Result observer.
 * Result supplies the shared ending: onCompleted calls view.onFinish, and onError hides loading
 * and shows a VolleyError, so each subclass writes only onNext. The two file requests show no
 * loading indicator, unlike the three list loads.
 */
package com.obteria.macyandlarry.business.cloudfolder.online;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.CloudResourceResult;
import com.obteria.macyandlarry.entity.CourseDirectoryEntity;
import com.obteria.macyandlarry.entity.CourseVersionEntity;
import com.obteria.macyandlarry.entity.CourseVersionResult;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.entity.FileListWapper;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs the cloud queries off the main thread and hands the results to the view on it.
 */
public class CloudFilePresenter {
    private final CloudFileModel model;
    private final CloudFileView view;

    public CloudFilePresenter(CloudFileModel model, CloudFileView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * An inner class, not static, so each Result reaches this presenter's view.
     */
    private abstract class Result<T> implements Observer<T> {
        @Override
        public void onCompleted() {
            view.onFinish();
        }

        @Override
        public void onError(Throwable e) {
            view.hideLoading();
            // Other exceptions from the model are wrapped, so the view always gets one error type.
            view.showError(e instanceof VolleyError ? (VolleyError) e : new VolleyError(e));
        }
    }

    private <T> void run(Callable<T> call, Result<T> result) {
        // fromCallable runs the call on subscription; if it throws, onNext is skipped and the
        // exception goes to onError.
        Observable.fromCallable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result);
    }

    public void loadVersions() {
        view.showLoading();
        // Loading is shown on the calling thread before the query is queued.
        run(new Callable<CourseVersionResult>() {
            @Override
            public CourseVersionResult call() throws Exception {
                return model.loadVersions();
            }
        }, new Result<CourseVersionResult>() {
            @Override
            public void onNext(CourseVersionResult result) {
                view.hideLoading();
                view.showVersions(result);
            }
        });
    }

    public void loadDirectories(final CourseVersionEntity version) {
        view.showLoading();
        run(new Callable<List<CourseDirectoryEntity>>() {
            @Override
            public List<CourseDirectoryEntity> call() throws Exception {
                return model.loadDirectories(version);
            }
        }, new Result<List<CourseDirectoryEntity>>() {
            @Override
            public void onNext(List<CourseDirectoryEntity> directories) {
                view.hideLoading();
                view.showDirectories(directories);
            }
        });
    }

    public void loadResources(final String directoryCode, final FileListWapper<FileInfo> wrapper) {
        view.showLoading();
        run(new Callable<CloudResourceResult>() {
            @Override
            public CloudResourceResult call() throws Exception {
                return model.loadResources(directoryCode);
            }
        }, new Result<CloudResourceResult>() {
            @Override
            public void onNext(CloudResourceResult result) {
                view.hideLoading();
                // The wrapper is cleared even when the result is null, leaving the list empty, and
                // the selection is then reset to unchecked.
                wrapper.clear();
                if (result != null) {
                    wrapper.addOldData(result.getItems());
                }
                view.onSelectionChanged(false);
            }
        });
    }

    public void requestResourceFile(final String rcode) {
        run(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return model.getResourceUrl(rcode);
            }
        }, new Result<String>() {
            @Override
            public void onNext(String url) {
                // A missing or empty URL goes through the same onError, so the view shows it like
                // a failed request; the stream then still completes, so onFinish is called as
                // well.
                if (url == null || url.length() == 0) {
                    onError(new VolleyError("没有找到文件地址"));
                } else {
                    view.startDownload(url);
                }
            }
        });
    }

    public void requestUploadedFile(final String rcode) {
        run(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return model.getUploadedUrl(rcode);
            }
        }, new Result<String>() {
            @Override
            public void onNext(String url) {
                // Same check as requestResourceFile, but a URL that is found goes to startUpload.
                if (url == null || url.length() == 0) {
                    onError(new VolleyError("没有找到文件地址"));
                } else {
                    view.startUpload(url);
                }
            }
        });
    }
}
