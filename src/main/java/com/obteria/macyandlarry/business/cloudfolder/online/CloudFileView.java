/*
 * The presenter calls all of these on the main thread. A successful query is followed by onFinish,
 * while a failed one calls hideLoading and showError without onFinish.
 */
package com.obteria.macyandlarry.business.cloudfolder.online;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.CourseDirectoryEntity;
import com.obteria.macyandlarry.entity.CourseVersionResult;

import java.util.List;

/**
 * The screen of the cloud's course resources.
 */
public interface CloudFileView {
    void showLoading();

    void hideLoading();

    void onFinish();

    void showError(VolleyError error);

    void showVersions(CourseVersionResult result);

    void showDirectories(List<CourseDirectoryEntity> directories);

    /** A course resource's file is ready at url. */
    void startDownload(String url);

    /** A file the teacher uploaded is ready at url. */
    void startUpload(String url);

    void onSelectionChanged(boolean checked);
}
