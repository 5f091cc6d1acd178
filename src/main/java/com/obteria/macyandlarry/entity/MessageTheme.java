/*
 * Holds one message row persisted by ORMLite in the message_theme table, plus comment, like and
 * status data kept only in memory for display. The comma-separated id strings in parent_id and
 * receivers are split with BeanUtils.idsToList to derive counts, reader lists and missing
 * submitters. attach_json, extension_field and send_info_json store Gson JSON that the getters
 * parse back; attachList caches the last parsed attachments and select_info holds the object
 * passed to setSelectInfo. The span-building getters look up names through FriendDao with the
 * application context, color them with one resource color, and return null whenever a required id
 * or name is missing.
 */
package com.obteria.macyandlarry.entity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.util.BeanUtils;
import com.obteria.macyandlarry.util.LeaveHelper;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Des:消息
 */
@DatabaseTable(tableName = "message_theme")
public class MessageTheme extends BaseEntity implements ICircle, Serializable {

    /**
     * Limit used by maxNoticeReplyNum: a total of 501 or more recipients makes it return true.
     */
    public static final int MAX_NOTICE_REPLY_NUM = 500;//最大可回复人数
    /**
     * The column-name constants below match the annotated field names, which ORMLite uses as
     * column names by default.
     */
    public static final String ID = "id";
    public static final String IS_RELEASE = "is_release";
    public static final String SENDER_ID = "sender_id";
    public static final String IS_POST_READ = "is_post_read";
    public static final String PARENT_ID = "parent_id";
    public static final String CREATE_AT = "create_at";
    public static final String SUBMITTER_ID = "submitter_id";
    public static final String IS_READ = "is_read";
    public static final String LEAVE_STATUS = "leave_status";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String EXTENSION_FIELD = "extension_field";
    public static final String STATU = "statu";
    public static final String IS_MARKING = "is_marking";

    public static final String IS_EXCELLENT = "is_excellent";
    public static final String IS_ALL_POST_READ = "is_all_post_read";//是否是已批阅作业类型

    @DatabaseField
    public String create_at;
    @DatabaseField
    private int total_num;//接收人数
    @DatabaseField
    public String text;//消息内容
    @DatabaseField
    public int reply_num;//回复数
    @DatabaseField
    public int like_num;//赞数
    @DatabaseField
    public int subject;
    @DatabaseField
    public String attach_json;//附件列表的JSON
    @DatabaseField
    public int message_type;//消息类型
    @DatabaseField
    public String message_source;//消息来源
    @DatabaseField(defaultValue = "0")
    public int is_read;//是否已读
    @DatabaseField
    public int is_release;
    @DatabaseField
    public int is_come;
    @DatabaseField
    public int is_submit;//是否是提交过的
    @DatabaseField
    public int no_read_num;//未读数
    @DatabaseField
    public int is_post_read;
    @DatabaseField
    public int is_all_post_read;
    @DatabaseField
    public String extension_field;//扩展字段
    @DatabaseField
    public String submitter_id;
    @DatabaseField
    public String message_id;
    @DatabaseField
    public String parent_id;
    @DatabaseField
    public String sender_id;
    @DatabaseField
    public int leave_status;
    @DatabaseField
    public int statu;
    @DatabaseField
    public String class_id;
    @DatabaseField
    public String receiver_id;
    @DatabaseField
    public String receivers;
    /**
     * Primary key of the table, and the value getSubmitId returns unless one of its rules yields
     * an empty string.
     */
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public int is_marking;//是否被批阅
    private SelectInfo select_info;// 选择的班级或接收人

    @DatabaseField
    public int cost_time;//作业用时
    @DatabaseField
    public int is_excellent;//作业优秀
    @DatabaseField
    public String send_info_json;


