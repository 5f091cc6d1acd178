/*
 * Parses a JSON array into List<MessageTheme>; the anonymous TypeToken keeps the generic element
 * type so each array item becomes a MessageTheme, not a map.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.parser.GsonDataParser;
import java.util.List;

/**
 * Themes (homework or notice replies) of the given message ids.
 */
public class MessageThemeListParser extends GsonDataParser<List<MessageTheme>> {

    public MessageThemeListParser() {
        super(new TypeToken<List<MessageTheme>>() {
        }.getType());
    }
}
