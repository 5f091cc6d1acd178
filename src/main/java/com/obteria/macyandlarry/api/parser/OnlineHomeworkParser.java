/*
 * Decodes one JSON object into an HWOnlineNewContent with Gson; the TypeToken gives GsonDataParser
 * the target type for the whole reply.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.HWOnlineNewContent;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * The latest online homework of the teacher.
 */
public class OnlineHomeworkParser extends GsonDataParser<HWOnlineNewContent> {

    public OnlineHomeworkParser() {
        super(new TypeToken<HWOnlineNewContent>() {
        }.getType());
    }
}
