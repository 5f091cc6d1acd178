/*
 * Converts the "users_profile" array of a response into a Group of Friend, one entry per element
 * in array order, using the convert package's FriendParser on each object. A missing key gives
 * null and an empty array gives an empty Group. Errors are logged and rethrown as DataParseError.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.convert.FriendParser;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListParser2 implements Parser{

	public Group<Friend> parseFriendList(String response) throws DataParseError {
		Group<Friend> rc = null;
		try{
			JSONObject jsonObj = new JSONObject(response);
			if(jsonObj.has("users_profile")){
				rc = new Group<Friend>();
				FriendParser converter =new FriendParser();
				JSONArray jsonArray = jsonObj.getJSONArray("users_profile");
				for(int i=0;i<jsonArray.length();i++){
					// A non-object element makes getJSONObject throw, so one bad entry fails the
					// whole list rather than being skipped.
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Friend friend=converter.parseFriend(jsonObject);
					rc.add(friend);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw new DataParseError(ex);
		}
		return rc;
	}
	
	@Override
	public Object parse(String response) throws DataParseError {
		return parseFriendList(response);
	}

}
