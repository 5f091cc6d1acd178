/*
 * Decodes one JSON object into a HomeWorkDetail with Gson; the TypeToken supplies the target type
 * to the GsonDataParser constructor.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.HomeWorkDetail;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * Detail of a homework: the theme and its comments.
 */
public class HomeWorkDetailParser extends GsonDataParser<HomeWorkDetail> {

    public HomeWorkDetailParser() {
        super(new TypeToken<HomeWorkDetail>() {
        }.getType());
    }
}
