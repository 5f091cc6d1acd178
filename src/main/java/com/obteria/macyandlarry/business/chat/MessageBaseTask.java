/*
 * This class never assigns groupInfo or messageDao; subclasses must fill both during load.
 * messageDao is a separate field from the inherited messageDb and stays null unless set.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageGroupInfo;
import com.obteria.macyandlarry.util.NotifiyHelper;

import org.json.JSONObject;

/**
 * A task whose load fetches a list of messages from the server.
 */
public abstract class MessageBaseTask extends BaseTask {
    protected MessageGroupInfo groupInfo;
    protected MessageDao messageDao;

    public MessageBaseTask(Context context, JSONObject payload) {
        super(context, payload);
    }

    /** The fetched messages go to the message table as received and unread (a subclass stores more). */
    @Override
    public boolean save() {
        // With no fetched messages, save writes nothing and reports false.
        if (groupInfo == null || groupInfo.getMsgList() == null || groupInfo.getMsgList().isEmpty()) {
            return false;
        }
        for (Message message : groupInfo.getMsgList()) {
            message.is_come = 1;
            message.is_read = 0;
        }
        return messageDao.insertMessages(groupInfo.getMsgList());
    }

    @Override
    public void notifyUser() {
        super.notifyUser();
        // After the chat-list broadcast, only the first fetched message goes into the system
        // notification.
        if (groupInfo != null && groupInfo.getMsgList() != null && groupInfo.getMsgList().size() > 0) {
            new NotifiyHelper().showNotification(context, groupInfo.getMsgList().get(0));
        }
    }
}
