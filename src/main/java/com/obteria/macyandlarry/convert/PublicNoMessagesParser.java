/*
 * Uses the same loop as LatestMessagesParser, but each array element becomes an SnSendmessagelog
 * built by Gson.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.SnSendmessagelog;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * School-account messages: {"messages":[{id, schoolId, createTime, content}…]}. Null when the key
 * is absent.
 */
public class PublicNoMessagesParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        Group<SnSendmessagelog> logs = null;
        try {
            // A missing key returns null; an empty array returns an empty Group.
            if (jsonObject.has("messages")) {
                logs = new Group<>();
                JSONArray array = jsonObject.getJSONArray("messages");
                for (int i = 0; i < array.length(); i++) {
                    logs.add(GsonUtil.fromJson(array.getJSONObject(i).toString(), SnSendmessagelog.class));
                }
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, and the entries parsed before the failing
            // one are still returned.
            e.printStackTrace();
        }
        return logs;
    }
}
