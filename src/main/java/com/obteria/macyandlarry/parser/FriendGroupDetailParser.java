/*
 * Builds one FriendGroup from a JSON group object by copying its scalar fields. When a "members"
 * array exists, each member is converted through the convert package's FriendParser and the
 * results are collected into a Group of Friend. Any failure, including text that is not a JSON
 * object, is logged and rethrown as DataParseError; parse exposes the method through the Parser
 * interface.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.convert.FriendParser;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendGroupDetailParser implements Parser{

	public FriendGroup parseFriendGroupDetail(String response) throws DataParseError {


		FriendGroup rc = null;
		try{
			JSONObject jsonObj = new JSONObject(response);			
			// The result is created before any field is read, so valid JSON always gives a
			// non-null group. optString yields "" for absent keys, so {"id":"7"} gives group id
			// "7" and an empty name.
			rc=new FriendGroup();
			String groupId= jsonObj.optString("id");
			rc.setGroupId(groupId);
			rc.setGroupName(jsonObj.optString("name"));
			rc.setCreatorId(jsonObj.optString("creator_id"));
			rc.setMembersCount(jsonObj.optString("members_count"));
			rc.setCreatedAt(jsonObj.optString("created_at"));
			rc.setSave(jsonObj.optString("save"));
			rc.setSetName(jsonObj.optString("set_name"));
			rc.setHeaderImageUrl(jsonObj.optString("header_image_url"));
			// The JSON key "group_type" is stored as the group's user type.
			rc.setUserType(jsonObj.optString("group_type"));
			rc.setSchool_id(jsonObj.optString("school_id"));
			rc.setClass_id(jsonObj.optString("class_id"));
			rc.setGrade_id(jsonObj.optString("grade_id"));
			// Without a "members" key the friend list is left unset rather than set to an empty
			// Group; members keep the array's order.
			if(jsonObj.has("members")){
				JSONArray jsonArray = jsonObj.getJSONArray("members");
				Group<Friend> group = new Group<Friend>();	
				FriendParser converter =new FriendParser();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Friend friend=converter.parseFriend(jsonObject);
					group.add(friend);
				}
				rc.setFriends(group);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new DataParseError(ex);
		}
		return rc;
	}
	@Override
	public Object parse(String resp) throws DataParseError {
		return parseFriendGroupDetail(resp);
	}
}
