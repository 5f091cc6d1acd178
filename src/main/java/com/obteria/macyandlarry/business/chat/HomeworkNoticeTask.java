/*
 * Records a new-content flag for one of five homework or notice message types and shows a matching
 * notification. load must run before save and notifyUser, because it creates the AppNewStateDao
 * and the Message they both use. save picks the source label, the notification text and the
 * AppNewState row from messageType. notifyUser then shows that message and calls
 * ShortcutViewUtil.update.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;

import com.obteria.macyandlarry.database.AppNewStateDao;
import com.obteria.macyandlarry.entity.AppNewState;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.NotifiyHelper;
import com.obteria.macyandlarry.util.ShortcutViewUtil;

import org.json.JSONObject;

public class HomeworkNoticeTask extends BaseTask {

    /**
     * Built in load with id 0 and the task's type; save fills its source and content, and
     * notifyUser shows it.
     */
    private Message message;
    protected AppNewStateDao database;

    public HomeworkNoticeTask(Context c, JSONObject jsonObject) {
        super(c, jsonObject);
    }

    @Override
    public boolean load() {
        database = new AppNewStateDao(context);
        message = new Message();
        message.id = 0;
        message.setMessage_type(messageType);

        return database != null;
    }

    @Override
    public boolean save() {
        super.save();
        AppNewState state = new AppNewState();
        // Each branch sets the state type equal to messageType and the code to 1. For example,
        // type 18 gives the TYPE_ONLINE_HOMEWORK row with the message 网上作业.
        if (messageType == 9) {
            //作业
            message.setMessage_source("离线作业");
            message.setContent("您有一条新的离线作业消息");
            state.setId(AppNewState.TYPE_HOMEWORK);
            state.setType(9);
            state.setCode(1);
            state.setMsg("作业");
        } else if (messageType == 10) {
            //通知
            message.setMessage_source("通知");
            message.setContent("您有一条新的通知消息");
            state.setId(AppNewState.TYPE_NOTICE);
            state.setType(10);
            state.setCode(1);
            state.setMsg("通知");
        } else if (messageType == 18) {
            //网上作业
            message.setMessage_source("网上作业");
            message.setContent("您有一条新的网上作业消息");
            state.setId(AppNewState.TYPE_ONLINE_HOMEWORK);
            state.setType(18);
            state.setCode(1);
            state.setMsg("网上作业");
        } else if (messageType == 16) {
            //预习作业
            message.setMessage_source("预习作业");
            message.setContent("您有一条新的预习作业消息");
            state.setId(AppNewState.TYPE_PREVIEW_HOMEWORK);
            state.setType(16);
            state.setCode(1);
            state.setMsg("预习作业");
        }else if (messageType == 21) {
            //微课作业
            message.setMessage_source("微课作业");
            message.setContent("您有一条新的微课作业消息");
            state.setId(AppNewState.TYPE_WEIKE_HOMEWORK);
            state.setType(21);
            state.setCode(1);
            state.setMsg("微课作业");
        } else {
            // Any other type stores nothing and returns false, although super.save has already
            // run. notifyUser still passes the message on, with no source or content set.
            return false;
        }

        database.save(state);
        return true;
    }

    @Override
    public void notifyUser() {
        super.notifyUser();
        new NotifiyHelper().showNotification(context, message);
        ShortcutViewUtil.update();
    }
}
