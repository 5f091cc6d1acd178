/*
 * Turns a feedback payload into unread incoming messages of type 20. It keeps MessageListTask's
 * message list, save and notification, and replaces only its load. Each entry's text is stored as
 * JSON content. Each message gets a made-up negative id instead of a server id, and entries are
 * not checked against messages already stored.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;
import android.text.TextUtils;

import com.obteria.macyandlarry.entity.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackMessageTask extends MessageListTask{
    public FeedbackMessageTask(Context c, JSONObject jsonObject) {
        super(c, jsonObject);
        this.messageType = 20;
    }

    @Override
    public boolean load() throws JSONException {
        JSONArray array;
        array = new JSONArray(payload.getString("value"));

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            Message message = new Message();
            String bodyJson = obj.getString("message_text");
            // Text that already contains the word content is stored as it is. Anything else,
            // including an empty string, is wrapped as {"content": text, "subtype": "501"}.
            if(!TextUtils.isEmpty(bodyJson) && bodyJson.contains("content")){
                message.setContent(obj.getString("message_text"));
            }else{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content",obj.getString("message_text"));
                jsonObject.put("subtype","501");
                message.setContent(jsonObject.toString());
            }

            message.setCreated_at(obj.optString("created_at"));
            message.setSender_id(obj.optString("sender_id"));
            message.setMessage_type(messageType);
            message.is_read = 0;
            message.is_come = 1;
            // Example: at 5000 ms, entry 2 gets "-5002". Adding i keeps ids apart when several
            // entries are built in the same millisecond.
            message.message_id = -(System.currentTimeMillis() + i)+"";
            messages.add(message);
        }
        return true;
    }
}