    /**
     * A non-empty sender_id decides equality on its own, ignoring id. With an empty sender_id, or
     * for another type, the superclass comparison is used.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MessageTheme) {
            MessageTheme summary = (MessageTheme) o;
            if (!TextUtils.isEmpty(sender_id))
                return sender_id.equals(summary.sender_id);
        }
        return super.equals(o);
    }

    public int is_red_flower;//是否点赞过的数据显示

    public List<ThemeComment> commentList = new ArrayList<>();
    public List<ThemeLike> likeList = new ArrayList<>();

    /**
     * Never returns null: the result is empty when cost_time is zero or negative.
     */
    @NonNull
    public String getCostTimeDes() {
        if (cost_time > 0)
            return "作业用时:" + cost_time + "分钟";
        return "";
    }

    public String feedback_type;//作业状态，反馈类型
    public HWContentStatus.HwMsgsEntity contentStatus;//不存入数据库

    /**
     * True when getNoReadNum (total_num minus no_read_num) reaches 1000. For example, 1200
     * recipients with 150 unread give 1050, so the result is true.
     */
    public boolean needShowDialog() {//是否弹出提示
        if (getNoReadNum() >= 1000) {
            return true;
        }
        return false;
    }

    /**
     * Marks the message as reviewed, so getSubmitId returns an empty string once message_id is
     * also set.
     */
    @Override
    public void updateStatus() {
        this.is_marking = 1;
    }

