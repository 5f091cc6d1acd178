/*
 * Receives the teacher home screen's results: a start signal, the latest homework list (empty when
 * none is stored), changed statuses, title updates and errors.
 */
package com.obteria.macyandlarry.business.homework.teacher.list;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.List;

public interface HomeworkPresenterView {

    /** 开始加载 */
    void onRefresh();

    void onHomeworkListLoaded(List<HWContent> list);

    /** 作业状态已更新 */
    void onDataChanged();

    void onTitleUpdate();

    void onLoadError(VolleyError error);
}
