/*
 * Maps a JSON user profile to a Friend. parseFriend accepts either a wrapper whose "profile" key
 * holds the profile or the bare profile object, and passes the chosen object to parseFriendObject,
 * which copies each known key that is present. Exceptions are logged and rethrown as
 * DataParseError, and parse exposes parseFriend through the Parser interface.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.entity.Friend;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class FriendParser implements Parser{
	/**
	 * The Friend is created only when "school_id" is present, so an object with none of the listed
	 * keys returns null.
	 */
	private Friend parseFriendObject(JSONObject jsonObj) throws DataParseError {
		Friend rc=null;
		try{
			if(jsonObj.has("school_id")){
				rc=new Friend();
				rc.setSchool_id(jsonObj.getString("school_id"));
			}
			if(jsonObj.has("user_type")){
				rc.setType(jsonObj.getString("user_type"));
			}
			if(jsonObj.has("id")){
				rc.setUserId(jsonObj.getString("id"));
			}
			if(jsonObj.has("sex")){
				rc.setGender(jsonObj.getString("sex"));
			}
			if(jsonObj.has("real_name")){
				rc.setRealName(jsonObj.getString("real_name"));
			}
			// The JSON "name" key fills the register name; the real name comes only from
			// "real_name".
			if(jsonObj.has("name")){
				rc.setRegisterName(jsonObj.getString("name"));
			}
			if(jsonObj.has("header_image_url")){
				rc.setHeader_image_url(jsonObj.getString("header_image_url"));
			}
			if(jsonObj.has("sign")){
				rc.setSign(jsonObj.getString("sign"));
			}
			if(jsonObj.has("subject")){
				// subject is assigned directly to the field rather than through a setter.
				rc.subject = jsonObj.getString("subject");
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new DataParseError(ex);
		}
		return rc;
	}
	
	public Friend parseFriend(String response) throws DataParseError {
		Friend rc = null;
		try{
			JSONObject jsonObj = new JSONObject(response);
			// For example, {"profile":{"id":"5"}} is read from the inner object, while {"id":"5"}
			// is read as it stands.
			if(jsonObj.has("profile")){
				rc = parseFriendObject(jsonObj.getJSONObject("profile"));
			}else{
				rc = parseFriendObject(jsonObj);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw new DataParseError(ex);	
		}
		return rc;
	}

	@Override
	public Object parse(String response) throws DataParseError {
		return parseFriend(response);
	}
}
