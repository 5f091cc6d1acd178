/*
 * Each call shows loading, runs the model on the io scheduler through runAsync, then updates the
 * lists and the view on the main thread. Any failure hides loading and shows the error instead.
 * The lists passed in belong to the screen and are changed in place.
 */
package com.obteria.macyandlarry.business.cloudfolder.local;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.entity.FileListWapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.functions.Action1;

/**
 * Lists and deletes the local teaching files off the main thread; the lists shown are changed on
 * the main thread only.
 */
public class CloudFilePresenter extends BaseBusiness {
    private final CloudFileModel model;
    private final CloudFileView view;

    public CloudFilePresenter(CloudFileModel model, CloudFileView view) {
        super(model, view);
        this.model = model;
        this.view = view;
    }

    private Action1<VolleyError> onError() {
        return new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                view.hideLoading();
                view.showError(error);
            }
        };
    }

    public void loadFiles(final String dir, final FileListWapper<FileInfo> wrapper) {
        view.showLoading();
        runAsync(new Callable<List<FileInfo>>() {
            @Override
            public List<FileInfo> call() {
                return model.listFiles(dir);
            }
        }, new Action1<List<FileInfo>>() {
            @Override
            public void call(List<FileInfo> files) {
                // The wrapper is cleared and refilled only after the listing arrives, so the old
                // items stay shown while loading.
                wrapper.clear();
                wrapper.addOldData(files);
                view.hideLoading();
                view.onLoadComplete(files.isEmpty());
            }
        }, onError());
    }

    public void deleteFiles(final List<FileInfo> selected, final List<FileInfo> all) {
        // The selection is copied first, so the screen can keep changing selected during the
        // background work without changing which files are deleted.
        final List<FileInfo> toDelete = new ArrayList<FileInfo>(selected);
        view.showLoading();
        runAsync(new Callable<List<FileInfo>>() {
            @Override
            public List<FileInfo> call() {
                return model.deleteFiles(toDelete);
            }
        }, new Action1<List<FileInfo>>() {
            @Override
            public void call(List<FileInfo> deleted) {
                // Only the files actually gone are removed from both lists; a file that failed to
                // delete stays shown and selected.
                all.removeAll(deleted);
                selected.removeAll(deleted);
                view.hideLoading();
                view.refreshView();
                view.onLoadComplete(all.isEmpty());
            }
        }, onError());
    }
}
