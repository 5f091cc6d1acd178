/*
 * Reads a friend list from either a friends array or a data array into a Group of Friend objects,
 * parsing each element with FriendParser.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListParser extends BaseParser {

    /**
     * Kept across calls. When neither key is present, the previous call's list is returned, or
     * null on the first call.
     */
    private Group<Friend> friends;

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        return parseFriendList(jsonObject);
    }

    public Group<Friend> parseFriendList(JSONObject jsonObject){

        try {
            if (jsonObject.has("friends")) {
                friends = new Group<>();
                FriendParser parser = new FriendParser();
                JSONArray array = jsonObject.getJSONArray("friends");
                for (int i = 0; i < array.length(); i++) {

                    JSONObject friendObject = array.getJSONObject(i);
                    Friend friend = parser.parseFriend(friendObject);
                    friends.add(friend);
                }
            }

            // Checked after friends, and it builds a new group, so when both keys exist the data
            // list wins. For example, friends with one entry and data with two yields only the two
            // data entries.
            if (jsonObject.has("data")) {
                friends = new Group<>();
                FriendParser parser = new FriendParser();
                JSONArray array = jsonObject.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {

                    JSONObject friendObject = array.getJSONObject(i);
                    Friend friend = parser.parseFriend(friendObject);
                    friends.add(friend);
                }
            }
        } catch (Exception e) {

            // A bad element stops the loop, and the list built so far is returned.
            e.printStackTrace();
        }


        return friends;
    }
}
