/*
 * Turns a JSON response into a CodeMessage built from the "code" and "message" strings in its
 * "status" object. A response without "status" yields null, and any parse failure is logged and
 * rethrown as DataParseError.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.entity.CodeMessage;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class CodeMessageParser2 implements Parser{

	public CodeMessage parseCodeMessage(String resp) throws DataParseError {
		CodeMessage rc = null;
		try{
			JSONObject jsonObj = new JSONObject(resp);			
			// When "status" is present, both of its keys are required: getString throws on an
			// absent key, and the catch block turns that into a DataParseError.
			if(jsonObj.has("status")){	
				JSONObject jsonObject = jsonObj.getJSONObject("status");
				rc = new CodeMessage();
				rc.setCode(jsonObject.getString("code"));
				rc.setMessage(jsonObject.getString("message"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw new DataParseError(ex);
		}
		return rc;
	}

	@Override
	public Object parse(String resp) throws DataParseError {
		return parseCodeMessage(resp);
	}
}
