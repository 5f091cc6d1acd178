/*
 * Reads one UxinVersion through GsonDataParser, using the data member when the reply wraps the
 * version.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.UxinVersion;

/**
 * The newer app version an upgrade check found.
 */
public class UxinVersionParser extends GsonDataParser<UxinVersion> {

    public UxinVersionParser() {
        super(new TypeToken<UxinVersion>() {
        }.getType());
    }
}
