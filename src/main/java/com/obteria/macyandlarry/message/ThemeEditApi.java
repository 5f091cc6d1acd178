/*
 * Sends theme edits to the server asynchronously. editTheme posts the id, content and cost time of
 * an existing theme. submitTheme posts a theme for the current user, with submitter and parent ids
 * chosen by whether that user is a parent. Both pass a VCRequest to RequestManager.doRequest
 * without a context and report through the given listeners.
 */
package com.obteria.macyandlarry.message;

import com.android.volley.Response;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.MessageThemeParser;
import com.obteria.macyandlarry.config.ApiUrl;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.VCRequest;

public class ThemeEditApi extends BaseApi {

    /**
     * 编辑意见处理
     */
    public static void editTheme(MessageTheme theme, Response.Listener<MessageTheme> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(ApiUrl.EDIT_THEME);
        api.addParams("message_id", theme.id);
        api.addParams("content", theme.getContent());
        api.addParams("cost_time", theme.cost_time);
        // No context and no parser are given here, unlike submitTheme, which decodes its reply
        // with MessageThemeParser.
        VCRequest request = new VCRequest<MessageTheme>(null, api, listener, errorListener, null) {
        };
        RequestManager.doRequest(request);
    }

    /**
     * 编辑意见
     */
    public static void submitTheme(MessageTheme messageTheme, Response.Listener<MessageTheme> listener, Response.ErrorListener errorListener, LocalProcessor<MessageTheme> localProccessor) {
        VcomApi api = new VcomApi(ApiUrl.SUBMIT_THEME);
        api.addParams("message_id", messageTheme.message_id);
        User user = getUser();
        // For a parent, the parent id is the user's own id; for any other user it is the linked
        // user id value read from FriendDao.
        String parentIds = user.isParent() ? user.getUserId() : (new FriendDao().getLinkedUserId(UxinApplication.getContext(), user.getUserId()));
        // only the first of several comma-separated parent ids is sent
        String firstParentID = parentIds;
        // For example, "p1,p2" becomes "p1", and a value without a comma is sent whole.
        if (firstParentID.contains(",")) {
            firstParentID = parentIds.substring(0, firstParentID.indexOf(","));
        }
        // The roles swap for submitter_id: a parent submits with the student ids from FriendDao,
        // and any other user with their own id.
        api.addParams("submitter_id", user.isParent() ? (new FriendDao().getStudentIds(UxinApplication.getContext(), user)) : user.getUserId());
        api.addParams("parent_id", firstParentID);
        api.addParams("cost_time", messageTheme.cost_time);
        api.addParams("content", messageTheme.getContent());
        VCRequest request = new VCRequest<MessageTheme>(null, api, listener, errorListener, new MessageThemeParser()) {
        };
        // The caller's local processor is attached before doRequest queues the request.
        request.setLocalProccessor(localProccessor);
        RequestManager.doRequest(request);
    }
}
