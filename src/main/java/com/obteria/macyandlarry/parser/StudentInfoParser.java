/*
 * Reads one StudentInfo through GsonDataParser, taking it from data when the reply wraps it.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.StudentInfo;

/**
 * The child of a parent, from the query host.
 */
public class StudentInfoParser extends GsonDataParser<StudentInfo> {

    public StudentInfoParser() {
        super(new TypeToken<StudentInfo>() {
        }.getType());
    }
}
