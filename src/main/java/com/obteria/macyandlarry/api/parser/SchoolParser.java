/*
 * Parses a JSON array into List<School>; the TypeToken subclass carries the generic type that a
 * plain List.class would lose.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.valrivel.register.entity.School;
import java.util.List;

/**
 * Schools of an area and study stage.
 */
public class SchoolParser extends GsonDataParser<List<School>> {

    public SchoolParser() {
        super(new TypeToken<List<School>>() {
        }.getType());
    }
}
