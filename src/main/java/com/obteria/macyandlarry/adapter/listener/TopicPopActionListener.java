/*
 * Receives like and comment actions from a topic pop, with the anchor view and the topic; comment
 * actions also carry the row and the topic's index. The two update callbacks report a changed
 * topic or comment.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.view.View;

import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicComment;

/**
 * 班级圈话题的点赞、评论操作
 */
public interface TopicPopActionListener {

    void onLike(View anchor, Topic topic, boolean likeIt);

    void onComment(View anchor, View convertView, Topic topic, int topicIndex);

    void onTopicUpdated(Topic topic);

    void onCommentUpdated(TopicComment comment);
}
