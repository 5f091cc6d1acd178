package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.obteria.macyandlarry.database.MessageDao;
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

    @Override
    public void notifyUser() {
        super.notifyUser();
        if (groupInfo != null && groupInfo.getMsgList() != null && groupInfo.getMsgList().size() > 0) {
            new NotifiyHelper().showNotification(context, groupInfo.getMsgList().get(0));
        }
    }
}
