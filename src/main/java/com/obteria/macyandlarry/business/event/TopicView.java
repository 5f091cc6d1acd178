/*
 * Callbacks a class-circle list screen implements: a full load, newer pages prepended and older
 * pages appended, clearing, a generic data change, and request start, Volley error and load
 * failure.
 */
package com.obteria.macyandlarry.business.event;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.TopicInfo;

/**
 * 班级圈列表界面
 */
public interface TopicView {

    void onTopicsLoaded(TopicInfo topics);

    void onTopicInfoChanged(TopicInfo info);

    void onTopicsPrepended(TopicInfo result);

    void onTopicsAppended(TopicInfo result);

    void onTopicsCleared();

    void onDataChanged();

    void onRequestStart();

    void onRequestError(VolleyError error);

    void onLoadFailed();
}
