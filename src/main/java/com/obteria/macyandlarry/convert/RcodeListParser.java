/*
 * Delegates to GsonDataParser with the type List<ResFileEntity>. The anonymous TypeToken subclass
 * keeps the generic element type, which a plain class literal would lose.
 */
package com.obteria.macyandlarry.convert;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.obteria.macyandlarry.pojo.ResFileEntity;

import java.util.List;

/**
 * The resources a web page asks to download: [{name, format, size, url}…] (or under "data").
 * Null when the text cannot be read.
 */
public class RcodeListParser {

    public List<ResFileEntity> parse(String params) {
        try {
            return new GsonDataParser<List<ResFileEntity>>(new TypeToken<List<ResFileEntity>>() {
            }.getType()).parse(params);
        } catch (Exception e) {
            // Any parse failure is printed and becomes null, never an empty list.
            e.printStackTrace();
            return null;
        }
    }
}
