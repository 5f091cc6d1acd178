/*
 * Parses one JSON object into a CloudResourceResult with Gson; the TypeToken here wraps a plain
 * class type, since nothing is generic.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.CloudResourceResult;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * Files of a course directory.
 */
public class CloudResourceResultParser extends GsonDataParser<CloudResourceResult> {

    public CloudResourceResultParser() {
        super(new TypeToken<CloudResourceResult>() {
        }.getType());
    }
}
