/*
 * Reads one ThemeComment through GsonDataParser, taking the data member when the reply wraps it.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.ThemeComment;

/**
 * A comment as the server stored it.
 */
public class ThemeCommentParser extends GsonDataParser<ThemeComment> {

    public ThemeCommentParser() {
        super(new TypeToken<ThemeComment>() {
        }.getType());
    }
}
