/*
 * Fetches leave reply statuses through ThemeApi for the message ids in the payload and writes each
 * status onto the matching local message theme. The ids are parsed once, in the constructor, and
 * load needs them to be non-null. save first calls markReadByIds with 0 for the ids already
 * stored, then applies each returned status.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.LeaveStatus;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.util.BeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeaveStatusTask extends BaseTask {

    private final MessageThemeDao database = new MessageThemeDao();
    private final List<String> messageIds;
    private List<LeaveStatus> statuses;

    public LeaveStatusTask(Context c, JSONObject jsonObject) {
        super(c, jsonObject);
        messageIds = parseMessageIds(jsonObject);
    }

    /**
     * Looks each payload id up in the theme table and keeps only the ids found. It passes them to
     * markReadByIds with 0, and makes no call when none are found.
     */
    private void removeExisting() {
        MessageThemeDao database = new MessageThemeDao();
        List<String> requestIds = new ArrayList<>();
        for (int i = 0; i < messageIds.size(); i++) {
            MessageTheme theme = database.loadById(messageIds.get(i));
            if (theme != null) {
                requestIds.add(theme.id);
            }
        }

        if (BeanUtils.noEmptyList(requestIds)) {
            new MessageThemeDao().markReadByIds(requestIds.toArray(new String[0]), 0);
        }
    }

    @Override
    public boolean load() throws VolleyError {
        if (messageIds == null) {
            return false;
        }
        statuses = ThemeApi.queryReplyStatus(context, buildRequestParam(payload));
        return statuses != null;
    }

    @Override
    public boolean save() {
        if (statuses != null) {
            removeExisting();
            for (int i = 0; i < statuses.size(); i++) {
                LeaveStatus status = statuses.get(i);
                database.updateLeaveStatus(status.message_id, status.status);
            }

        }
        // Returns true even when load produced no statuses.
        return true;
    }
}
