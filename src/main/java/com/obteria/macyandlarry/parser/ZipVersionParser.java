/*
 * Reads a list of ZipVersion, unwrapped from data; since ZipVersion declares no fields, each
 * element carries nothing but its presence in the list.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.ZipVersion;
import java.util.List;

/**
 * Web-page packages and their versions.
 */
public class ZipVersionParser extends GsonDataParser<List<ZipVersion>> {

    public ZipVersionParser() {
        super(new TypeToken<List<ZipVersion>>() {
        }.getType());
    }
}
