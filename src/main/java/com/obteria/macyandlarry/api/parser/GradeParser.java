/*
 * Parses a JSON array into List<GradeInfo>; the anonymous TypeToken subclass records the element
 * type so Gson does not fall back to maps.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.valrivel.register.entity.GradeInfo;
import java.util.List;

/**
 * Grades of a school with their classes.
 */
public class GradeParser extends GsonDataParser<List<GradeInfo>> {

    public GradeParser() {
        super(new TypeToken<List<GradeInfo>>() {
        }.getType());
    }
}
