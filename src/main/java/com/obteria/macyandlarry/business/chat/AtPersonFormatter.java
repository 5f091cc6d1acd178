/*
 * saveAtPerson and getAtText share one preference per group. The first writes the time of opening,
 * and the second reads it back and counts received messages newer than it whose text contains "@"
 * followed by the user's real name. The comparison is done in SQL against the saved text, so it
 * orders correctly only if created_at is stored in the same yyyy-MM-dd HH:mm:ss form.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The "[有人@我]" mark of a group in the chat list. The key is the group id followed by
 * "at_person"; it holds the time the user last opened the group.
 */
public class AtPersonFormatter {
    private static final String SUFFIX = "at_person";
    private final Context context = UxinApplication.getContext();

    /**
     * Called when the group is opened: mentions received before now are seen.
     */
    public void saveAtPerson(String key) {
        // The fixed-width, year-first pattern makes text order the same as time order.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        PreferencesUtils.putString(context, key, now);
    }

    /**
     * "[有人@我]" when a message received since the last open mentions the user, else "".
     */
    public String getAtText(String key) {
        User user = ProcessUtil.getUser(context);
        // With no real name there is nothing to match, and a key without the suffix names no
        // group.
        if (user == null || TextUtils.isEmpty(user.getRealName()) || !key.endsWith(SUFFIX)) {
            return "";
        }
        // Example: the key "g42at_person" gives the group id "g42".
        String groupId = key.substring(0, key.length() - SUFFIX.length());
        String seenAt = PreferencesUtils.getString(context, key, "");
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getInstance(context).getReadableDatabase().rawQuery(
                    "select count(*) from message where group_id=? and is_come=1 and created_at>? and content like ?",
                    new String[]{groupId, seenAt, "%@" + user.getRealName() + "%"});
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return "[有人@我]";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }
}
