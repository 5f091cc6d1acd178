/*
 * Parses a JSON array into List<CourseDirectoryEntity>; capturing the generic type in the
 * anonymous TypeToken lets Gson build each element as that entity class.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.CourseDirectoryEntity;
import com.obteria.macyandlarry.parser.GsonDataParser;
import java.util.List;

/**
 * Chapters of a textbook version.
 */
public class CourseDirectoryListParser extends GsonDataParser<List<CourseDirectoryEntity>> {

    public CourseDirectoryListParser() {
        super(new TypeToken<List<CourseDirectoryEntity>>() {
        }.getType());
    }
}
