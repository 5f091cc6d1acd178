/*
 * Decodes the JSON object of a homework into HWContent with Gson, passing the TypeToken's type to
 * GsonDataParser.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * The homework as the server stored it.
 */
public class HomeworkParser extends GsonDataParser<HWContent> {

    public HomeworkParser() {
        super(new TypeToken<HWContent>() {
        }.getType());
    }
}
