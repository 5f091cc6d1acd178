/*
 * Makes blocking calls to the messaging and homework service. Most methods put parameters into a
 * VcomApi built from a string-resource URL and run it through SynRequest with a parser for the
 * expected entity; they return the parsed result once it arrives. The chat queries carry
 * per-channel sync values read from the current user. saveGroupInfo and saveFriendInfo fill the
 * local GroupDao and FriendDao tables from ContactService, but only when the record is absent.
 * Several methods share one endpoint and differ only in their parameters and parser.
 */
package com.obteria.macyandlarry.api.homework;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.parser.CommentListParser;
import com.obteria.macyandlarry.api.parser.HomeWorkDetailParser;
import com.obteria.macyandlarry.api.parser.LeaveStatusListParser;
import com.obteria.macyandlarry.api.parser.MessageGroupInfoParser;
import com.obteria.macyandlarry.api.parser.MessageListParser;
import com.obteria.macyandlarry.api.parser.MessageThemeListParser;
import com.obteria.macyandlarry.parser.MessageThemeParser;
import com.obteria.macyandlarry.api.parser.ReplyListParser;
import com.obteria.macyandlarry.api2.ContactService;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.HomeWorkDetail;
import com.obteria.macyandlarry.entity.LeaveStatus;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageGroupInfo;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.util.DeviceUtil;
import com.obteria.macyandlarry.util.HttpUtilUseVolley;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.SynRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeApi extends BaseApi {


    /**
     * 说明：获取单聊消息
     *
     * @param messageType 消息通道标识
     */
    public static MessageGroupInfo querySingleChat(Context context, int messageType) throws VolleyError {
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_single_chat));
        // Common parameters go in first so that the removal below can drop user_password from
        // them; the request then carries the user's single-chat sync value and the channel number.
        addCommonParams(temp);
        Map<String, Object> params = temp.getParams();
        params.remove("user_password");
        params.put("p2p_message_sync_at", getCurrentUser().getP2p_message_sync_at());
        params.put("message_type", messageType);
        return SynRequest.instance(context, temp, new MessageGroupInfoParser())
                .getResult();
    }


    /**
     * 说明：获取群聊消息
     */
    public static MessageGroupInfo queryGroupChat(Context context, int messageType) throws VolleyError {
        // Follows the same steps as querySingleChat, but with the group-chat URL and
        // group_message_sync_at.
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_group_chat));
        addCommonParams(temp);
        Map<String, Object> params = temp.getParams();
        params.remove("user_password");
        params.put("group_message_sync_at", getCurrentUser().getGroup_message_sync_at());
        params.put("message_type", messageType);
        return SynRequest.instance(context, temp, new MessageGroupInfoParser()).getResult();
    }

    public static MessageGroupInfo querySendRecord(Context context) throws VolleyError {
        VcomApi temp = new VcomApi(getUrl(R.string.url_get_sendrecord));
        // Unlike the chat queries, this adds no common parameters. The sync value comes from
        // getCurrentUser, while user_id comes from ProcessUtil.getUser(context).
        Map<String, Object> params = temp.getParams();
        params.put("send_record_sync_at", getCurrentUser().getSend_record_sync_at());
        params.put("user_id", ProcessUtil.getUser(context).getUserId());
        return SynRequest.instance(context, temp, new MessageGroupInfoParser()).getResult();
    }
    public static String postSendRecord(Context context,String roupIds) throws VolleyError {
        // Posts to the same URL as querySendRecord through HttpUtilUseVolley and returns the raw
        // response string without parsing it; roupIds is sent under user_id.
        HashMap<String, Object> params =new HashMap<>();
        params.put("user_id", roupIds);
        params.put("send_record_sync_at", ProcessUtil.getUser(context).getSend_record_sync_at());
        return HttpUtilUseVolley.sendPost(context,getUrl(R.string.url_get_sendrecord),params);

    }


    /**
     * 说明：获取公众号消息
     */
    public static MessageGroupInfo queryPublicMessages(Context context, int messageType) throws VolleyError {
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_publish_msg));
        // Sends only the public-message sync value and the user id.
        temp.addParams("public_message_sync_at", getCurrentUser().getPublic_message_sync_at());
        temp.addParams("user_id", BaseApi.getUserId());
        return SynRequest.instance(context, temp, new MessageGroupInfoParser()).getResult();
    }

    public static void saveGroupInfo(Context context, String groupId) {
        try {
            // The remote lookup runs only when the group is not yet stored locally, so repeated
            // calls for a known id make no network request.
            if (!new GroupDao().groupExists(context, groupId)) {
                FriendGroup groupInfo = ContactService.getInstance(context).getGroupInfo(ProcessUtil.getUser(context).getRegisterName(),
                        ProcessUtil.getUser(context).getPassword(),
                        DeviceUtil.getId(context),
                        groupId, ProcessUtil.getUser(context).getSchool_id());

                // A null reply leaves the table unchanged. Any exception is printed and swallowed,
                // so the caller cannot tell a failed fetch from a group that already existed.
                if (groupInfo != null) {
                    new GroupDao().insertGroup(context, groupInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void saveFriendInfo(Context context, String userId) {
        try {
            Friend friend = new FriendDao().getFriendByUserId(context, userId);
            // Uses the same check-then-fetch pattern as saveGroupInfo, keyed on user id and
            // without the school id.
            if (friend == null) {
                friend = ContactService.getInstance(context).getFriendInfo(ProcessUtil.getUser(context).getRegisterName(),
                        ProcessUtil.getUser(context).getPassword(),
                        DeviceUtil.getId(context), userId);
                if (friend != null) {
                    new FriendDao().insertFriend(context, friend);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 说明：按消息 id 查询作业列表
     */

    public static List<MessageTheme> queryHomework(Context context,
                                                   String messageIds,
                                                   Integer feedbackType) throws VolleyError {
        // Shares its URL with queryHomeworkTheme. This variant sends a batch of ids plus the
        // feedback type and expects a list back.
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_queryHomework));
        temp.addParams("message_ids", messageIds);
        temp.addParams("type", feedbackType);
        SynRequest request = SynRequest.instance(context, temp, new MessageThemeListParser());
        return (List<MessageTheme>) request.getResult();
    }


    /**
     * 说明：获取单条作业
     */
    public static MessageTheme queryHomeworkTheme(Context context, final int messageId) throws VolleyError {
        // Single-id form of queryHomework: it sends message_id instead of message_ids, sends no
        // type, and parses the reply as one MessageTheme.
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_queryHomework));
        temp.addParams("message_id", messageId);
        SynRequest synRequest = SynRequest.instance(context, temp, new MessageThemeParser());
        return (MessageTheme) synRequest.getResult();
    }


    /**
     * 说明：获取回复信息
     */
    public static List<ThemeComment> queryReplies(Context context, String messageId) throws VolleyError {
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_queryReply));
        temp.addParams("message_id", messageId);
        SynRequest request = SynRequest.instance(context, temp, new ReplyListParser());
        return (List<ThemeComment>) request.getResult();
    }

    /**
     * 说明：获取评论列表
     */
    public static List<ThemeComment> queryComments(Context context, int messageId) throws VolleyError {
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_queryComment));
        temp.addParams("message_id", messageId);
        SynRequest request = SynRequest.instance(context, temp, new CommentListParser());
        return (List<ThemeComment>) request.getResult();
    }

    /**
     * 说明：获取作业详情
     */
    public static HomeWorkDetail queryHomeWorkDetail(Context context, String messageId, int feedback_type) throws VolleyError {
        // Uses the same URL as queryComments. Adding type and parsing with HomeWorkDetailParser
        // yields the detail entity instead of a comment list.
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_queryComment));
        temp.addParams("message_id", messageId);
        temp.addParams("type", feedback_type);
        SynRequest request = SynRequest.instance(context, temp, new HomeWorkDetailParser());
        return (HomeWorkDetail) request.getResult();
    }


    /**
     * 说明：获取消息列表
     *
     * @param messageId 作为 start_time 传递
     */
    public static List<Message> queryMessageList(Context context, int messageType, String messageId, int pageSize,
                                                 int pullType, int type, int isSend,
                                                 LocalProcessor<List<Message>> localProcessor) throws VolleyError {
        String url = getUrl(R.string.url_get_hw_nt_list);
        VcomApi temp = new VcomApi(url);
        String userIds = "";
        // For message type 21 with a parent account, user_id is a student id taken from FriendDao
        // instead of the parent's own id. If FriendDao returns "101,102", only "101" is kept.
        if (messageType == 21 &&
                BaseApi.getCurrentUser().isParent()) {
            userIds = new FriendDao().getStudentIds(context, BaseApi.getCurrentUser());
            //暂时取第一个
            if (userIds.contains(",")) {
                userIds = userIds.substring(0, userIds.indexOf(","));
            }
        } else {
            userIds = BaseApi.getUserId();
        }
        temp.addParams("user_id", userIds);
        temp.addParams("message_type", messageType);
        // start_time is sent only when messageId is non-empty, and pull_type only when pullType is
        // positive. Callers can leave either out by passing an empty string or zero.
        if (!TextUtils.isEmpty(messageId))
            temp.addParams("start_time", messageId);
        temp.addParams("page_size", pageSize);
        if (pullType > 0)
            temp.addParams("pull_type", pullType);
        temp.addParams("type", type);
        temp.addParams("is_send", isSend);
        SynRequest<List<Message>> request = SynRequest.instance(context, temp, new MessageListParser());
        // The local processor is attached before getResult, so it is already in place when the
        // request runs.
        request.setLocalProccessor(localProcessor);
        return request.getResult();
    }

    /**
     * 说明：查询回复状态
     */
    public static List<LeaveStatus> queryReplyStatus(Context context, String messageIds) throws VolleyError {
        VcomApi temp = new VcomApi(getUrl(R.string.url_push_queryReplyStatus));
        temp.addParams("message_ids", messageIds);
        RequestFuture future = RequestFuture.newFuture();
        SynRequest request = new SynRequest<List<LeaveStatus>>(context, temp, future) {
        };
        // The parser is attached after construction rather than passed to the constructor, and it
        // is set before getResult runs.
        request.setParser(new LeaveStatusListParser());
        return (List<LeaveStatus>) request.getResult();
    }

}
