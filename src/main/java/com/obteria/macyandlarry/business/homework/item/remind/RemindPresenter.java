/*
 * Connects RemindModel's asynchronous calls to a RemindCallback. The two send actions signal
 * start, then end with success or error, and a successful homework reminder is also recorded
 * locally. Loading unread recipients reports only the page or the error, with no start or end
 * signals.
 */
package com.obteria.macyandlarry.business.homework.item.remind;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.CommonType;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.UnReadInfo;

import java.util.ArrayList;
import java.util.List;

public class RemindPresenter {
    private final RemindModel model;
    private final RemindCallback callback;

    /**
     * Shared by both send actions; end is signalled before the error, in the same order as on the
     * success path.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            callback.onSendEnd();
            callback.onSendError(error);
        }
    };

    public RemindPresenter(RemindModel model, RemindCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    /**
     * 从第 start 个起加载一页未读人员
     */
    public void loadUnreadList(String themeId, int start, int sendType) {
        // start is an offset into the unread list and the page length is RemindModel.PAGE_SIZE, so
        // start 40 asks for the 41st to 60th person; sendType isn't passed on.
        model.loadUnreadInfo(themeId, start, new Response.Listener<UnReadInfo>() {
            @Override
            public void onResponse(UnReadInfo info) {
                // A missing users list becomes an empty list, so the callback never receives null.
                List<CommonType> contacts = info.users == null ? new ArrayList<CommonType>() : info.users;
                callback.onContactsLoaded(contacts);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Load failures skip onSendEnd, unlike send failures.
                callback.onSendError(error);
            }
        });
    }

    public void remindNotice(MessageTheme theme) {
        callback.onSendStart();
        model.remindNotice(theme, new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                callback.onSendEnd();
                callback.onSendSuccess();
            }
        }, errorListener);
    }

    public void remindHomework(final HWContent content) {
        callback.onSendStart();
        model.remindHomework(content, new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                // The local reminded flag is written only after the server accepted the reminder,
                // and before the screen is notified.
                model.markReminded(content);
                callback.onSendEnd();
                callback.onSendSuccess();
            }
        }, errorListener);
    }
}
