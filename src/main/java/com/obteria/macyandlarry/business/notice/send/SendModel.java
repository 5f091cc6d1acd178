/*
 * Reads, saves and deletes notice drafts through MessageThemeDao, keyed by message type. It also
 * turns a draft theme into a Message for MessageApi. SendPresenter calls deleteDraft only when
 * send succeeds, so a draft is still stored after a failed send.
 */
package com.obteria.macyandlarry.business.notice.send;

import com.android.volley.Response;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.MessageApi;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.valrivel.common.utils.GsonUtil;

/**
 * Notice drafts (one per message type, kept as an unsubmitted theme) and sending a notice to its
 * selected receivers.
 */
public class SendModel {
    private final MessageThemeDao themeDao = new MessageThemeDao();

    public MessageTheme loadDraft(int messageType) {
        return themeDao.findByType(messageType);
    }

    /** Replaces the type's draft; the theme is marked unsubmitted. */
    public boolean saveDraft(MessageTheme theme) {
        if (theme.id == null || theme.id.length() == 0) {
            // A theme with no id gets the negated current time in milliseconds as its id, so a
            // time of 1500 gives "-1500". An id already set is kept, so saving the same theme
            // again keeps its id.
            theme.id = String.valueOf(-System.currentTimeMillis());
        }
        return themeDao.saveTheme(theme);
    }

    public void deleteDraft(int messageType) {
        themeDao.deleteUnsubmittedByType(messageType);
    }

    public void send(MessageTheme theme, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        SelectInfo selectInfo = theme.getSelect_info();
        Message message = new Message();
        message.content = theme.getContent();
        message.select_info = GsonUtil.toJson(selectInfo);
        message.message_type = theme.message_type;
        // With no selection the receiver type is 1; otherwise it is the selection's own receive
        // type.
        message.receiver_type = selectInfo == null ? 1 : selectInfo.getReceiveType();
        message.created_at = theme.create_at;
        // is_come and is_read are always 0 and 1, whatever the theme holds.
        message.is_come = 0;
        message.is_read = 1;
        // The false flag and the trailing null are passed as they stand; listener and
        // errorListener get the outcome.
        MessageApi.MessageReadReporter.sendMessage(UxinApplication.getContext(), false, message, listener,
                errorListener, null);
    }
}
