/*
 * Gives push tasks a pass-through lifecycle by default (load and save succeed, onAfter does
 * nothing) and one shared broadcast in notifyUser; subclasses override the steps they need. The id
 * helpers chain: buildRequestParam uses parseMessageIdArray, which uses parseMessageIds, so all
 * three read the "value" field of whatever JSON is passed in.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.database.MessageDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the push tasks. The payload is the push JSON: "message_type" gives the channel and
 * "value" the ids (a JSON array or a comma list) or the records.
 */
public abstract class BaseTask implements Task {
    protected Context context;
    protected JSONObject payload;
    protected int messageType;
    protected MessageDao messageDb;

    public BaseTask(Context context, JSONObject payload) {
        this.context = context;
        this.payload = payload;
        // Read once at construction; a missing message_type gives 0.
        this.messageType = payload.optInt("message_type");
        this.messageDb = new MessageDao();
    }

    @Override
    public boolean load() throws VolleyError, JSONException {
        return true;
    }

    @Override
    public boolean save() {
        return true;
    }

    /**
     * Lists showing messages reload on this broadcast.
     */
    @Override
    public void notifyUser() {
        context.sendBroadcast(new Intent("com.obteria.macyandlarry.activity.CHATLIST").putExtra("state", "haveMessage"));
    }

    @Override
    public void onAfter() {
    }

    /**
     * The ids named by "value", or null when there are none.
     */
    protected List<String> parseMessageIds(JSONObject json) {
        List<String> ids = new ArrayList<String>();
        String value = json.optString("value").trim();
        try {
            // A leading bracket selects JSON parsing. Each element is either an object, whose
            // message_id is taken (falling back to its id), or a plain value read as a string.
            // Example: [{"id":"7"},"9"] gives [7, 9].
            if (value.startsWith("[")) {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    ids.add(item != null ? item.optString("message_id", item.optString("id")) : array.getString(i));
                }
            } else {
                // Otherwise the value is a comma list: each piece is trimmed and blank pieces are
                // dropped, so " 3, ,4" gives [3, 4].
                for (String id : value.split(",")) {
                    if (id.trim().length() > 0) {
                        ids.add(id.trim());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON gives null, the same as no ids, so callers cannot tell the two apart.
            return null;
        }
        return ids.isEmpty() ? null : ids;
    }

    protected String[] parseMessageIdArray(JSONObject json) {
        List<String> ids = parseMessageIds(json);
        // A null from parseMessageIds becomes an empty array, so this method never returns null.
        return ids == null ? new String[0] : ids.toArray(new String[0]);
    }

    /**
     * The ids as the comma list the query endpoints take.
     */
    protected String buildRequestParam(JSONObject json) {
        // Ids are joined with commas and no spaces, and no ids gives an empty string. Example: [3,
        // 4] gives "3,4".
        StringBuilder param = new StringBuilder();
        for (String id : parseMessageIdArray(json)) {
            if (param.length() > 0) {
                param.append(",");
            }
            param.append(id);
        }
        return param.toString();
    }
}
