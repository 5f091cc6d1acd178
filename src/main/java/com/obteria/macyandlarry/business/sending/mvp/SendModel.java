/*
 * Handles type 8 leave requests: the preset receiver comes from GroupDao and the draft is kept in
 * MessageThemeDao. send chains three steps: an attachment upload, the leave API call, and local
 * storage of the sent request. Each step starts only inside the callback of the one before it. A
 * failure at the upload or the API call goes straight to errorListener, and later steps never run.
 */
package com.obteria.macyandlarry.business.sending.mvp;

import com.android.volley.Response;
import com.obteria.macyandlarry.api.MessageApi;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.leave.api.LeaveMessageApi;

import java.util.Collections;
import java.util.List;

/**
 * Leave requests (message type 8): the preset receiver, the draft, and sending.
 */
public class SendModel {
    public static final int LEAVE_TYPE = 8;

    private final MessageThemeDao themeDao = new MessageThemeDao();

    /** The class teacher (teacher_in_charge of the class groups), or null. */
    public Friend getPresetFriend() {
        return new GroupDao().findTeacherInCharge();
    }

    public MessageTheme loadDraft() {
        return themeDao.findByType(LEAVE_TYPE);
    }

    /** Replaces the leave draft; the theme is marked unsubmitted. */
    public boolean saveDraft(MessageTheme theme) {
        if (theme.id == null || theme.id.length() == 0) {
            // A theme with no id gets the same negative millisecond id as other drafts; an id
            // already set is kept.
            theme.id = String.valueOf(-System.currentTimeMillis());
        }
        return themeDao.saveTheme(theme);
    }

    /** Uploads the local attachments, then sends the request; the sent request is stored. */
    public void send(final String schoolId, final MessageTheme theme, final Response.Listener<MessageTheme> listener,
                     final Response.ErrorListener errorListener) {
        final List<AttachDescription> attachments = theme.getAttach_list();
        // The Runnable runs only after the upload finishes. It sets the same list object, read
        // before the upload, back on the theme before the request goes out.
        MessageApi.MessageReadReporter.uploadAttachments(attachments, new Runnable() {
            @Override
            public void run() {
                theme.setAttach_list(attachments);
                LeaveMessageApi.sendThemeMessage(schoolId, theme, new Response.Listener<MessageTheme>() {
                    @Override
                    public void onResponse(MessageTheme sent) {
                        // The draft is removed before the reply is stored. A reply that is null or
                        // has no id is not saved, but listener still receives it.
                        themeDao.deleteUnsubmittedByType(LEAVE_TYPE);
                        if (sent != null && sent.id != null) {
                            themeDao.saveThemes(Collections.singletonList(sent));
                        }
                        listener.onResponse(sent);
                    }
                }, errorListener);
            }
        }, errorListener);
    }
}
