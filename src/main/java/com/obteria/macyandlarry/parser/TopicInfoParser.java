/*
 * Reads a page of topics and prepares each one the way TopicParser prepares a single topic.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicInfo;
import com.valrivel.common.exception.DataParseError;

/**
 * A page of class-circle topics: {"items":[topic…], "has_more":…, "maxUpdateTime":…}.
 */
public class TopicInfoParser extends GsonDataParser<TopicInfo> {

    public TopicInfoParser() {
        super(new TypeToken<TopicInfo>() {
        }.getType());
    }

    @Override
    public TopicInfo parse(String response) throws DataParseError {
        // A null page or a null items list is returned as is; an exception while preparing any
        // topic aborts the whole page.
        TopicInfo info = super.parse(response);
        if (info != null && info.items != null) {
            for (Topic topic : info.items) {
                TopicParser.prepare(topic);
            }
        }
        return info;
    }
}
