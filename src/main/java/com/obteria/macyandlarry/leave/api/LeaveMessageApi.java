/*
 * Sends leave-related messages and comments to the server, and reads and updates the reply status
 * of leave notes. sendThemeMessage is asynchronous: it builds a VcomApi with the common
 * parameters, wraps it in a VCRequest, and hands it to RequestManager, which reports back through
 * the listeners. updateLeaveStatus and postThemeComment instead build a SynRequest and return its
 * result to the caller, letting a VolleyError propagate. loadLeaveStatus delegates to ThemeApi
 * using the shared applicationContext from BaseApi.
 */
package com.obteria.macyandlarry.leave.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.parser.MessageThemeParser;
import com.obteria.macyandlarry.parser.ThemeCommentParser;
import com.obteria.macyandlarry.config.ApiUrl;
import com.obteria.macyandlarry.entity.BaseEntity;
import com.obteria.macyandlarry.entity.LeaveStatus;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.http.request.VCRequest;

import java.util.List;

public class LeaveMessageApi extends BaseApi {
    /**
     * 发送消息
     * 
     * @param receiver_id
     * @param theme
     * @param response
     * @param errorListener
     */
    public static void sendThemeMessage(String receiver_id, MessageTheme theme, Response.Listener<MessageTheme> response,
            Response.ErrorListener errorListener) {
        // addCommonParams runs before the message fields are added; receiver_type "1" and
        // message_type 8 are fixed for every leave message, and the request is built with a null
        // context.
        VcomApi api = new VcomApi(getApiUrl(R.string.url_send_message));
        addCommonParams(api);
        api.addParams("receiver_id", theme.receiver_id);
        api.addParams("receiver_type", "1");
        api.addParams("message_type", 8);
        api.addParams("text", theme.getContent());
        api.addParams("school_id", receiver_id);
        VCRequest<MessageTheme> gsonRequest = new VCRequest<MessageTheme>(null, api, response, errorListener, new MessageThemeParser()) {};
        RequestManager.doRequest(gsonRequest);
    }

    // region status
    /**
     * 更新单个请假回复状态
     * 
     * @param message_id
     * @param type
     * @return
     * @throws VolleyError
     */
    public static boolean updateLeaveStatus(String message_id, int type) throws VolleyError {
        // Unlike sendThemeMessage, no common parameters are added here, so only message_id and
        // type reach the server.
        VcomApi api = new VcomApi(getApiUrl(R.string.url_leave_post_statu));
        api.addParams("message_id", message_id);
        api.addParams("type", type);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(applicationContext, api, future) {};
        // The outcome is read straight from the returned BaseEntity, so the caller gets true or
        // false instead of a listener callback.
        BaseEntity entity = request.getResult();
        return entity.isSuccess();
    }

    /**
     * 查询请假条状回复的状态
     * 
     * @param theme_id
     * @return
     * @throws VolleyError
     */
    public static List<LeaveStatus> loadLeaveStatus(String theme_id) throws VolleyError {
        // The work is delegated to ThemeApi using the application-wide context, so callers need
        // not supply one.
        return ThemeApi.queryReplyStatus(applicationContext, theme_id);
    }

    // endregion

    // region comment
    /**
     * 通知或者作业的评论
     * 
     * @param content
     * @return
     */
    public static ThemeComment postThemeComment(ThemeComment content) throws VolleyError {
        VcomApi api = new VcomApi(ApiUrl.THEME_COMMENT);
        // The comment is tied to its theme by sending theme_id as message_id; the text comes from
        // getRequestCotent rather than the raw content.
        api.addParams("message_id", content.theme_id);
        api.addParams("content", content.getRequestCotent());
        User user = getCurrentUser();
        api.addParams("user_id", user.getUserId());
        // The poster type is derived from the current user: a teacher sends "1", and anyone else
        // sends "2".
        api.addParams("type", user.isTeacher() ? "1" : "2");
        RequestFuture<ThemeComment> future = RequestFuture.newFuture();
        SynRequest<ThemeComment> request = new SynRequest<ThemeComment>(applicationContext, api, future) {};
        // The parser is set before getResult so the response is turned into a ThemeComment rather
        // than handled by the request's default parsing.
        request.setParser(new ThemeCommentParser());
        return request.getResult();
    }
    // endregion
}
