/*
 * Single-method callback that receives the newest class-circle topic whenever it changes.
 */
package com.obteria.macyandlarry.business.event;

import com.obteria.macyandlarry.entity.Topic;

/**
 * 班级圈最新动态回调
 */
public interface TopicListener {

    void onTopicChanged(Topic topic);
}
