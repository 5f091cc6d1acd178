/*
 * Parses a JSON array into List<SelectArea>; the generic element type is captured by the anonymous
 * TypeToken and handed to GsonDataParser.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.valrivel.register.entity.SelectArea;
import java.util.List;

/**
 * The sign-in areas (province, city, district).
 */
public class SelectAreaParser extends GsonDataParser<List<SelectArea>> {

    public SelectAreaParser() {
        super(new TypeToken<List<SelectArea>>() {
        }.getType());
    }
}
