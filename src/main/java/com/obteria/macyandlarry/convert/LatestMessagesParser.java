/*
 * Turns each array element back into text and lets Gson build a Message from it.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New chat messages: {"messages":[message…]}, each read by Gson. Null when the key is absent.
 */
public class LatestMessagesParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        Group<Message> messages = null;
        try {
            // A missing key leaves the result null, while an empty array gives an empty Group.
            if (jsonObject.has("messages")) {
                messages = new Group<>();
                JSONArray array = jsonObject.getJSONArray("messages");
                for (int i = 0; i < array.length(); i++) {
                    messages.add(GsonUtil.fromJson(array.getJSONObject(i).toString(), Message.class));
                }
            }
        } catch (Exception e) {
            // A failure partway through keeps what was already added: an error at element 3
            // returns the first three messages.
            e.printStackTrace();
        }
        return messages;
    }
}
