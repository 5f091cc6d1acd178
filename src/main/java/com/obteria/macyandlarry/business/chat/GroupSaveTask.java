/*
 * Renames stored groups from a payload whose value field holds a JSON array of group_id and
 * group_name pairs. The work happens in load, right after the base load. save only runs the base
 * save and reports success.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.database.GroupDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSaveTask extends BaseTask {

    public GroupSaveTask(Context c, JSONObject jsonObject) {
        super(c, jsonObject);
    }

    /**
     * Returns the result of the last rename only. With three entries whose last update returns
     * false, the call returns false, and an empty array also gives false. A missing group_id or
     * group_name throws JSONException and stops the loop.
     */
    private boolean saveGroups(Context context, JSONObject jsonObject) throws JSONException {
        JSONArray array;
        boolean marking = false;

        String json = jsonObject.getString("value");
        array = new JSONArray(json);

        if (array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String groupId = obj.getString("group_id");
                String groupName = obj.getString("group_name");
                if (groupId != null) {
                    marking = new GroupDao().updateGroupName(context, groupId, groupName);
                }
            }
        }

        return marking;
    }

    @Override
    public boolean load() throws VolleyError, JSONException {
        super.load();
        return saveGroups(context, payload);
    }

    @Override
    public boolean save() {
        super.save();
        return true;
    }
}
