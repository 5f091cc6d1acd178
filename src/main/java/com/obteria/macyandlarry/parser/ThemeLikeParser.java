/*
 * Reads one ThemeLike through GsonDataParser, so its digid can serve as the stored row's primary
 * key.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.ThemeLike;

/**
 * A like as the server stored it (digid is its id).
 */
public class ThemeLikeParser extends GsonDataParser<ThemeLike> {

    public ThemeLikeParser() {
        super(new TypeToken<ThemeLike>() {
        }.getType());
    }
}
