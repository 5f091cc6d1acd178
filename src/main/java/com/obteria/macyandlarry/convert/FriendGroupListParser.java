/*
 * Turns a response's groups array into a Group of FriendGroup objects, handing each element to
 * FriendGroupDetailParser.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendGroupListParser extends BaseParser {

    /**
     * Kept across calls and replaced only when the input has a groups key. Otherwise the call
     * returns the previous result, or null on the first call.
     */
    private Group<FriendGroup> groups;

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        return parseFriendGroupList(jsonObject);
    }


    public Group<FriendGroup> parseFriendGroupList(JSONObject jsonObject){

        try {

            if (jsonObject.has("groups")) {

                JSONArray jsonArray = jsonObject.getJSONArray("groups");
                // One detail parser serves all elements. It builds a new FriendGroup per call, so
                // the entries stay distinct.
                FriendGroupDetailParser parser = new FriendGroupDetailParser();
                groups = new Group<FriendGroup>();
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object = jsonArray.getJSONObject(i);
                    FriendGroup friendGroup = parser.parseFriendGroupDetail(object);
                    groups.add(friendGroup);

                }
            }
        } catch (Exception e) {
            // An element that fails to read stops the loop, and the groups added so far are
            // returned.
            e.printStackTrace();
        }

        return groups;
    }
}
