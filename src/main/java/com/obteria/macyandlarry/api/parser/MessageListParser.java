/*
 * Parses a JSON array into List<Message>; the same Message class is the single-object target of
 * MessageParser and of the chat send reply.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.parser.GsonDataParser;
import java.util.List;

/**
 * A page of homework and notice messages.
 */
public class MessageListParser extends GsonDataParser<List<Message>> {

    public MessageListParser() {
        super(new TypeToken<List<Message>>() {
        }.getType());
    }
}
