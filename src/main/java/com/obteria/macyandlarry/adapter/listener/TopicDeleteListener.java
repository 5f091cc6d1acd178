/*
 * Asked to delete a topic, given with its position in the topic list at the time its row was
 * bound.
 */
package com.obteria.macyandlarry.adapter.listener;

import com.obteria.macyandlarry.entity.Topic;

public interface TopicDeleteListener {

    void onDelete(Topic topic, int index);
}
