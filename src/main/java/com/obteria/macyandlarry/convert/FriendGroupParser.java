/*
 * Builds one FriendGroup from a group JSON object, reading each field only when its key is
 * present, and parses any members array into friends with FriendParser. Unlike
 * FriendGroupDetailParser, an absent key leaves the group's default in place instead of writing an
 * empty string. teacher_in_charge and yjt_group_id are not read here.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendGroupParser extends BaseParser {
    /**
     * Replaced with a new FriendGroup at the start of every call, so the returned value never
     * carries fields from an earlier input.
     */
    private FriendGroup friendGroup;
    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {

        return parseFriendGroup(jsonObject);
    }


    public FriendGroup parseFriendGroup(JSONObject jsonObject){

        try {
            friendGroup = new FriendGroup();
            // has guards each getString, so a missing key is skipped. If getString throws, the
            // catch ends parsing and the fields after it stay unset.
            if (jsonObject.has("id")) {
                friendGroup.setGroupId(jsonObject.getString("id"));
            }

            if (jsonObject.has("school_id")) {

                friendGroup.setSchool_id(jsonObject.getString("school_id"));

            }

            // The group_type key is stored through setUserType.
            if (jsonObject.has("group_type")) {

                friendGroup.setUserType(jsonObject.getString("group_type"));
            }

            if (jsonObject.has("class_id")) {

                friendGroup.setClass_id(jsonObject.getString("class_id"));
            }

            if (jsonObject.has("grade_id")) {

                friendGroup.setGrade_id(jsonObject.getString("grade_id"));
            }

            if (jsonObject.has("name")) {

                friendGroup.setGroupName(jsonObject.getString("name"));
            }

            if (jsonObject.has("creator_id")) {

                friendGroup.setCreatorId(jsonObject.getString("creator_id"));
            }

            if (jsonObject.has("members_count")) {

                friendGroup.setMembersCount(jsonObject.getString("members_count"));
            }

            if (jsonObject.has("created_at")) {

                friendGroup.setCreatedAt(jsonObject.getString("created_at"));
            }

            if (jsonObject.has("save")) {

                friendGroup.setSave(jsonObject.getString("save"));
            }

            if (jsonObject.has("set_name")) {

                friendGroup.setSetName(jsonObject.getString("set_name"));
            }

            if (jsonObject.has("header_image_url")) {

                friendGroup.setHeaderImageUrl(jsonObject.getString("header_image_url"));
            }

            // Each member goes through parseFriend, which handles a nested profile object and
            // yields null on failure. Nulls are added to the group unchanged.
            if (jsonObject.has("members")) {

                JSONArray array = jsonObject.getJSONArray("members");
                Group<Friend> friends = new Group<>();
                FriendParser parser = new FriendParser();
                for (int i = 0; i < array.length(); i++) {

                    JSONObject entityObject = array.getJSONObject(i);
                    Friend friend = parser.parseFriend(entityObject);
                    friends.add(friend);
                }

                friendGroup.setFriends(friends);
            }
        } catch (Exception e) {
            // The partly filled group is still returned after a failure, never null, because it is
            // created before any read.
            e.printStackTrace();
        }
        return friendGroup;
    }
}
