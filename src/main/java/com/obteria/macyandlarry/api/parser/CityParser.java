/*
 * Parses a JSON array into List<City> with Gson; the anonymous TypeToken holds the full generic
 * type for GsonDataParser.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.valrivel.register.entity.City;
import java.util.List;

/**
 * Cities under a province.
 */
public class CityParser extends GsonDataParser<List<City>> {

    public CityParser() {
        super(new TypeToken<List<City>>() {
        }.getType());
    }
}
