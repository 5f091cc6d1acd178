/*
 * Fetches the first page of homework themes for the payload's request and rewrites them locally.
 * save first passes every returned theme's message_id to updateReadStatusByIds with 0. It then
 * saves the themes through MessageThemeDao.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.MessageTheme;

import java.util.List;

import org.json.JSONObject;

public class ThemeDeleteTask extends BaseTask {
    private List<MessageTheme> themes;

    public ThemeDeleteTask(Context c, JSONObject jsonObject) {
        super(c, jsonObject);
    }

    private void deleteLocalThemes() {
        String[] ids = new String[themes.size()];
        for (int i = 0; i < themes.size(); i++) {
            ids[i] = themes.get(i).message_id;
        }
        new HwContentDao().updateReadStatusByIds(ids, 0);
    }

    @Override
    public boolean load() throws VolleyError {
        // Always requests page 0, while ThemeSaveTask takes a page number.
        themes = ThemeApi.queryHomework(context, buildRequestParam(payload), 0);
        return themes != null;
    }

    @Override
    public boolean save() {
        try {
            if (themes != null) {
                deleteLocalThemes();
                new MessageThemeDao().saveThemes(themes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reports success even when load failed or saving threw.
        return true;
    }
}
