/*
 * Base parser: turns a reply into the target type given at construction, first unwrapping a data
 * member when the reply is an object that has one. Subclasses pass a TypeToken type so generic
 * targets such as lists keep their element type.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import java.lang.reflect.Type;

/**
 * Reads a reply with Gson: the value under "data" when the reply is an object holding it, else
 * the whole reply.
 */
public class GsonDataParser<T> implements Parser<T> {
    private final Type type;

    public GsonDataParser(Type type) {
        this.type = type;
    }

    @Override
    public T parse(String response) throws DataParseError {
        try {
            JsonElement element = new JsonParser().parse(response);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // Any object with a data key is unwrapped: {"code":0,"data":[1]} reads [1], while
                // [1] or {"id":"x"} is read whole.
                if (object.has("data")) {
                    element = object.get("data");
                }
            }
            return GsonUtil.fromJson(element, type);
        } catch (DataParseError e) {
            throw e;
        } catch (Exception e) {
            throw new DataParseError(e);
        }
    }
}
