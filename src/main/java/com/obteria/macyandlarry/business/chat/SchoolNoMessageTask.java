/*
 * The steps share logs: load fills it, save stores it and advances the sync time, and notifyUser
 * reads its last entry. save and notifyUser use logs without a null or empty check, so they rely
 * on load having returned true.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;
import android.content.Intent;

import com.obteria.macyandlarry.api2.ApiClient;
import com.obteria.macyandlarry.database.SchoolMessageLogDao;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.SnSendmessagelog;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.DeviceUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.NotifiyHelper;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.json.JSONObject;

/**
 * A school account (学校号, type 17) published: its messages since the user's school_no_msg_sync_at are fetched
 * and stored, the sync time moves to the newest, and the school-account screens reload.
 */
public class SchoolNoMessageTask extends BaseTask {
    private Group<SnSendmessagelog> logs;

    public SchoolNoMessageTask(Context context, JSONObject payload) {
        super(context, payload);
    }

    @Override
    public boolean load() {
        User user = ProcessUtil.getUser(context);
        // The query starts from the user's saved sync time and carries the user's credentials and
        // device id, so a signed-in user is required.
        logs = new ApiClient(Init.SERVICEIP, context.getPackageName()).getPublicNoMessages(user.getSchool_no_msg_sync_at(),
                user.getUserId(), user.getPassword(), user.getRegisterName(), DeviceUtil.getId(context));
        return logs != null && !logs.isEmpty();
    }

    @Override
    public boolean save() {
        new SchoolMessageLogDao().insertLogs(context, logs);
        // The newest time is found by comparing text, so it is right only while createTime keeps a
        // fixed, year-first form; entries with no time are skipped.
        String newest = "";
        for (SnSendmessagelog log : logs) {
            if (log.getCreateTime() != null && log.getCreateTime().compareTo(newest) > 0) {
                newest = log.getCreateTime();
            }
        }
        ProcessUtil.updateSchoolNoTime(context, newest);
        return true;
    }

    @Override
    public void notifyUser() {
        context.sendBroadcast(new Intent("com.obteria.macyandlarry.activity.CHATLIST").putExtra("state", "haveSchoolNoMessage"));
        Message message = new Message();
        message.message_type = 17;
        // The notification shows the last log in the order received, which need not be the newest
        // one found in save.
        message.content = logs.get(logs.size() - 1).getContent();
        new NotifiyHelper().showNotification(context, message);
    }
}
