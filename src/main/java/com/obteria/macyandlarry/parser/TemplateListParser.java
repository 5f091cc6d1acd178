/*
 * Reads a list of TemplateContent, unwrapped from data when present; the TypeToken keeps the
 * element type for Gson.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.TemplateContent;
import java.util.List;

/**
 * Message templates of one group.
 */
public class TemplateListParser extends GsonDataParser<List<TemplateContent>> {

    public TemplateListParser() {
        super(new TypeToken<List<TemplateContent>>() {
        }.getType());
    }
}
