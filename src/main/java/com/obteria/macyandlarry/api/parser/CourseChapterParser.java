/*
 * Parses one JSON object into a CourseChapterContent; the TypeToken only wraps a non-generic
 * class, and Gson fills its fields by name.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.CourseChapterContent;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * The lesson the teacher is at.
 */
public class CourseChapterParser extends GsonDataParser<CourseChapterContent> {

    public CourseChapterParser() {
        super(new TypeToken<CourseChapterContent>() {
        }.getType());
    }
}
