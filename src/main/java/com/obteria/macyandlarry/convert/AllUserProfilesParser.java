/*
 * Passes the whole reply, turned back into text, to FriendListParser2. Any exception is printed
 * and becomes null, so callers must check for null rather than catch an exception.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.parser.FriendListParser2;

import org.json.JSONObject;

/**
 * Every profile of a school: {"users_profile":[friend…]}. Null when the key is absent.
 */
public class AllUserProfilesParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        try {
            return new FriendListParser2().parseFriendList(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
