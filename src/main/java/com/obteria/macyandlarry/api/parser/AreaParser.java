/*
 * Turns a JSON array into a List<Area> via GsonDataParser; the TypeToken subclass keeps the
 * element type past erasure.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.valrivel.register.entity.Area;
import java.util.List;

/**
 * Districts under a city.
 */
public class AreaParser extends GsonDataParser<List<Area>> {

    public AreaParser() {
        super(new TypeToken<List<Area>>() {
        }.getType());
    }
}
