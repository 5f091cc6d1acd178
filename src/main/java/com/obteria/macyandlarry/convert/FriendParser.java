/*
 * Maps a user JSON object to a Friend, whether the object is flat or wrapped in a profile object.
 * Other parsers call parseFriend for each member or friend entry.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Friend;

import org.json.JSONObject;

public class FriendParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jo) {

        return parseFriend(jo);
    }


    /**
     * optString gives an empty string for an absent key, so each property is filled. The key
     * mapping is not one to one by name: user_type goes to type, sex to gender and name to the
     * register name.
     */
    private Friend parseFriendFields(JSONObject jsonObject){
        Friend friend;
        try{
            friend = new Friend();
            friend.setSchool_id(jsonObject.optString("school_id"));
            friend.setType(jsonObject.optString("user_type"));
            friend.setUserId(jsonObject.optString("id"));
            friend.setGender(jsonObject.optString("sex"));
            friend.setRealName(jsonObject.optString("real_name"));
            friend.setRegisterName(jsonObject.optString("name"));
            friend.setHeader_image_url(jsonObject.optString("header_image_url"));
            friend.setMobile(jsonObject.optString("mobile"));
            friend.setSign(jsonObject.optString("sign"));
            friend.setChildren_account(jsonObject.optString("children_account"));
        }catch(Exception ex){

            ex.printStackTrace();
            // Any failure discards the partial Friend, and null is returned.
            friend = null;
        }

        return friend;
    }

    /**
     * 好友数据可能嵌套在profile字段中
     */
    public Friend parseFriend(JSONObject jsonObject) {
         Friend user = null;
        try {

            // When profile exists but is not an object, getJSONObject throws, the catch below runs
            // and null is returned. The outer fields are not read in that case.
            if (jsonObject.has("profile")) {
                JSONObject jo = jsonObject.getJSONObject("profile");
                user = parseFriendFields(jo);
            }else{
                user = parseFriendFields(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

}
