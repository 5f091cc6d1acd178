/*
 * Decodes a single JSON object into a CourseVersionResult through GsonDataParser, given the type
 * from a TypeToken instead of a Class object.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.CourseVersionResult;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * Textbook versions of the teacher.
 */
public class CourseVersionResultParser extends GsonDataParser<CourseVersionResult> {

    public CourseVersionResultParser() {
        super(new TypeToken<CourseVersionResult>() {
        }.getType());
    }
}
