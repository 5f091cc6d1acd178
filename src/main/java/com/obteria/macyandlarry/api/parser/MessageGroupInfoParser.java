/*
 * Decodes one JSON object into a MessageGroupInfo with Gson; reply fields that the class does not
 * declare are skipped by Gson's default reflection.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.MessageGroupInfo;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * Reply of the chat, group and public-message sync calls: {"msgList":[message…]}.
 */
public class MessageGroupInfoParser extends GsonDataParser<MessageGroupInfo> {

    public MessageGroupInfoParser() {
        super(new TypeToken<MessageGroupInfo>() {
        }.getType());
    }
}
