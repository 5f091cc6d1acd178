/*
 * Fetches the comments of one theme through ThemeApi and stores them locally. Unlike the
 * payload-driven tasks, it implements Task directly from a context and a theme id. Its notifyUser
 * and onAfter do nothing.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.database.ThemeCommentDao;
import com.obteria.macyandlarry.entity.ThemeComment;

import java.util.List;

public class ThemeCommentTask implements Task {
    private Context context;
    private int themeId;
    private List<ThemeComment> comments;

    public ThemeCommentTask(Context context, int themeId) {
        this.themeId = themeId;
        this.context = context;
    }

    @Override
    public boolean load() throws VolleyError {
        comments = ThemeApi.queryComments(context, themeId);
        return comments != null;
    }

    @Override
    public boolean save() {
        // Returns false both when load got no comments and when the DAO save fails.
        if (comments != null) {
            return new ThemeCommentDao().saveComments(comments);
        }
        return false;
    }

    @Override
    public void notifyUser() {
    }

    @Override
    public void onAfter() {

    }

}
