/*
 * Reads one TopicLike through GsonDataParser, unwrapping data; its id decides equality with stored
 * likes.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.TopicLike;

/**
 * A class-circle like as the server stored it.
 */
public class TopicLikeParser extends GsonDataParser<TopicLike> {

    public TopicLikeParser() {
        super(new TypeToken<TopicLike>() {
        }.getType());
    }
}
