/*
 * Reads a list of ClassItem; the TypeToken keeps the element type so Gson builds ClassItem
 * objects, not maps.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.ClassItem;
import java.util.List;

/**
 * Classes the teacher is in.
 */
public class ClassListParser extends GsonDataParser<List<ClassItem>> {

    public ClassListParser() {
        super(new TypeToken<List<ClassItem>>() {
        }.getType());
    }
}
