package com.obteria.macyandlarry.database;

import android.content.Intent;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.parser.OnlineHomeworkParser;
import com.obteria.macyandlarry.parser.PreviewHomeworkParser;
import com.obteria.macyandlarry.parser.TextContentParser;
import com.obteria.macyandlarry.parser.WeikeHomeworkParser;
import com.obteria.macyandlarry.entity.AppNewState;
import com.obteria.macyandlarry.entity.ContentDetail;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.NotifiyHelper;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.exception.DataParseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 网络消息处理类
 * <ul>
 * <li>classifyMessages --- 解析所有网络消息，分类处理</li>
 * <li>notifyNewMessages ---- 收到网络消息后处理</li>
 * </ul>
 *
 */
public class MessageNotifier {

    /**
     * Both sides go through getNotNullStr before comparing, and any exception counts as "not the
     * same", so a failed comparison never marks a message as read.
     */
    private boolean isSameString(String str1, String str2) {
        try {
            return StringUtil.getNotNullStr(str1).equals(StringUtil.getNotNullStr(str2));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Callers pass the message-type number first and an AppNewState.TYPE_ constant second, so the
     * TYPE_ constant becomes the record's id and the message type (for example 10 or 9) becomes
     * its type. The code is always 1.
     */
    private void sendAppNewState(int messType, int index) {
        AppNewState stateInfo = new AppNewState();
        stateInfo.setId(index);
        stateInfo.setType(messType);
        stateInfo.setCode(1);
        new AppNewStateDao(UxinApplication.getContext()).save(stateInfo);
    }

    /**
     * 把message拆开，放到各自的list中
     * @param list message列表
     */
    public MessageBundle classifyMessages(List<Message> list) throws DataParseError {
        MessageBundle noticeBundle = new MessageBundle();
        try {
            User user = ProcessUtil.getUser(UxinApplication.getContext());
            List<HWContent> hwcontentlist = new ArrayList<HWContent>();
            List<HWContent> hwcontentOnlinelist = new ArrayList<HWContent>();
            List<HWContent> hwcontentPerviewlist = new ArrayList<HWContent>();
            List<HWContent> hwcontentWeikelist = new ArrayList<HWContent>();
            List<MessageTheme> notificationContentlist = new ArrayList<MessageTheme>();
            List<MessageTheme> notificationReplylist = new ArrayList<MessageTheme>();
            for (Message message : list) {
                if (message.getMessage_type() == 8) {
                    TextContentParser cp = new TextContentParser();
                    HWContent hwcontent = cp.parse(message.getContent());
                    MessageTheme notificationContent = new MessageTheme();
                    notificationContent.message_type = 8;
                    notificationContent.id = message.message_id;
                    notificationContent.text = hwcontent.text;
                    notificationContent.setAttach_list(hwcontent.getAttach_list());
                    notificationContent.create_at = message.created_at;
                    notificationContent.sender_id = message.sender_id;
                    notificationContent.subject = message.subject;
                    notificationContent.receivers = message.receivers;
                    notificationContent.receiver_id = message.receiver_id;

                    //请假起止时间存入扩展字段
                    HashMap leaveMap = new HashMap();
                    // The extension field is written even without a detail, from an empty map, so
                    // every notice carries one.
                    ContentDetail contentDetail = message.getContentDetail();
                    if (contentDetail != null) {
                        leaveMap.put("leavestarttime", contentDetail.leavestarttime);
                        leaveMap.put("leaveendtime", contentDetail.leaveendtime);
                    }
                    notificationContent.extension_field = StringUtil.hashMapToJson(leaveMap);
                    //处理自己接受了自己的消息
                    if (isSameString(message.sender_id, user.getUserId())) {
                        notificationContent.is_read = 1;
                    }
                    notificationContentlist.add(notificationContent);
                } else if (message.getMessage_type() == 10) {
                    TextContentParser cp = new TextContentParser();
                    HWContent hwcontent = cp.parse(message.getContent());
                    MessageTheme notificationContent = new MessageTheme();
                    notificationContent.message_type = 10;
                    notificationContent.id = message.message_id;
                    notificationContent.text = hwcontent.text;
                    notificationContent.setAttach_list(hwcontent.getAttach_list());
                    notificationContent.create_at = message.created_at;
                    notificationContent.sender_id = message.sender_id;
                    notificationContent.subject = message.subject;
                    notificationContent.receivers = message.receivers;
                    notificationContent.receiver_id = message.receiver_id;

                    //处理自己接受了自己的消息
                    if (isSameString(message.sender_id, user.getUserId())) {
                        notificationContent.is_read = 1;
                    }

                    notificationReplylist.add(notificationContent);
                } else if (message.getMessage_type() == 9) {
                    TextContentParser cp = new TextContentParser();
                    HWContent hwcontent = cp.parse(message.getContent());
                    hwcontent.message_type = message.getMessage_type();
                    hwcontent.setMessage_id(message.getMessage_id());
                    hwcontent.setCreate_at(message.getCreated_at());
                    hwcontent.setSender_id(message.getSender_id());
                    hwcontent.receiver_id = message.receiver_id;
                    hwcontent.subject = message.subject;
                    hwcontent.receivers = message.receivers;
                    //处理自己接受了自己的消息
                    if (isSameString(message.sender_id, user.getUserId())) {
                        hwcontent.is_read = 1;
                    }
                    hwcontentlist.add(hwcontent);
                } else if (message.getMessage_type() == 18) {
                    OnlineHomeworkParser imageParser1 = new OnlineHomeworkParser();
                    HWContent hwcontent = imageParser1.parse(message.getContent());
                    hwcontent.message_type = 18;
                    hwcontent.setMessage_id(message.getMessage_id());
                    hwcontent.setCreate_at(message.getCreated_at());
                    hwcontent.setSender_id(message.getSender_id());
                    hwcontent.receiver_id = message.receiver_id;
                    hwcontent.receivers = message.receivers;
                    hwcontentOnlinelist.add(hwcontent);
                } else if (message.getMessage_type() == 16) {
                    PreviewHomeworkParser imageParser1 = new PreviewHomeworkParser();
                    HWContent hwcontent = imageParser1.parse(message.getContent());
                    hwcontent.message_type = 16;
                    hwcontent.setMessage_id(message.getMessage_id());
                    hwcontent.setCreate_at(message.getCreated_at());
                    hwcontent.setSender_id(message.getSender_id());
                    hwcontent.receiver_id = message.receiver_id;
                    hwcontent.receivers = message.receivers;
                    hwcontentPerviewlist.add(hwcontent);
                } else if (message.getMessage_type() == 21) {
                    WeikeHomeworkParser imageParser1 = new WeikeHomeworkParser();
                    HWContent hwcontent = imageParser1.parse(message.getContent());
                    hwcontent.message_type = 21;
                    hwcontent.setMessage_id(message.getMessage_id());
                    hwcontent.setCreate_at(message.getCreated_at());
                    hwcontent.setSender_id(message.getSender_id());
                    hwcontent.receiver_id = message.receiver_id;
                    hwcontent.receivers = message.receivers;
                    hwcontentWeikelist.add(hwcontent);
                } else if (message.getMessage_type() == 6) { //催交提醒：标记对应作业
                    try {
                        // The reminder payload comes in two shapes: wrapped as a JSON string under
                        // "json_text", or with sub_type at the top level. Only sub_type 9 with a
                        // remindid is handled.
                        JSONObject contentObj = new JSONObject(message.getContent());
                        if (contentObj.has("json_text")) {
                            JSONObject json = new JSONObject(contentObj.getString("json_text"));
                            if (json.has("sub_type") && json.getInt("sub_type") == 9) {
                                if (json.has("remindid")) {
                                    HwContentDao contentDao = new HwContentDao();
                                    // This looks in stored rows only. Homework arriving in the
                                    // same batch is saved later by notifyNewMessages, so a
                                    // reminder for it is not applied here.
                                    HWContent myHwContent = contentDao.findByMessageId(json.getString("remindid"));
                                    if (myHwContent != null) {
                                        myHwContent.is_cuijiao = 1;
                                        AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, myHwContent);
                                    }
                                }
                            }
                        } else if (contentObj.has("sub_type") && contentObj.getInt("sub_type") == 9) {
                            if (contentObj.has("remindid")) {
                                HwContentDao contentDao = new HwContentDao();
                                HWContent myHwContent = contentDao.findByMessageId(contentObj.getString("remindid"));
                                if (myHwContent != null) {
                                    myHwContent.is_cuijiao = 1;
                                    AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, myHwContent);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // All six lists are always set, even when empty, so callers can call size() on them
            // without a null check.
            noticeBundle.setNoticeList(notificationContentlist);
            noticeBundle.setReplyList(notificationReplylist);
            noticeBundle.setHomeworkList(hwcontentlist);
            noticeBundle.setOnlineHomeworkList(hwcontentOnlinelist);
            noticeBundle.setPreviewHomeworkList(hwcontentPerviewlist);
            noticeBundle.setWeikeHomeworkList(hwcontentWeikelist);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return noticeBundle;
    }

    /**
     * 广播给相应的tabTip组件
     */
    public void sendTabTipBroadcast(int type, int num) {
        // Receivers must listen for the action "show_chat_business_tabtip" and read the extras
        // "type" and "num". Failures are logged and swallowed.
        try {
            Intent intnt = new Intent("show_chat_business_tabtip");
            intnt.putExtra("type", type);
            intnt.putExtra("num", num);
            UxinApplication.getContext().sendBroadcast(intnt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否产生新消息的通知
     * @param list
     * @param persist 是否持久化（通知始终存库）
     */
    public boolean notifyNewMessages(List<Message> list, boolean persist) {
        boolean ret = true;
        boolean isFromMySelf = false;
        boolean isPersist = persist;
        User user = ProcessUtil.getUser(UxinApplication.getContext());
        MessageBundle noticeBundle = null;
        try {
            //1、解析所有网络消息，分类处理
            noticeBundle = classifyMessages(list);
            //2、保存通知
            if (noticeBundle.getNoticeList().size() > 0) {
                ret = new MessageThemeDao().saveThemes(noticeBundle.getNoticeList());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //通知保存失败则不再处理其他消息
        if (!ret) {
            return false;
        }

        //发通知栏消息
        try {
            // The tab tip count is the number of parsed notices. Only teachers get a status-bar
            // notification, one for each type 8 message in the raw list.
            if (noticeBundle.getNoticeList().size() > 0) {
                sendTabTipBroadcast(8, noticeBundle.getNoticeList().size());
                if (user.isTeacher()) { //老师才发notification
                    for (Message message : list) {
                        if (8 == message.getMessage_type()) {
                          new NotifiyHelper().showNotification(UxinApplication.getContext(), message);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //3、保存回复，提醒待办
        try {
            if (noticeBundle.getReplyList().size() > 0) {
                if (isPersist) {
                    ret = new MessageThemeDao().saveThemes(noticeBundle.getReplyList());
                }
                // Each theme overwrites the flag, so it ends with the answer for the last theme's
                // sender. A null user id stops the scan with false. For non-teachers the flag
                // stays false, so they always get the pending-state record.
                if (user.isTeacher()) {
                    isFromMySelf = false;
                    for (MessageTheme theme : noticeBundle.getReplyList()) {
                        if (user.getUserId() != null) {
                            isFromMySelf = user.getUserId().equals(theme.sender_id);
                        } else {
                            isFromMySelf = false;
                            break;
                        }
                    }
                }
                if (!isFromMySelf) {
                    sendAppNewState(10, AppNewState.TYPE_NOTICE);
                }
            }
            //保存结果不影响后续处理
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        //3、保存作业，提醒待办
        try {
            if (noticeBundle.getHomeworkList().size() > 0) {
                if (isPersist) {
                    ret = new HwContentDao().insertOrUpdateAll(noticeBundle.getHomeworkList());
                }
                // The flag is reset here, so the result from the replies step does not carry over
                // for teachers.
                if (user.isTeacher()) {
                    isFromMySelf = false;
                    for (HWContent hw : noticeBundle.getHomeworkList()) {
                        if (user.getUserId() != null) {
                            isFromMySelf = user.getUserId().equals(hw.sender_id);
                        } else {
                            isFromMySelf = false;
                            break;
                        }
                    }
                }
                if (!isFromMySelf) {
                    sendAppNewState(9, AppNewState.TYPE_HOMEWORK);
                }
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        //3、保存在线作业，提醒待办
        try {
            if (noticeBundle.getOnlineHomeworkList().size() > 0) {
                if (isPersist) {
                    ret = new HwContentDao().insertOrUpdateAll(noticeBundle.getOnlineHomeworkList());
                }
                // Online, preview and weike homework get a pending-state record whenever the list
                // is non-empty, with no sender check.
                sendAppNewState(18, AppNewState.TYPE_ONLINE_HOMEWORK);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        //3、预览作业，提醒待办
        try {
            if (noticeBundle.getPreviewHomeworkList().size() > 0) {
                if (isPersist) {
                    ret = new HwContentDao().insertOrUpdateAll(noticeBundle.getPreviewHomeworkList());
                }
                sendAppNewState(16, AppNewState.TYPE_PREVIEW_HOMEWORK);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

        //3、微课作业，提醒待办
        try {
            if (noticeBundle.getWeikeHomeworkList().size() > 0) {
                if (isPersist) {
                    ret = new HwContentDao().insertOrUpdateAll(noticeBundle.getWeikeHomeworkList());
                }
                sendAppNewState(21, AppNewState.TYPE_WEIKE_HOMEWORK);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
        return ret;
    }


    /**
     * list存放各种message
     *
     */
    public class MessageBundle {
        List<HWContent> homeworkList = new ArrayList<HWContent>();
        List<HWContent> onlineHomeworkList = new ArrayList<HWContent>();
        List<HWContent> previewHomeworkList = new ArrayList<HWContent>();//预览作业
        List<HWContent> weikeHomeworkList = new ArrayList<HWContent>();
        List<MessageTheme> noticeList = new ArrayList<MessageTheme>();
        List<MessageTheme> replyList = new ArrayList<MessageTheme>();

        public List<HWContent> getHomeworkList() {
            return homeworkList;
        }

        public void setHomeworkList(List<HWContent> homeworkList) {
            this.homeworkList = homeworkList;
        }

        public List<HWContent> getOnlineHomeworkList() {
            return onlineHomeworkList;
        }

        public void setOnlineHomeworkList(List<HWContent> onlineHomeworkList) {
            this.onlineHomeworkList = onlineHomeworkList;
        }

        public List<HWContent> getPreviewHomeworkList() {
            return previewHomeworkList;
        }

        public void setPreviewHomeworkList(
                List<HWContent> previewHomeworkList) {
            this.previewHomeworkList = previewHomeworkList;
        }

        public List<MessageTheme> getNoticeList() {
            return noticeList;
        }

        public void setNoticeList(List<MessageTheme> noticeList) {
            this.noticeList = noticeList;
        }

        public List<MessageTheme> getReplyList() {
            return replyList;
        }

        public void setReplyList(List<MessageTheme> replyList) {
            this.replyList = replyList;
        }

        public List<HWContent> getWeikeHomeworkList() {
            return weikeHomeworkList;
        }

        public void setWeikeHomeworkList(List<HWContent> weikeHomeworkList) {
            this.weikeHomeworkList = weikeHomeworkList;
        }
    }
}
