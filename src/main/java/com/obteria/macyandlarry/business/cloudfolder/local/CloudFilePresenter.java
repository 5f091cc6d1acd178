package com.obteria.macyandlarry.business.cloudfolder.local;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.entity.FileListWapper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Lists and deletes the local teaching files off the main thread; the lists shown are changed on
 * the main thread only.
 */
public class CloudFilePresenter {
    private final CloudFileModel model;
    private final CloudFileView view;

    public CloudFilePresenter(CloudFileModel model, CloudFileView view) {
        this.model = model;
        this.view = view;
    }

    public void loadFiles(String dir, final FileListWapper<FileInfo> wrapper) {
        view.showLoading();
        Observable.just(dir)
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, List<FileInfo>>() {
                    @Override
                    public List<FileInfo> call(String path) {
                        return model.listFiles(path);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<FileInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(List<FileInfo> files) {
                        wrapper.clear();
                        wrapper.addOldData(files);
                        view.hideLoading();
                        view.onLoadComplete(files.isEmpty());
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(e instanceof VolleyError ? (VolleyError) e : new VolleyError(e));
                    }
                });
    }

    public void deleteFiles(List<FileInfo> selected, final List<FileInfo> all) {
        final List<FileInfo> toDelete = new ArrayList<FileInfo>(selected);
        final List<FileInfo> selection = selected;
        view.showLoading();
        Observable.just(toDelete)
                .subscribeOn(Schedulers.io())
                .map(new Func1<List<FileInfo>, List<FileInfo>>() {
                    @Override
                    public List<FileInfo> call(List<FileInfo> files) {
                        return model.deleteFiles(files);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<FileInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(List<FileInfo> deleted) {
                        all.removeAll(deleted);
                        selection.removeAll(deleted);
                        view.hideLoading();
                        view.refreshView();
                        view.onLoadComplete(all.isEmpty());
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        view.showError(new VolleyError(e));
                    }
                });
    }
}
