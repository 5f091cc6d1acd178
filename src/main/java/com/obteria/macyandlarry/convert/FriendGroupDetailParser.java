/*
 * Builds one FriendGroup from a group JSON object by copying its fixed set of string fields. When
 * a members array is present, each member is parsed into the friends group through FriendParser.
 * Other parsers reuse parseFriendGroupDetail for each element of a groups array.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendGroupDetailParser extends BaseParser {

    /**
     * Replaced by a fresh FriendGroup on every call, so a group already returned is not changed by
     * later calls.
     */
    private FriendGroup group;
    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        return parseFriendGroupDetail(jsonObject);
    }

    public FriendGroup parseFriendGroupDetail(JSONObject jsonObject){

        try{

            // optString returns an empty string for an absent key, so every property here gets a
            // value even when the input lacks it. The group_type key is stored through
            // setUserType.
            group  =  new FriendGroup();
            group.setGroupId(jsonObject.optString("id"));
            group.setGroupName(jsonObject.optString("name"));
            group.setCreatorId(jsonObject.optString("creator_id"));
            group.setMembersCount(jsonObject.optString("members_count"));
            group.setCreatedAt(jsonObject.optString("created_at"));
            group.setSave(jsonObject.optString("save"));
            group.setSetName(jsonObject.optString("set_name"));
            group.setHeaderImageUrl(jsonObject.optString("header_image_url"));
            group.setUserType(jsonObject.optString("group_type"));
            group.setSchool_id(jsonObject.optString("school_id"));
            group.setClass_id(jsonObject.optString("class_id"));
            group.setGrade_id(jsonObject.optString("grade_id"));
            group.teacher_in_charge = jsonObject.optString("teacher_in_charge");
            group.yjt_group_id = jsonObject.optString("yjt_group_id");
            // Without a members key, the friends property is left unset rather than set to an
            // empty group. Each element goes through parseFriend, which returns null on failure,
            // and that null is added as is.
            if(jsonObject.has("members")){
                JSONArray array = jsonObject.getJSONArray("members");
                Group<Friend> friendGroup = new Group<>();
                FriendParser parser = new FriendParser();
                for(int i=0; i < array.length(); i++){

                    JSONObject o = array.getJSONObject(i);
                    Friend friend  = parser.parseFriend(o);
                    friendGroup.add(friend);
                }
                group.setFriends(friendGroup);
            }
        }catch(Exception ex){
            // A failure, such as a non-object array element, ends parsing. The group is still
            // returned with whatever was set before the failure.
            ex.printStackTrace();
        }

        return group;
    }
}
