/*
 * Blocking data layer for notices. fetchLatest takes the newest page of ids from the notice list,
 * fetches those notices with their comments, and writes both to the local DAOs; loadPage only
 * reads the local store. Comment and notice actions call the server first and change local rows
 * only when that call did not throw, so a failure leaves local data as it was. request() runs a
 * synchronous SynRequest and turns a reported failure into a VolleyError.
 */
package com.obteria.macyandlarry.business.notice.history;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.database.ThemeCommentDao;
import com.obteria.macyandlarry.entity.BaseEntity;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.message.MessageApi;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;

import java.util.List;

/**
 * Notices (message type 10) with their comments. The server's newest page is stored locally; pages
 * are read from the local store. All calls block.
 */
public class NoticeHistoryModel {
    public static final int NOTICE_TYPE = 10;
    /**
     * Bounds only the server fetch; the size of a stored page comes from
     * MessageThemeDao.listByType.
     */
    private static final int PAGE_SIZE = 10;

    private final Context context;
    private final MessageThemeDao themeDao = new MessageThemeDao();
    private final ThemeCommentDao commentDao = new ThemeCommentDao();

    public NoticeHistoryModel(Context context) {
        this.context = context;
    }

    /**
     * Fetches the newest notices (ids from the notice list, then the notices with their comments)
     * and stores them.
     */
    public void fetchLatest() throws VolleyError {
        // Teachers ask with isSend set to 1, everyone else with 0.
        int isSend = ProcessUtil.getUser(context).isTeacher() ? 1 : 0;
        List<Message> messages = ThemeApi.queryMessageList(context, NOTICE_TYPE, null, PAGE_SIZE, 0, 0, isSend, null);
        // An empty or missing list returns without touching the local store, so notices already
        // stored remain.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // Ids are joined with commas, e.g. messages 5, 7 and 9 give "5,7,9", so one queryHomework
        // call covers the whole page.
        StringBuilder ids = new StringBuilder();
        for (Message message : messages) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(message.message_id);
        }
        List<MessageTheme> themes = ThemeApi.queryHomework(context, ids.toString(), 0);
        if (themes == null) {
            return;
        }
        for (MessageTheme theme : themes) {
            // Each theme's old comments are deleted first, so the stored set matches the server's
            // even when the server now has none.
            commentDao.deleteByThemeId(theme.id);
            if (theme.commentList != null && !theme.commentList.isEmpty()) {
                for (ThemeComment comment : theme.commentList) {
                    // Each comment is tagged with its theme's id before saving, so it is stored
                    // under that theme.
                    comment.theme_id = theme.id;
                }
                commentDao.saveComments(theme.commentList);
            }
        }
        // Themes are written after all their comments have been replaced.
        themeDao.saveThemes(themes);
    }

    /** A stored page, newest first, each notice with its comments. */
    public List<MessageTheme> loadPage(int offset) {
        return themeDao.listByType(offset, NOTICE_TYPE);
    }

    public ThemeComment sendComment(ThemeComment comment) throws VolleyError {
        ThemeComment sent = MessageApi.addComment(comment);
        // A null reply keeps the request's own comment, so the user's comment is still stored
        // locally.
        if (sent == null) {
            sent = comment;
        }
        // The server's text is kept when present; an empty one is replaced by the text that was
        // sent.
        if (TextUtils.isEmpty(sent.content)) {
            sent.content = comment.content;
        }
        // These fields always come from the comment that was sent, overwriting whatever the reply
        // carried.
        sent.theme_id = comment.theme_id;
        sent.true_name = comment.true_name;
        sent.relation_id = comment.relation_id;
        sent.relation_user_id = comment.relation_user_id;
        sent.reply_true_name = comment.reply_true_name;
        commentDao.saveComment(sent);
        return sent;
    }

    public void deleteComment(ThemeComment comment) throws VolleyError {
        VcomApi api = new VcomApi(BaseApi.getUrl(context, R.string.url_hw_del_comment));
        api.addParams("comment_id", comment.comment_id);
        api.addParams("user_id", BaseApi.getUserId());
        request(api);
        // Reached only when request() did not throw, so the local delete follows a successful
        // server call.
        commentDao.deleteByCommentOrRelation(comment.comment_id);
    }

    /** Deletes the notice on the server and hides it locally. */
    public void deleteNotice(MessageTheme theme) throws VolleyError {
        VcomApi api = new VcomApi(BaseApi.getUrl(context, R.string.url_delete_message));
        api.addParams("message_id", theme.message_id);
        api.addParams("user_id", BaseApi.getUserId());
        request(api);
        theme.statu = AppConfig.STATU_VALID;
        // The local update runs only after the server call returned without an error.
        themeDao.updateTheme(theme);
    }

    private void request(VcomApi api) throws VolleyError {
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        BaseEntity result = new SynRequest<BaseEntity>(context, api, future) {
        }.getResult();
        // A null result, or one without a status, passes as success; only an explicit non-success
        // status throws, carrying the server's message.
        if (result != null && result.status != null && !result.isSuccess()) {
            throw new VolleyError(result.status.message);
        }
    }
}
