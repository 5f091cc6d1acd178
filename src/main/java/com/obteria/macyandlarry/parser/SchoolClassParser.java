/*
 * Reads a list of SSOClassInfo, unwrapped from data when present; the TypeToken makes Gson build
 * SSOClassInfo elements.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import java.util.List;

/**
 * Classes the teacher teaches, from the school host.
 */
public class SchoolClassParser extends GsonDataParser<List<SSOClassInfo>> {

    public SchoolClassParser() {
        super(new TypeToken<List<SSOClassInfo>>() {
        }.getType());
    }
}
