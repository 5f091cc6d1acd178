/*
 * Parses a payload array of text messages into unread incoming Message objects and drops any
 * already stored under the same message id and type. It inserts the rest in one batch and notifies
 * about the first of them. load fills the messages list and save and notifyUser read it.
 * FeedbackMessageTask refills the list with its own load.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.NotifiyHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListTask extends BaseTask {


    protected List<Message> messages = new Group<>();

    public MessageListTask(Context c, JSONObject jsonObject) {
        super(c, jsonObject);
    }

    @Override
    public boolean load() throws JSONException {
        JSONArray array;
        array = new JSONArray(payload.getString("value"));

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            Message message = new Message();
            message.setContent(obj.getString("message_text"));
            message.setCreated_at(obj.optString("created_at"));
            message.setSender_id(obj.optString("sender_id"));
            message.setMessage_type(messageType);
            message.setMessage_id(obj.optString("id"));
            message.is_read = 0;
            message.is_come = 1;

            // Entries with no id field get an empty message id from optString, and the store is
            // still checked with that empty id.
            Message result = messageDb.findByMessageIdAndType(message.getMessage_id(), message.getMessage_type());
            if (result == null) {
                messages.add(message);
            }
        }
        return true;
    }

    @Override
    public boolean save() {
        // A null list counts as failure, and an empty list as success with nothing written.
        // Otherwise the result of the batch insert is returned.
        if (messages != null) {
            if (messages.size() > 0) {
                return messageDb.insertMessages(messages);
            } else if (messages.size() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void notifyUser() {
        try {
            if (messages != null && messages.size() > 0) {
                super.notifyUser();
                // Only the first new message is shown, so three new messages give one notification
                // for the first.
                Message message = messages.get(0);
                new NotifiyHelper().showNotification(context, message);
            }
        } catch (Exception e) {
            return;
        }
    }
}
