/*
 * Blocking data layer for one homework's submissions. Every method makes network calls
 * synchronously and mirrors the result into the local DAOs, throwing VolleyError on failure so the
 * presenter's background runner can report it. syncThemes replaces a homework's stored
 * submissions, comments and likes with the server copy, and loadThemes then pages through that
 * local copy. Write operations call the server first and touch the database only after success, so
 * a thrown error leaves local data unchanged. The private request helper is the shared path that
 * turns a non-success BaseEntity into an exception.
 */
package com.obteria.macyandlarry.business.homework.circle;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.business.homework.list.history.HWListParams;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.database.ThemeCommentDao;
import com.obteria.macyandlarry.database.ThemeLikeDao;
import com.obteria.macyandlarry.entity.BJQCodeMsg;
import com.obteria.macyandlarry.entity.BaseEntity;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.ThemeLike;
import com.obteria.macyandlarry.message.MessageApi;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业圈数据：提交的作业及其评论、点赞，批阅、评优。方法均为同步调用，在后台线程执行
 */
public class HomeworkCircleModel {
    /** 作业评语模板的类型 */
    private static final int TEMPLATE_TYPE = 9;
    /**
     * The presenter compares each page's size with this value: a page shorter than 10 marks the
     * end of the list.
     */
    public static final int PAGE_SIZE = 10;

    private MessageThemeDao themeDao = new MessageThemeDao();

    /** 从服务器取作业 msgId 的全部提交（含评论、点赞）存入本地 */
    public void syncThemes(String msgId) throws VolleyError {
        // Fetches every submission of the homework from the server; a null result returns early
        // and keeps the old local data.
        List<MessageTheme> themes = ThemeApi.queryHomework(UxinApplication.getContext(), msgId, 1);
        if (themes == null) {
            return;
        }
        themeDao.saveThemes(themes);
        ThemeCommentDao commentDao = new ThemeCommentDao();
        ThemeLikeDao likeDao = new ThemeLikeDao();
        for (MessageTheme theme : themes) {
            // Old comments are deleted before the new ones are saved, so a comment removed on the
            // server also disappears locally instead of lingering as a stale row.
            commentDao.deleteByThemeId(theme.id);
            if (theme.commentList != null) {
                for (ThemeComment comment : theme.commentList) {
                    // Server comments are linked to their theme by id here, so the later
                    // deleteByThemeId on the next sync finds them.
                    comment.theme_id = theme.id;
                }
                commentDao.saveComments(theme.commentList);
            }
            // Likes follow the same delete-then-save order as comments, and each like is linked to
            // its theme by id.
            likeDao.deleteByThemeId(theme.id);
            if (theme.likeList != null) {
                for (ThemeLike like : theme.likeList) {
                    like.theme_id = theme.id;
                }
                likeDao.saveLikes(theme.likeList);
            }
        }
    }

    /** 本地分页；classId 为 "-1" 时不按班级过滤 */
    public List<MessageTheme> loadThemes(String msgId, int offset, String classId) {
        return themeDao.listForViewer(msgId, offset, classId);
    }

    public List<TemplateContent> loadTemplates() throws VolleyError {
        return MessageApi.getTemplates(TEMPLATE_TYPE);
    }

    public ThemeComment addComment(ThemeComment comment) throws VolleyError {
        // If the server returns no comment object, the input comment is saved instead, so the list
        // still shows it; theme_id is always copied from the input to keep the saved row linked to
        // its theme.
        ThemeComment result = MessageApi.addComment(comment);
        if (result == null) {
            result = comment;
        }
        result.theme_id = comment.theme_id;
        new ThemeCommentDao().saveComment(result);
        return result;
    }

    public void deleteComment(ThemeComment comment) throws VolleyError {
        // Server deletion comes first; request throws on failure, so the local row is removed only
        // after the server accepted.
        VcomApi api = new VcomApi(BaseApi.getUrl(R.string.url_hw_del_comment));
        api.addParams("comment_id", comment.comment_id);
        request(api);
        new ThemeCommentDao().deleteByCommentOrRelation(comment.comment_id);
    }

