/*
 * Turns an incoming Message into a system notification. getNotifyItem maps the parsed message type
 * to a title, text, large icon, target Activity intent, session id and tab id, and returns null
 * for types it must not show. showNotification skips posting when the user is already looking at
 * that session, and otherwise posts through NotificationCompat. It uses the session id as both the
 * notification id and the PendingIntent request code, so each type keeps one notification. Sound
 * and vibration are added only when more than MIN_NOTIFY_INTERVAL has passed since
 * UxinApplication.startTime, which is updated after each post.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.NoticesActivity;
import com.obteria.macyandlarry.activity.SchoolNoAttentionListActivity;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.activity.messages.AssessmentActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.business.FriendNameService;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.NotifyItem;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class NotifiyHelper {
    /**
     * Compared with UxinApplication.startTime in showNotification; within this gap a notification
     * is posted silently.
     */
    private static final long MIN_NOTIFY_INTERVAL = 2000;//2000ms

    /**
     * The text comes from parseNotifyContent, prefixed by the sender's friend name and ":" when
     * sender_id is set, e.g. "<name>:hello". Any exception is swallowed and returns the text built
     * so far, at least "".
     */
    private String getNotifiyContent(Context context, Message message) {
        String result = "";
        try {
            if (message != null)
                result = message.parseNotifyContent();
            if (!TextUtils.isEmpty(message.sender_id)) {
                result = new FriendNameService().getFriendName(context, message.sender_id)
                        + ":" + result;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null for a null message, for message id "-1", and for type 5 when the user is not a
     * parent.
     */
    private NotifyItem getNotifyItem(Context context, Message message) {
        NotifyItem item = new NotifyItem();

        if (message != null) {
            try {
                if ("-1".equals(message.getMessage_id())) {
                    return null;
                }
                // The raw type is kept for the session id, the titles and the extras, while the
                // parsed value drives the switch.
                int oldMessageType = message.message_type;
                int messageType = StringUtil.parseInt(message.message_type);

                String group_id = message.group_id;
                String sender_id = message.sender_id;

                item.largeIcon = getMessageLargeIcon(context, message);
                item.title = getMessageTitle(context, message);
                // Task-type messages with id 0 use their source as the title and their content as
                // the text, without the sender prefix.
                if (MessageTypeUtil.isTaskType(message.getMessage_type()) && message.id
                        == 0) {
                    item.title = message.getMessage_source();
                    item.content = message.getContent();
                } else {
                    item.content = getNotifiyContent(context, message);
                }
                // HTML is stripped here, but cases 2, 3, 4, 4116, 14 and 20 assign content again
                // afterwards, so their text is not filtered.
                item.content = StringUtil.filterHtml(item.content);
                Intent intent = null;
                // Each handled case sets sessionId to the raw type as a string and checkedId to a
                // main tab. Cases 1 to 4, 4116, 14 and 20 do not assign targetClazz.
                switch (messageType) {
                    case 1:
                        intent = new Intent(context, MainActivity.class);
                        item.sessionId = oldMessageType + "";
                        item.checkedId = R.id.main_tab_chat;
                        break;
                    case 2:
                        intent = new Intent(context, MainActivity.class);
                        item.sessionId = oldMessageType + "";
                        item.checkedId = R.id.main_tab_chat;
                        item.content = message.content;
                        break;
                    case 3:
                        intent = new Intent(context, MainActivity.class);
                        item.sessionId = oldMessageType + "";
                        item.checkedId = R.id.main_tab_chat;
                        item.content = message.content;
                        break;
                    case 4:
                        intent = new Intent(context, MainActivity.class);
                        item.sessionId = oldMessageType + "";
                        item.checkedId = R.id.main_tab_chat;
                        item.content = message.content;
                        break;
                    case 4116:
                        intent = new Intent(context, MainActivity.class);
                        item.sessionId = oldMessageType + "";
                        item.checkedId = R.id.main_tab_chat;
                        item.content = message.content;
                        break;
                    case 14:
                        intent = new Intent(context, MainActivity.class);
                        item.sessionId = oldMessageType + "";
                        item.checkedId = R.id.main_tab_zy;
                        item.title = "学生考勤";
                        item.content = message.content;
                        break;
                    case 5:
                        // Type 5 only reaches parents; for anyone else no item is built.
                        if (ProcessUtil.getUser(UxinApplication.getContext()).isParent()) {
                            intent = new Intent(context, ExpertRecommend.class);
                            item.targetClazz = ExpertRecommend.class;
                            item.checkedId = R.id.main_tab_edu_app;
                            item.sessionId = oldMessageType + "";
                        } else {
                            return null;
                        }
                        break;
                    case 6:
                    case 7:
                    case 12:
                    case 13:
                        // Types 6, 7, 12 and 13 share one target, set by setTiXing.
                        intent = setTiXing(context, item, oldMessageType);
                        break;
                    // 请假申请详情跳转
                    case 8: {
                        intent = new Intent(context, LeaveHistoryActivity.class);
                        intent.putExtra("title", MessageTypeUtil.getTypeTitle(oldMessageType));
                        item.targetClazz = LeaveHistoryActivity.class;
                        item.checkedId = R.id.main_tab_zy;
                        item.sessionId = oldMessageType + "";
                        break;
                    }
                    // 作业消息
                    case 9: {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("title", MessageTypeUtil.getTypeTitle(oldMessageType));
                        item.targetClazz = MainActivity.class;
                        item.checkedId = R.id.main_tab_zy;
                        item.sessionId = oldMessageType + "";
                        break;
                    }
                    // 通知消息
                    case 10: {
                        intent = new Intent(context, NoticeHistoryActivity.class);
                        intent.putExtra("title", MessageTypeUtil.getTypeTitle(oldMessageType));
                        item.targetClazz = NoticeHistoryActivity.class;
                        item.checkedId = R.id.main_tab_zy;
                        item.sessionId = oldMessageType + "";
                        break;
                    }
                    // 课堂评估消息
                    case 20: {
                        intent = new Intent(context, AssessmentActivity.class);
                        item.sessionId = oldMessageType + "";
                        // Type 20 content is JSON. When it has "json_text", that string is parsed
                        // again and its "content" is used, e.g.
                        // {"json_text":"{\"content\":\"hi\"}"} gives "hi". Otherwise the top-level
                        // "content" is used.
                        JSONObject contentJSONObject = new JSONObject(message.content);
                        item.content = contentJSONObject.has("json_text") ? new JSONObject(contentJSONObject.getString("json_text")).getString("content") : contentJSONObject.getString("content");
                        if (ProcessUtil.getUser(UxinApplication.getContext()).isParent()) {
                            item.checkedId = R.id.main_tab_zy;
                        } else {
                            item.checkedId = R.id.main_tab_chat;
                        }
                        break;
                    }
                    case 11:
                        intent = new Intent(context, MainActivity.class);
                        item.targetClazz = MainActivity.class;
                        item.checkedId = R.id.main_tab_zy;
                        item.sessionId = oldMessageType + "";
                        break;
                    case 16:
                        intent = new Intent(context, MainActivity.class);
                        item.targetClazz = MainActivity.class;
                        item.checkedId = R.id.main_tab_zy;
                        item.sessionId = oldMessageType + "";
                        break;
                    case 18: {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("title", MessageTypeUtil.getTypeTitle(oldMessageType));
                        item.targetClazz = MainActivity.class;
                        item.checkedId = R.id.main_tab_zy;
                        item.sessionId = oldMessageType + "";
                        break;
                    }
                    case 21:
                        intent = new Intent(context, MainActivity.class);
                        item.targetClazz = MainActivity.class;
                        item.checkedId = R.id.main_tab_zy;
                        item.sessionId = oldMessageType + "";
                        break;
                    case 17:
                        intent = new Intent(context, SchoolNoAttentionListActivity.class);
                        item.targetClazz = SchoolNoAttentionListActivity.class;
                        item.checkedId = R.id.main_tab_chat;
                        item.sessionId = oldMessageType + "";
                        break;
                }//end switch
                // item is never null at this point. For a type the switch does not match, intent
                // stays null, so putExtra throws. The catch below swallows that and the item
                // returns without localIntent assigned, which showNotification treats as nothing
                // to post.
                if (item != null) {
                    // The extras repeat the raw type, session id and tab id for the launched
                    // Activity.
                    intent.putExtra("message_type", message.message_type);
                    intent.putExtra("sessionId", item.sessionId);
                    intent.putExtra("checkedId", item.checkedId);
                    item.localIntent = intent;
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            // After an exception the item still returns with whatever fields were set before the
            // failure.
            return item;
        }
        return null;

}

    /**
     * Shared target for types 6, 7, 12 and 13: NoticesActivity on the chat tab, with the raw type
     * as session id.
     */
    private Intent setTiXing(Context context, NotifyItem item, int oldMessageType) {
        Intent intent;
        intent =new Intent(context, NoticesActivity.class);
        item.targetClazz = NoticesActivity.class;
        item.checkedId = R.id.main_tab_chat;
        item.sessionId = oldMessageType + "";
        return intent;
    }

    /**
     * The default icon tongzhi is kept for types 6, 7, 8, 10, 12, 13, 16, 18 and 20. Types 5, 9,
     * 11, 14 and 17 get fixed icons, with type 5 chosen by role. Every other type is treated as a
     * chat: a group message gets qunzu, and a one-to-one message gets the sender's avatar.
     */
    public Bitmap getMessageLargeIcon(Context context, Message message) {
        int drawableId = R.drawable.tongzhi;
        boolean isTeacher = ProcessUtil.getUser(context).isTeacher();
        int messageType = StringUtil.parseInt(message.message_type);
        switch (messageType) {
            case 5:
                if (isTeacher) {
                    drawableId = R.drawable.ico_recommend_teacher;
                } else {
                    drawableId = R.drawable.ico_recommend_parent;
                }
                break;
            case 6:
            case 7:
            case 8:
            // 通知消息
            case 10:
            case 12:
            case 13:
            case 16:
            case 18:
            // 课堂评估消息
            case 20: {
                break;
            }
            // 作业消息
            case 9: {
                drawableId = R.drawable.zuoye;
                break;
            }
            case 11:
                drawableId = R.drawable.ico_teacher_recommend;
                break;
            case 14:
                drawableId = R.drawable.ico_attendance_normal;
                break;
            case 17:
                drawableId = R.drawable.xuexiaohao;
                break;
            default:
                try {
                    if (TextUtils.isEmpty(message.group_id)) {
                        // The avatar is looked up in the image loader's disk cache under the full
                        // download URL. The URL is "" when the friend has no header image.
                        DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
                        FriendDao friendDao = new FriendDao();
                        Friend friend = friendDao.getFriendByUserId(context, message.sender_id);
                        String url = TextUtils.isEmpty(friend.getHeader_image_url()) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), friend.getHeader_image_url());
                        File photoDir = diskCache.get(url);
                        // A cached non-empty file is decoded and returned directly; otherwise the
                        // default header drawable is used.
                        if (!FileUtil.isEmptyFile(photoDir)) {
                            return BitmapFactory.decodeFile(photoDir.getAbsolutePath());
                        }
                        drawableId = R.drawable.f_default_header;
                        break;
                    } else {
                        drawableId = R.drawable.qunzu;
                        break;
                    }
                } catch (Exception e) {
                    // On any failure the drawable id becomes -1 before decodeResource is called.
                    drawableId = -1;
                    e.printStackTrace();
                }
        }
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    /**
     * For types below 5 the title is the group name when group_id is set, otherwise the sender's
     * friend name, and the default when both ids are empty. Types from 5 up take MessageTypeUtil's
     * title for the raw type. Any exception falls back to the default.
     */
    public String getMessageTitle(Context context, Message message) {
        String defaultMessage = "优教通";
        int oldMessageType = message.message_type;
        int messageType = StringUtil.parseInt(message.message_type);
        String result = defaultMessage;
        try {
            if (messageType < 5) {
                String group_id = message.group_id;
                String sender_id = message.sender_id;

                if (TextUtils.isEmpty(group_id) && TextUtils
                        .isEmpty(sender_id)) {
                    result = defaultMessage;
                } else {
                    if (TextUtils.isEmpty(group_id)) {
                        result = new FriendNameService().getFriendName(context, sender_id
                        );
                    } else {
                        result = new GroupDao().findGroup(context, group_id
                        ).getGroupName();
                    }
                }
            } else {
                result = MessageTypeUtil.getTypeTitle(oldMessageType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = defaultMessage;
        }
        return result;
    }

    /**
     * 是否屏蔽消息类型
     */
    public boolean isFilterMessage(Context context, String messageType) {
        // For teachers every type except "5" and "6" is filtered. Non-teachers never are. An
        // exception, including a null messageType for a teacher, returns false.
        try {
            boolean isTeacher = ProcessUtil.getUser(context).isTeacher();
            if (isTeacher && !(messageType.equals("5") || messageType.equals("6")))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for a non-empty id equal to the current user's session id; an empty id never
     * matches.
     */
    public boolean isSameSession(Context context, String sessionId) {
        if (!TextUtils.isEmpty(sessionId)
                && sessionId.equals(ProcessUtil.getUser(context).getSessionId())) {
            return true;

        } else {
            return false;
        }
    }

    public boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * Compares only the top Activity of the most recent task by class name. A null class or an
     * empty task list gives false.
     */
    public boolean isTopActivity(Context context, Class<? extends Activity> activityClass) {
        if (activityClass == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList.size() > 0) {
            ComponentName componentName = taskList.get(0).topActivity;
            String clazzName = componentName.getClassName();
            if (activityClass.getName().equals(clazzName)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Nothing is posted when the item has no intent. Otherwise the notification is skipped only
     * when all three hold: the target activity is on top, its session is the current one, and the
     * screen is on.
     */
    public void showNotification(Context context, Message message) {
        // Taken before the item is built, so startTime records when this call began.
        long currentTime = System.currentTimeMillis();
        NotifyItem item = getNotifyItem(context, message);
        if (item != null && item.localIntent != null) {
            if (isTopActivity(context, item.targetClazz)
                    && isSameSession(context, item.sessionId)
                    && isScreenOn(context)) {
                return;
            }

            NotificationManager notification = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Both the request code and the notification id are the parsed session id. For
            // example, each type 9 message reuses id 9, replacing the shown notification, and
            // FLAG_UPDATE_CURRENT refreshes the pending intent's extras.
            PendingIntent pendIntent = PendingIntent
                    .getActivity(context, StringUtil.parseInt(item.sessionId),
                            item.localIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // Both switches default to on when never set.
            boolean ring = PreferencesUtils.getBoolean(context,
                    "push_ring_swith", true);
            boolean virbate = PreferencesUtils.getBoolean(context,
                    "push_vibration_swith", true);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

            // Example: with the last post at 10000 ms, a call at 11500 ms gives 1500, which is not
            // above 2000, so there are no defaults and the post is silent. A call at 12500 ms may
            // ring or vibrate.
            if (currentTime - UxinApplication.startTime > MIN_NOTIFY_INTERVAL) {
                if (ring && virbate) {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                } else if (ring) {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                } else if (virbate) {
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
            }
            mBuilder.setTicker(item.content);
            Notification noti = mBuilder
                    .setContentTitle(item.title)
                    .setContentText(item.content)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true).setLargeIcon(item.largeIcon)
                    .setContentIntent(pendIntent).build();
            notification.notify(StringUtil.parseInt(item.sessionId), noti);
            // Updated only after a post, so skipped or suppressed messages do not extend the
            // silent window.
            UxinApplication.startTime = currentTime;

        }
    }

}
