/*
 * Fetches one page of homework themes for the payload's request and stores them, then updates each
 * theme's content rows. Page 0 is used unless the second constructor supplies another. save saves
 * the themes, marks each theme that has a message id as submitted, and finally marks the whole
 * list unread.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.MessageTheme;

import java.util.List;

import org.json.JSONObject;

public class ThemeSaveTask extends BaseTask {
    private List<MessageTheme> themes;
    private Integer pageNo = 0;

    public ThemeSaveTask(Context c, JSONObject jsonObject) {
        super(c, jsonObject);
    }

    public ThemeSaveTask(Context c, JSONObject jsonObject, Integer pageNo) {
        super(c, jsonObject);
        this.pageNo = pageNo;
    }

    @Override
    public boolean load() throws VolleyError {
        themes = ThemeApi.queryHomework(context, buildRequestParam(payload), pageNo);
        return themes != null;
    }

    @Override
    public boolean save() {
        boolean isSuccess = false;
        try {
            if (themes != null) {
                MessageThemeDao database = new MessageThemeDao();
                HwContentDao hwContentDao = new HwContentDao();
                isSuccess = database.saveThemes(themes);
                for (MessageTheme theme : themes) {
                    String messageId = theme.message_id;
                    // Themes without a message_id are skipped here but still go to markAsUnread
                    // below.
                    if (!TextUtils.isEmpty(messageId)) {
                        hwContentDao.markSubmitted(messageId);
                    }
                }
                new HwContentDao().markAsUnread(themes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If saveThemes threw, this stays false. If a later step threw, the result of saveThemes
        // is returned.
        return isSuccess;
    }
}