    public ThemeLike addLike(ThemeLike like) throws VolleyError {
        // Mirrors addComment: the input like is the fallback when the server returns none, and
        // theme_id is copied from the input before saving.
        ThemeLike result = MessageApi.addLike(like);
        if (result == null) {
            result = like;
        }
        result.theme_id = like.theme_id;
        new ThemeLikeDao().saveLike(result);
        return result;
    }

    /** 服务器对同一用户的再次点赞视为取消 */
    public void cancelLike(ThemeLike like) throws VolleyError {
        // The same addLike call is sent again and its return value is ignored; afterwards the
        // local like row is removed by its digid.
        MessageApi.addLike(like);
        new ThemeLikeDao().deleteByDigId(like.digid);
    }

    /** 批阅作业；themeIds 为空时批阅该作业的全部提交 */
    public void correct(String msgId, List<MessageTheme> themes) throws VolleyError {
        VcomApi api = new VcomApi(BaseApi.getUrl(R.string.url_hw_theme_correct));
        api.addParams("message_id", msgId);
        // Builds a comma-separated id list, e.g. themes with ids 5 and 8 give "5,8"; a null list
        // sends an empty string.
        StringBuilder ids = new StringBuilder();
        if (themes != null) {
            for (MessageTheme theme : themes) {
                ids.append(ids.length() > 0 ? "," : "").append(theme.id);
            }
        }
        api.addParams("theme_ids", ids.toString());
        request(api);
        // After the server succeeds, a null list marks every submission of msgId in one bulk
        // update; otherwise each given theme gets is_marking = 1 and is saved, which also changes
        // the caller's objects.
        if (themes == null) {
            themeDao.markAllMarking(msgId);
        } else {
            for (MessageTheme theme : themes) {
                theme.is_marking = 1;
                themeDao.updateTheme(theme);
            }
        }
        // When no submission of this homework with marking state 0 is left, the homework row
        // itself is flagged as corrected.
        if (themeDao.countMarkingByMessage(msgId, 0) <= 0) {
            new HwContentDao().markCorrected(msgId);
        }
    }

    public void setExcellent(MessageTheme theme, boolean excellent) throws VolleyError {
        VcomApi api = new VcomApi(BaseApi.getUrl(R.string.url_hw_theme_excellent));
        api.addParams("theme_id", theme.id);
        // The flag is sent as 1 or 0 and written onto the theme object only after success, so the
        // caller's instance shows the new state.
        api.addParams("is_excellent", excellent ? 1 : 0);
        request(api);
        theme.is_excellent = excellent ? 1 : 0;
        themeDao.updateTheme(theme);
    }

    /** 作业本身的提交、批阅状态 */
    public void refreshMessage(String msgId) throws VolleyError {
        // Does nothing when the homework isn't stored locally; otherwise it reuses
        // HWListParams.syncStatus on a one-item list with remote true to refresh the submit and
        // correction state.
        HWContent content = new HwContentDao().findByMessageId(msgId);
        if (content != null) {
            List<HWContent> list = new ArrayList<HWContent>();
            list.add(content);
            new HWListParams(UxinApplication.getContext(), content.message_type).syncStatus(content.message_type, list, true);
        }
    }

    public void share(MessageTheme theme, String content) throws VolleyError {
        BJQCodeMsg result = MessageApi.shareTheme(theme, content);
        // A null result counts as success; only an explicit failure throws, with a fixed fallback
        // text when the server gave no message.
        if (result != null && !result.isSuccess()) {
            throw new VolleyError(TextUtils.isEmpty(result.message) ? "分享失败" : result.message);
        }
    }

    private void request(VcomApi api) throws VolleyError {
        // Blocks until the SynRequest finishes through the RequestFuture; a non-success result
        // becomes a VolleyError with the server's status message, or an empty text when status is
        // null.
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        BaseEntity result = new SynRequest<BaseEntity>(UxinApplication.getContext(), api, future) {
        }.getResult();
        if (!result.isSuccess()) {
            throw new VolleyError(result.status == null ? "" : result.status.message);
        }
    }
}
