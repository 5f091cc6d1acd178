package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every profile of a school: {"users_profile":[friend…]}. Null when the key is absent.
 */
public class AllUserProfilesParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        Group<Friend> friends = null;
        try {
            if (jsonObject.has("users_profile")) {
                friends = new Group<>();
                FriendParser parser = new FriendParser();
                JSONArray array = jsonObject.getJSONArray("users_profile");
                for (int i = 0; i < array.length(); i++) {
                    friends.add(parser.parseFriend(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return friends;
    }
}
