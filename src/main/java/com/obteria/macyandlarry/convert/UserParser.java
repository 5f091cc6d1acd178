/*
 * Unwraps "profile" when it is present and hands that object to parser.UserParser.parseUser. Any
 * exception is printed and gives null.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;

import org.json.JSONObject;

/**
 * The signed-in user (same keys as parser.UserParser); it may be wrapped in "profile".
 */
public class UserParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        try {
            JSONObject json = jsonObject.has("profile") ? jsonObject.getJSONObject("profile") : jsonObject;
            // The fully qualified name is needed because this class has the same simple name.
            return new com.obteria.macyandlarry.parser.UserParser().parseUser(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
