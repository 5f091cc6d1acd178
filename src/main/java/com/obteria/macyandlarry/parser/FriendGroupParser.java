/*
 * Reads a group from JSON, setting each field only when its key is present. Present values are
 * read with getString, so absent fields stay unset instead of becoming empty strings. A "members"
 * array is turned into a Group of Friend through the convert package's FriendParser. Failures are
 * logged and rethrown as DataParseError.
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

public class FriendGroupParser implements Parser{

	public FriendGroup parseFriendGroup(String response) throws DataParseError {

		FriendGroup rc=null;
		try{
			JSONObject jsonObj = new JSONObject(response);			
			// The group object is created only in this branch, when "id" is present, so JSON that
			// has none of the listed keys returns null.
			if(jsonObj.has("id")){	
				rc=new FriendGroup();
				String groupId= jsonObj.getString("id");
				rc.setGroupId(groupId);
			}
			// Unlike FriendGroupDetailParser, this parser never reads "group_type", so the user
			// type is not set.
			if(jsonObj.has("school_id")){
				rc.setSchool_id(jsonObj.getString("school_id"));
			}
			if(jsonObj.has("class_id")){
				rc.setClass_id(jsonObj.getString("class_id"));
			}
			if(jsonObj.has("grade_id")){
				rc.setGrade_id(jsonObj.getString("grade_id"));
			}
			if(jsonObj.has("name")){
				rc.setGroupName(jsonObj.getString("name"));
			}
			if(jsonObj.has("creator_id")){
				rc.setCreatorId(jsonObj.getString("creator_id"));
			}
			if(jsonObj.has("members_count")){
				rc.setMembersCount(jsonObj.getString("members_count"));
			}
			if(jsonObj.has("created_at")){
				rc.setCreatedAt(jsonObj.getString("created_at"));
			}
			if(jsonObj.has("save")){
				rc.setSave(jsonObj.getString("save"));
			}
			if(jsonObj.has("set_name")){
				rc.setSetName(jsonObj.getString("set_name"));
			}
			if(jsonObj.has("header_image_url")){
				rc.setHeaderImageUrl(jsonObj.getString("header_image_url"));
			}
			// Members are added in array order. getJSONObject throws if any element is not an
			// object, which aborts the whole parse.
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
	public Object parse(String response) throws DataParseError {
		return parseFriendGroup(response);
	}
}
