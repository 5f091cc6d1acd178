/*
 * Parses a response whose "groups" array holds group objects. Each element goes to the convert
 * package's FriendGroupDetailParser, and the results are collected in array order into a Group.
 * The method returns null when "groups" is absent and an empty Group when the array is empty.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.convert.FriendGroupDetailParser;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendGroupListParser implements Parser{
	
	public Group<FriendGroup> parseFriendGroupList(String resp) throws DataParseError {
		
		Group<FriendGroup> rc=null;
		try{
			JSONObject jsonObj = new JSONObject(resp);			
			if(jsonObj.has("groups")){	
				JSONArray jsonArray = jsonObj.getJSONArray("groups");
				FriendGroupDetailParser converter =new FriendGroupDetailParser();
				rc = new Group<FriendGroup>();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					FriendGroup friend=converter.parseFriendGroupDetail(jsonObject);
					rc.add(friend);
				}
			}
			
		}catch(JSONException ex){
			throw new DataParseError(ex);
		}
		return rc;
	}

	@Override
	public Object parse(String response) throws DataParseError {
		return parseFriendGroupList(response);
	}
}
