/*
 * Reads one topic, then prepares it for storage and display through a static step that
 * TopicInfoParser also runs for each topic of a page.
 */
package com.obteria.macyandlarry.parser;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.BJQAttach;
import com.obteria.macyandlarry.entity.Topic;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

/**
 * A class-circle topic. Its pictures (cattList) are also kept as attachListJson, the stored
 * column, its comments are flattened for saving, and a video topic's dataJson becomes bjqAttach.
 */
public class TopicParser extends GsonDataParser<Topic> {

    public TopicParser() {
        super(new TypeToken<Topic>() {
        }.getType());
    }

    @Override
    public Topic parse(String response) throws DataParseError {
        Topic topic = super.parse(response);
        prepare(topic);
        return topic;
    }

    /**
     * A null topic is skipped; a null cattList leaves attachListJson as parsed and an empty
     * dataJson leaves bjqAttach unset, while buildTotalComment always runs last.
     */
    static void prepare(Topic topic) throws DataParseError {
        if (topic == null) {
            return;
        }
        if (topic.cattList != null) {
            topic.attachListJson = GsonUtil.toJson(topic.cattList);
        }
        if (!TextUtils.isEmpty(topic.dataJson)) {
            // If reading dataJson throws, preparation stops here and buildTotalComment is not
            // reached.
            topic.bjqAttach = GsonUtil.fromJson(topic.dataJson, BJQAttach.class);
        }
        topic.buildTotalComment();
    }
}
