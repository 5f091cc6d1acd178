/*
 * Keeps a parent's homework reply: drafts live in the MessageThemeDao store, and submission and
 * edits go through ThemeEditApi. Submit passes ThemeEditApi a LocalProcessor, so the local store
 * is rewritten from the server's result. Modify has no such step: the caller stores the edit with
 * saveModified once the server has accepted it.
 */
package com.obteria.macyandlarry.business.homework.mvp.send;

import android.content.Context;

import com.android.volley.Response;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.message.ThemeEditApi;
import com.valrivel.common.http.listener.LocalProcessor;

/**
 * 家长提交、修改作业及草稿
 */
public class SendModel {

    /** 该作业未提交的草稿，没有时为 null */
    public MessageTheme loadDraft(String messageId) {
        MessageTheme theme = new MessageThemeDao().findByMessageId(messageId);
        // A stored theme counts as a draft only when its statu equals AppConfig.STATU_VALID and
        // is_submit is 0; any other stored theme yields null.
        if (theme != null && theme.statu == AppConfig.STATU_VALID && theme.is_submit == 0) {
            return theme;
        }
        return null;
    }

    public boolean saveDraft(MessageTheme theme) {
        return new MessageThemeDao().saveTheme(theme);
    }

    public void submit(final MessageTheme theme, Response.Listener<MessageTheme> listener, Response.ErrorListener errorListener) {
        ThemeEditApi.submitTheme(theme, listener, errorListener, new LocalProcessor<MessageTheme>() {
            @Override
            public void save2Local(Context context, MessageTheme result) {
                MessageThemeDao dao = new MessageThemeDao();
                // The unsubmitted copy for this type and message is deleted before the submitted
                // theme is written.
                dao.deleteUnsubmitted(theme.message_type, theme.message_id);
                // Uses the server's copy when it carries an id; a null reply, or one without an
                // id, falls back to the theme that was sent.
                dao.submitTheme(result != null && result.id != null ? result : theme);
                // Also flags the stored homework with the same message_id in HwContentDao.
                new HwContentDao().markSubmitted(theme.message_id);
            }
        });
    }

    public void modify(final MessageTheme theme, Response.Listener<MessageTheme> listener, Response.ErrorListener errorListener) {
        // No local processor here, so the stored theme changes only when saveModified is called.
        ThemeEditApi.editTheme(theme, listener, errorListener);
    }

    public void saveModified(MessageTheme theme) {
        new MessageThemeDao().updateTheme(theme);
    }
}
