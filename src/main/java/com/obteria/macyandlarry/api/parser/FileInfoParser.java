/*
 * Decodes a JSON object into a FileInfo with Gson, using a TypeToken for the plain class type
 * passed to GsonDataParser.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * The play address of a cloud file ({"filePath":…}).
 */
public class FileInfoParser extends GsonDataParser<FileInfo> {

    public FileInfoParser() {
        super(new TypeToken<FileInfo>() {
        }.getType());
    }
}
