/*
 * Reads a list of Domain entries, unwrapped from data when present, with the TypeToken keeping the
 * element type.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.Domain;
import java.util.List;

/**
 * Service addresses of the areas.
 */
public class DomainListParser extends GsonDataParser<List<Domain>> {

    public DomainListParser() {
        super(new TypeToken<List<Domain>>() {
        }.getType());
    }
}
