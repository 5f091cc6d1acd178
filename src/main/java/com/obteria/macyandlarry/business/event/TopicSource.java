/*
 * Contract for the class-circle data source. A current class id, set through setClassId, scopes
 * every load. Cached pages, newer pages and older pages, plus their statuses, arrive as Rx
 * Observables. Duplicate removal, trimming and saving of newest or older pages keep local storage
 * in step with what the list shows.
 */
package com.obteria.macyandlarry.business.event;

import com.obteria.macyandlarry.entity.TopicInfo;
import com.obteria.macyandlarry.entity.TopicStatus;

import java.util.List;

import rx.Observable;

/**
 * 班级圈数据源
 */
public interface TopicSource {

    String getClassId();

    void setClassId(String classId);

    void setFlag(boolean flag);

    Observable<TopicInfo> loadCached(TopicInfo info);

    Observable<TopicInfo> loadBefore(TopicInfo info);

    Observable<TopicInfo> loadAfter(TopicInfo curTopics);

    Observable<List<TopicStatus>> loadStatuses(TopicInfo data);

    void removeDuplicates(TopicInfo load2Remote, TopicInfo curTopics);

    void trimIfFull();

    void saveNewest(TopicInfo info);

    void saveOld(TopicInfo info);
}
