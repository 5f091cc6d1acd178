/*
 * Parses a JSON array into List<ThemeComment>, the same target type as CommentListParser, through
 * a TypeToken that keeps the element type.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.parser.GsonDataParser;
import java.util.List;

/**
 * Replies of a theme.
 */
public class ReplyListParser extends GsonDataParser<List<ThemeComment>> {

    public ReplyListParser() {
        super(new TypeToken<List<ThemeComment>>() {
        }.getType());
    }
}
