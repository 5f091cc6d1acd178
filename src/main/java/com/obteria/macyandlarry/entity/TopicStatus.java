/*
 * Pairs a topic id with the comments and likes the server reports as new for it.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * New comments and likes of one class-circle topic.
 */
public class TopicStatus {
    public String id;
    public List<TopicComment> commList;
    public List<TopicLike> plList;
}
