/*
 * Parses a JSON array of theme comments into List<ThemeComment>; ReplyListParser builds the same
 * type, so both read the same JSON shape.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.parser.GsonDataParser;
import java.util.List;

/**
 * Comments of a theme.
 */
public class CommentListParser extends GsonDataParser<List<ThemeComment>> {

    public CommentListParser() {
        super(new TypeToken<List<ThemeComment>>() {
        }.getType());
    }
}
