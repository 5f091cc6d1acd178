/*
 * Reads one MessageTheme through GsonDataParser, using the data member when the reply wraps it.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.MessageTheme;

/**
 * A theme as the server stored it.
 */
public class MessageThemeParser extends GsonDataParser<MessageTheme> {

    public MessageThemeParser() {
        super(new TypeToken<MessageTheme>() {
        }.getType());
    }
}
