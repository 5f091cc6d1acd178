/*
 * Reads one TopicComment through GsonDataParser, taking it from data when the reply wraps it
 * there.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.TopicComment;

/**
 * A class-circle comment as the server stored it.
 */
public class CommentParser extends GsonDataParser<TopicComment> {

    public CommentParser() {
        super(new TypeToken<TopicComment>() {
        }.getType());
    }
}
