/*
 * Asks the server, by a GET carrying the current user_id, for the id of the newest 家长圈 post and
 * passes the plain-text reply to the listener through a TextReqest.
 */
package com.obteria.macyandlarry.api.parent;

import android.content.Context;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.TextReqest;

/**
 * 家长圈
 */
public class ParentFriendNewsApi extends BaseApi {

    /**
     * 家长圈最新一条消息的 id（纯文本），用于判断是否有新消息
     */
    public static void requestNewsId(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Only user_id is sent; the listener receives the body as a String.
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, getUrl(R.string.url_parent_friend_newsid));
        api.addParams("user_id", getUserId());
        RequestManager.doRequest(new TextReqest<String>(context, api, listener, errorListener), context);
    }
}