    public boolean maxNoticeReplyNum() {
        if (getTotal_num() > MAX_NOTICE_REPLY_NUM) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to the selection from getSelect_info, which may be parsed from send_info_json.
     * Returns false when there is no selection.
     */
    public boolean maxNoticeSendNum() {
        if (getSelect_info() != null && getSelect_info().maxNoticeSendNum()) {
            return true;
        }
        return false;
    }

    public List<String> getParentIds() {
        return BeanUtils.idsToList(parent_id);
    }

    /**
     * Appends an id to the comma-separated parent_id unless it is already listed. For example,
     * "a,b" plus "c" becomes "a,b,c", while adding "b" leaves it unchanged.
     */
    public void addParentId(String parentId) {
        List<String> list = getParentIds();
        if (BeanUtils.noEmptyList(list) && list.contains(parentId)) {
            return;
        }
        if (TextUtils.isEmpty(parent_id)) {
            parent_id = parentId;
        } else {
            parent_id = parent_id + "," + parentId;
        }
    }

    /**
     * Removes the ids in contentStatus.parent_ids from the receiver ids, and the set collapses
     * duplicates. For example, receivers "1,2,3" with parent_ids "2" give {1,3}.
     */
    public HashSet<String> getNoSubmitList() {
        HashSet<String> hashSet = new HashSet<>();
        if (receivers != null || contentStatus != null) {
            List<String> sendList = BeanUtils.idsToList(receivers);
            List<String> receive = BeanUtils.idsToList(contentStatus.parent_ids);
            sendList.removeAll(receive);
            hashSet.addAll(sendList);
        }
        return hashSet;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }

    /**
     * When receivers is set, total_num is recomputed from its id count and stored, so a value
     * passed to setTotal_num is replaced on the next read.
     */
    public int getTotal_num() {
        if (receivers != null) {
            total_num = BeanUtils.idsToList(receivers).size();
        }
        return total_num;
    }

    /**
     * Builds a JSON object from the type title, the text and attachList, which holds only what
     * setAttach_list or getAttach_list last stored. Extension entries are merged last and
     * overwrite keys of the same name.
     */
    public String getContent() {
        Map<String, Object> map = new ArrayMap<>();
        map.put("subject", MessageTypeUtil.getTypeTitle(message_type));
        map.put("content", text);
        map.put("url", attachList);
        if (extension_field != null) {
            Map<String, String> ext = getExtensionList();
            if (ext != null && ext.size() > 0) {
                map.putAll(ext);
            }
        }
        return GsonUtil.toJson(map);
    }

    public void setExtensionList(Map<String, String> params) {
        extension_field = GsonUtil.toJson(params);
    }

    /**
     * Returns null when extension_field is null or fails to parse as a string-to-string map.
     */
    public Map<String, String> getExtensionList() {
        try {
            if (extension_field != null)
                return GsonUtil.fromJson(extension_field, new TypeToken<Map<String, String>>() {
                }.getType());
        } catch (DataParseError dataParseError) {
            dataParseError.printStackTrace();
        }
        return null;
    }

    /**
     * A null list is ignored, which leaves the previous JSON and cache in place.
     */
    public void setAttach_list(List<AttachDescription> list) {
        if (list != null) {
            attach_json = GsonUtil.toJson(list);
            attachList = list;
        }
    }

    /**
     * Reparses attach_json on every call and refreshes the attachList cache. Empty JSON or any
     * parse failure returns null without clearing the cache.
     */
    public List<AttachDescription> getAttach_list() {//列表解析
        if (!TextUtils.isEmpty(attach_json)) {
            try {
                TypeToken<List<AttachDescription>> token = new TypeToken<List<AttachDescription>>() {
                };
                attachList = new Gson().fromJson(attach_json, token.getType());
                return attachList;
            } catch (Exception e) {
                // 解析失败时返回null
            }
        }
        return null;
    }

    private List<AttachDescription> attachList;

    //获取已阅读的数量
    public int getNoReadNum() {
        // Total recipients minus no_read_num. For example, 30 recipients with 12 unread give 18.
        return getTotal_num() - no_read_num;
    }

    /**
     * @return 获取已阅读详情
     */
    public SpannableStringBuilder getReadDetail() {
        StringBuilder sb = new StringBuilder();
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        List<String> receiverList = getParentIds();
        // Returns null for an empty id list, and also below when no name could be resolved.
        if (receiverList != null) {
            if (receiverList.size() == 0) {
                return null;
            }
            FriendDao friendDao = new FriendDao();
            Context context = UxinApplication.getContext();
            int num = receiverList.size();
            boolean shouldR = false;
            int count = 0;
            for (String r : receiverList) {
                // The break runs only when a fourth id exists, so shouldR means more than three
                // readers. Ids whose name lookup fails still count, so fewer than three names may
                // appear.
                if (count >= 3) {
                    shouldR = true;
                    break;
                }
                String realName = friendDao.getRealName2(context, r);
                count++;
                if (TextUtils.isEmpty(realName)) {
                    continue;
                }
                sb.append(realName + "、");
            }
            // Cuts at the last separator to drop the trailing one. For example, names A and B
            // build "A、B、", which becomes "A、B".
            String find = "、";
            int from = sb.lastIndexOf(find);
            String result;
            if (from != -1) {
                result = sb.substring(0, from).toString();
            } else {
                result = sb.toString();
            }
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            builder.append(result);
            int colorComment = context.getResources().getColor(R.color.bjq_comment_user);
            builder.setSpan(new ForegroundColorSpan(colorComment), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With more than three readers, the suffix includes the full id count num rather than
            // the number of names shown.
            String ea = shouldR ? "等" + num + "人已阅读本通知" : "已阅读本通知";
            builder.append(ea);
            return builder;
        }
        return null;
    }

    /**
     * Returns a result only when sender_id is set, is_release is 1 and leave_status is 1. The
     * result is the colored sender name plus a fixed suffix, or null if the name cannot be
     * resolved.
     */
    public SpannableStringBuilder getReleaseInfo() {
        if (TextUtils.isEmpty(sender_id)) {
            return null;
        }
        if (is_release != 1) {
            return null;
        }
        if (leave_status != 1) {
            return null;
        }
        SpannableString subText = new SpannableString("");
        Context context = UxinApplication.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder(subText);
        int start = builder.length();
        int colorComment = context.getResources().getColor(R.color.bjq_comment_user);
        if (!TextUtils.isEmpty(sender_id)) {
            String realName = new FriendDao().getRealName2(context, sender_id);
            if (TextUtils.isEmpty(realName)) {
                return null;
            }
            builder.append(realName);
            builder.setSpan(new ForegroundColorSpan(colorComment), start, start + realName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(":已销假");
        return builder;
    }

    /**
     * Names receiver_id. leave_status 1 or 2 is passed to LeaveHelper.getLeaveInfo, whose des text
     * follows the name.
     */
    public SpannableStringBuilder getAcceptInfo() {
        if (TextUtils.isEmpty(receiver_id)) {
            return null;
        }
        if (leave_status != 1 && leave_status != 2) {
            return null;
        }
        SpannableString subText = new SpannableString("");
        Context context = UxinApplication.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder(subText);
        int start = builder.length();
        int colorComment = context.getResources().getColor(R.color.bjq_comment_user);
        if (!TextUtils.isEmpty(receiver_id)) {
            String realName = new FriendDao().getRealName2(context, receiver_id);
            if (TextUtils.isEmpty(realName)) {
                return null;
            }
            builder.append(realName);
            builder.setSpan(new ForegroundColorSpan(colorComment), start, start + realName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int type = leave_status;
        builder.append(":" + "已" + LeaveHelper.getLeaveInfo(type).des);
        return builder;
    }


    /**
     * Requires a non-empty sender_id and leave_status 2, but the name comes from receiver_id. With
     * an empty receiver_id, only the suffix is returned.
     */
    public SpannableStringBuilder getRefuseInfo() {
        if (TextUtils.isEmpty(sender_id)) {
            return null;
        }
        if (leave_status != 2) {
            return null;
        }
        SpannableString subText = new SpannableString("");
        Context context = UxinApplication.getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder(subText);
        int start = builder.length();
        int colorComment = context.getResources().getColor(R.color.bjq_comment_user);
        if (!TextUtils.isEmpty(receiver_id)) {
            String realName = new FriendDao().getRealName2(context, receiver_id);
            if (TextUtils.isEmpty(realName)) {
                return null;
            }
            builder.append(realName);
            builder.setSpan(new ForegroundColorSpan(colorComment), start, start + realName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(":已驳回");
        return builder;
    }

    /**
     * First removes replies whose relation_id equals this comment's comment_id, iterating
     * backwards so removals do not shift unvisited indexes, then removes the comment itself. Any
     * exception is printed and swallowed.
     */
    public void removeComment(ThemeComment t) {
        try {
            String id = t.comment_id;
            for (int i = commentList.size() - 1; i >= 0; i--) {
                String id2 = commentList.get(i).relation_id;
                if (id.equals(id2)) {
                    commentList.remove(i);
                }
            }
            commentList.remove(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取提交的主键id
     */
    @Override
    public String getSubmitId() {
        // An empty string means nothing to submit. That covers a reviewed message with a
        // message_id, type 8 with leave_status 2 or 3, and type 10 with is_all_post_read 1; every
        // other case returns the primary key.
        if (!TextUtils.isEmpty(message_id) && is_marking == 1) {//已批阅时不提交id
            return "";
        }
        String id_t = id;
        switch (message_type) {
            case 8:
                if (leave_status == 2 || leave_status == 3) {
                    return "";
                }
                break;
            case 10:
                if (is_all_post_read == 1) {
                    return "";
                }
                break;
        }
        return id_t;
    }

    /**
     * Prefers the object set through setSelectInfo. Otherwise it parses send_info_json on each
     * call without caching, and returns null on a parse failure.
     */
    public SelectInfo getSelect_info() {
        if (select_info != null) {
            return select_info;
        }
        try {
            return GsonUtil.fromJson(send_info_json, SelectInfo.class);
        } catch (DataParseError dataParseError) {
            dataParseError.printStackTrace();
        }
        return null;
    }

    /**
     * Updates the object and its JSON together, so the selection is kept in the persisted
     * send_info_json column.
     */
    public void setSelectInfo(SelectInfo select_info) {
        this.select_info = select_info;
        send_info_json = GsonUtil.toJson(select_info);
    }
}
