package com.obteria.macyandlarry.service.analytics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.VolleyError;

import com.ecom.TrackingReporter;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.business.chat.FeedbackMessageTask;
import com.obteria.macyandlarry.business.chat.GroupSaveTask;
import com.obteria.macyandlarry.business.chat.HomeworkNoticeTask;
import com.obteria.macyandlarry.business.chat.LeaveStatusTask;
import com.obteria.macyandlarry.business.chat.MessageGroupTask;
import com.obteria.macyandlarry.business.chat.MessageListTask;
import com.obteria.macyandlarry.business.chat.ReadStateTask;
import com.obteria.macyandlarry.business.chat.ThemeCommentTask;
import com.obteria.macyandlarry.business.chat.ThemeDeleteTask;
import com.obteria.macyandlarry.business.chat.ThemeSaveTask;
import com.obteria.macyandlarry.business.chat.SchoolNoMessageTask;
import com.obteria.macyandlarry.business.chat.Task;
import com.obteria.macyandlarry.business.chat.BaseTask;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageGroupInfo;
import com.obteria.macyandlarry.util.NotifiyHelper;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.MsgPushService;
import com.obteria.macyandlarry.util.WriteLogToFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Page tracking and the handling of what the push link delivers. Pushed messages are stored by
 * the business.chat tasks, one at a time, off the socket thread.
 */
public class Analytics {
    private static Analytics instance = new Analytics();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private long lastMessageTime;
    private long connectStartTime;

    public static Analytics getInstance() {
        return instance;
    }

    public void trackPage(Context context, String title) {
        if (context instanceof Activity) {
            TrackingReporter.trackPageView((Activity) context, "__VCOM_ANALYTICS_PV", "", "", "", context.getClass().getName(), title);
        }
    }

    public void trackResume(Activity activity, String title) {
        ActivityRegistry.getInstance().onResume(activity);
        trackPage(activity, title);
    }

    public void onServiceStarted(Service service) {
        WriteLogToFile.saveLogToFile("push service started; connect started at " + connectStartTime
                + ", last message at " + lastMessageTime);
    }

    public void setLastMessageTime(long time) {
        lastMessageTime = time;
    }

    public void setConnectStartTime(long time) {
        connectStartTime = time;
    }

    /**
     * The user signed out: the push link and all its timers stop.
     */
    public void handleNoUser(Context context) {
        WriteLogToFile.saveLogToFile("no user, stopping push");
        PingResponder.getInstance().cancelTimer(context);
        HeartbeatManager.getInstance().stop(context);
        SocketConnector.getInstance().cancelReconnectAlarm(context);
        context.stopService(new Intent(context, MsgPushService.class));
    }

    /**
     * The server refused the connection (for example the login message): no reconnect until the
     * next alarm, and the user sees the reason.
     */
    public void handleError(Context context, JSONObject json) {
        ListenterClient client = SocketConnector.getInstance().getSocketClient();
        if (client != null) {
            client.setStopCallErrorReConnect(true);
        }
        final String reason = json.optString("value");
        final Activity activity = ActivityRegistry.getInstance().getCurrentActivity();
        if (activity != null && reason.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void handleNotify(Context context, JSONObject json) {
        Context appContext = context.getApplicationContext();
        Task task;
        int messageType = json.optInt("message_type");
        if (messageType == 20) {
            task = new FeedbackMessageTask(appContext, json);
        } else if (messageType == 9 || messageType == 10 || messageType == 16 || messageType == 18 || messageType == 21) {
            task = new HomeworkNoticeTask(appContext, json);
        } else if (messageType == 109) {
            // a homework submission, or a comment, like or excellent mark on one
            task = new ThemeSaveTask(appContext, json);
        } else if (messageType == 129) {
            // a homework submission corrected
            task = new ReadStateTask(appContext, json, true);
        } else if (messageType == 5) {
            task = new MessageGroupTask(appContext, json);
        } else if (messageType == 17) {
            task = new SchoolNoMessageTask(appContext, json);
        } else if (messageType >= 1 && messageType <= 4) {
            task = new ChatSyncTask(appContext, json);
        } else if (messageType == 19) {
            task = new LeaveStatusTask(appContext, json);
        } else if (messageType == 106) {
            // a group renamed: value is [{group_id, group_name}]
            task = new GroupSaveTask(appContext, json);
        } else if (messageType == 110) {
            // new comments on a homework submission, value its theme id
            task = new ThemeCommentTask(appContext, json.optInt("value"));
        } else if (messageType == 111) {
            // homework submissions deleted with their homework
            task = new ThemeDeleteTask(appContext, json);
        } else {
            task = new MessageListTask(appContext, json);
        }
        runTask(task);
    }

    /**
     * Loads and stores on the worker thread (the loads block); notifyUser announces a stored result
     * to the notification bar and to the screens listening for new messages.
     */
    public void runTask(final Task task) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (task.load() && task.save()) {
                        task.notifyUser();
                    }
                    task.onAfter();
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogToFile.saveLogToFile("消息处理失败:" + e.getMessage());
                }
            }
        });
    }

    /**
     * A new chat message (types 1-4): the direct and the group chats are fetched since the user's
     * sync times, the messages not yet stored are saved, and each sync time moves to the newest
     * message fetched.
     */
    public static class ChatSyncTask extends BaseTask {
        private final List<Message> fresh = new ArrayList<Message>();
        private String p2pTime;
        private String groupTime;

        public ChatSyncTask(Context context, JSONObject payload) {
            super(context, payload);
        }

        @Override
        public boolean load() throws VolleyError {
            int channel = messageType > 0 ? messageType : 1;
            p2pTime = keepNew(ThemeApi.querySingleChat(context, channel));
            groupTime = keepNew(ThemeApi.queryGroupChat(context, channel));
            return true;
        }

        private String keepNew(MessageGroupInfo info) {
            String newest = null;
            if (info == null || info.getMsgList() == null) {
                return null;
            }
            for (Message message : info.getMsgList()) {
                if (newest == null || message.created_at.compareTo(newest) > 0) {
                    newest = message.created_at;
                }
                if (messageDb.findByMessageIdAndType(message.message_id, message.message_type) == null) {
                    fresh.add(message);
                }
            }
            return newest;
        }

        @Override
        public boolean save() {
            if (!fresh.isEmpty() && !messageDb.insertMessages(fresh)) {
                return false;
            }
            if (p2pTime != null) {
                ProcessUtil.updateP2PTime(context, p2pTime);
            }
            if (groupTime != null) {
                ProcessUtil.updateGroupTime(context, groupTime);
            }
            return true;
        }

        @Override
        public void notifyUser() {
            if (!fresh.isEmpty()) {
                super.notifyUser();
                new NotifiyHelper().showNotification(context, fresh.get(fresh.size() - 1));
            }
        }
    }
}
