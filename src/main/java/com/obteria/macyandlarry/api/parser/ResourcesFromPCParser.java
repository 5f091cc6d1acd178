/*
 * Decodes one JSON object into a ResourcesFromPC through GsonDataParser, with the type taken from
 * an anonymous TypeToken subclass.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.ResourcesFromPC;
import com.obteria.macyandlarry.parser.GsonDataParser;

/**
 * Messages sent from the classroom PC.
 */
public class ResourcesFromPCParser extends GsonDataParser<ResourcesFromPC> {

    public ResourcesFromPCParser() {
        super(new TypeToken<ResourcesFromPC>() {
        }.getType());
    }
}
