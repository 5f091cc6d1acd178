/*
 * Works out one paging time bound for a class-circle topic list. The constructor takes a loaded
 * TopicInfo and a direction flag, and invoke() reads the bound from the list's first or last item.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * 班级圈时间封装类
 */
public class BjqRequestTime {
	/** 向下 最旧*/
	public String aDate;
	/** 向上 最新*/
	public String bDate, classId;
	private boolean isup;
	public TopicInfo topicInfo;

	public BjqRequestTime(TopicInfo topicInfo, boolean isup) {
		this.topicInfo = topicInfo;
		this.isup = isup;
	}

	public String getaDate() {
		return aDate;
	}

	public String getbDate() {
		return bDate;
	}

	/**
	 * For items [t0..tn], the upward case sets bDate from t0.createtime and the downward case sets
	 * aDate from tn.createtime. A null or empty list leaves both unchanged, and the method returns
	 * this so calls can be chained.
	 */
	public BjqRequestTime invoke() {
	    if (topicInfo.items == null)
		return this;
	    int size = topicInfo.items.size();
	    if (topicInfo.items != null && topicInfo.items.size() > 0) {
		Topic topic2 = topicInfo.items.get(0);
		List<Topic> items = topicInfo.items;
		Topic topic3 = items.get(size-1);
		if (isup) {
		    bDate = topic2.createtime;
		    topic2.compareTo(topic3);
		} else {
		    aDate = topic3.createtime;
		}
	    }
	    return this;
	}
}
