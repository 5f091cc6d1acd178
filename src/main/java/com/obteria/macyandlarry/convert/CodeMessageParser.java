/*
 * Reads the nested status object of a response into a CodeMessage that holds its code and message
 * strings; parse simply forwards to parseCodeMessage.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.CodeMessage;

import org.json.JSONObject;

public class CodeMessageParser extends BaseParser {
    /**
     * Kept across calls. When the input has no status key, the method returns whatever the
     * previous call on this parser built, or null on the first call.
     */
    private CodeMessage codeMessage;
    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        return parseCodeMessage(jsonObject);
    }


    /**
     * 解析字符串 返回一个CODEMESSAGE 通用解析
     */
    public CodeMessage parseCodeMessage(JSONObject jsonObject) {

        try {
            if (jsonObject.has("status")) {
                codeMessage = new CodeMessage();
                JSONObject object = jsonObject.getJSONObject("status");
                // Code and message are each optional, and a missing key leaves that property
                // unset. If getString throws, the catch below handles it and the object filled so
                // far is returned.
                if (object.has("code")) {

                    codeMessage.setCode(object.getString("code"));
                }

                if (object.has("message")) {

                    codeMessage.setMessage(object.getString("message"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return codeMessage;
    }
}
