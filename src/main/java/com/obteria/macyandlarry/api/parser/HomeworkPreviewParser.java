/*
 * Decodes one JSON object into an HWPreviewContent; GsonDataParser receives the type from a
 * TypeToken, the same pattern as the other parsers.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.HWPreviewContent;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * The latest preview task of the teacher.
 */
public class HomeworkPreviewParser extends GsonDataParser<HWPreviewContent> {

    public HomeworkPreviewParser() {
        super(new TypeToken<HWPreviewContent>() {
        }.getType());
    }
}
