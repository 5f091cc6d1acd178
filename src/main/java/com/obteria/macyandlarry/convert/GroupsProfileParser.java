/*
 * Reads the groups array nested inside a groups_profile object into a Group of FriendGroup,
 * handing each element to FriendGroupDetailParser.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsProfileParser extends BaseParser {

    /**
     * Kept across calls and replaced only when both groups_profile and its inner groups key exist.
     * Otherwise the previous result, or null, is returned.
     */
    private Group<FriendGroup> groups;

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        return parseGroupsProfile(jsonObject);
    }


    public Group<FriendGroup> parseGroupsProfile(JSONObject jsonObject){

        try {
            if (jsonObject.has("groups_profile")) {
                JSONObject object = jsonObject.getJSONObject("groups_profile");
                // Input shaped like {groups_profile:{groups:[...]}} reaches the loop. A top-level
                // groups array on its own is ignored.
                if(object.has("groups")){

                    JSONArray jsonArray = object.getJSONArray("groups");
                    FriendGroupDetailParser parser = new FriendGroupDetailParser();
                    groups = new Group<FriendGroup>();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject FriendGroupObject = jsonArray.getJSONObject(i);
                        FriendGroup friendGroup = parser.parseFriendGroupDetail(FriendGroupObject);
                        groups.add(friendGroup);

                    }
                }

            }
        } catch (Exception e) {
            // A bad element stops the loop, and the groups added before it are returned.
            e.printStackTrace();
        }

        return groups;
    }
}
