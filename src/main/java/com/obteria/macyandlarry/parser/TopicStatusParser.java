/*
 * Reads a list of TopicStatus, one per topic with news, unwrapped from data and typed through the
 * TypeToken.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.TopicStatus;
import java.util.List;

/**
 * New comments and likes of class-circle topics.
 */
public class TopicStatusParser extends GsonDataParser<List<TopicStatus>> {

    public TopicStatusParser() {
        super(new TypeToken<List<TopicStatus>>() {
        }.getType());
    }
}
