/*
 * Reads a list of UxinVersion, one per release, unwrapped from data; the TypeToken keeps the
 * element type.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.UxinVersion;
import java.util.List;

/**
 * The release notes of every app version.
 */
public class VersionListParser extends GsonDataParser<List<UxinVersion>> {

    public VersionListParser() {
        super(new TypeToken<List<UxinVersion>>() {
        }.getType());
    }
}
