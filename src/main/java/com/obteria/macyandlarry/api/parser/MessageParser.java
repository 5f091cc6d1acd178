/*
 * Decodes one JSON object into a Message with Gson, with the target type supplied by a TypeToken
 * to GsonDataParser.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * The message a call stored on the server (flower, remind).
 */
public class MessageParser extends GsonDataParser<Message> {

    public MessageParser() {
        super(new TypeToken<Message>() {
        }.getType());
    }
}
