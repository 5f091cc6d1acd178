/*
 * Wraps the group-related server calls: saving a group to or removing it from the address book,
 * fetching, creating, renaming, joining, quitting or dissolving a group, and removing a member.
 * Every method follows the same path: build a VcomApi from a URL resource, add form parameters,
 * wrap it in a VCRequest with a parser, and pass it to RequestManager.doRequest. None of them
 * returns a value, so results arrive only through the supplied Volley listener or error listener.
 * The class keeps no state of its own; user, school and device values come from BaseApi helpers or
 * from ProcessUtil.
 */
package com.obteria.macyandlarry.group;

import android.content.Context;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.CodeMessageParser2;
import com.obteria.macyandlarry.parser.FriendGroupDetailParser;
import com.obteria.macyandlarry.parser.FriendGroupParser;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.VCRequest;

public class GroupApi extends BaseApi {

    /**
     * 添加到通信录
     */
    public static void saveToAddressBook(Context context, final String groupId, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // The user id is read through ProcessUtil from the passed context, not from the getUserId
        // helper that joinGroup uses. CodeMessageParser2 turns the reply into the CodeMessage
        // given to the listener.
        VcomApi api = new VcomApi(getUrl(R.string.url_groupsavetoaddressbook));
        api.addParams("user_id", ProcessUtil.getUser(context).getUserId());
        api.addParams("group_id", groupId);
        VCRequest request = new VCRequest<>(context, api, listener, errorListener, new CodeMessageParser2());
        RequestManager.doRequest(request, context);
    }


    /**
     * 获得群组
     */
    public static void getGroup(Context context, String groupId, Response.Listener<FriendGroup> listener, Response.ErrorListener errorListener, LocalProcessor<FriendGroup> localProccessor) {
        VcomApi api = new VcomApi(getUrl(R.string.url_get_group));
        // Unlike the address-book calls, this one adds the common parameters via addCommonParams,
        // then the school id, then the group id.
        addCommonParams(api);
        api.addParams("school_id", getSchoolId());
        api.addParams("group_id", groupId);
        VCRequest request = new VCRequest<FriendGroup>(context, api, listener, errorListener, new FriendGroupParser());
        // The caller's local processor is attached before doRequest queues the request, and
        // FriendGroupParser builds the FriendGroup passed to the listener.
        request.setLocalProccessor(localProccessor);
        RequestManager.doRequest(request, context);
    }

    /**
     * 加入群
     */
    public static void joinGroup(Context context, final String group_id, String mIds, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {

        VcomApi api = new VcomApi(getUrl(R.string.url_groupjoin));
        api.addParams("user_id", getUserId());
        api.addParams("group_id", group_id);
        // mIds goes out unchanged as member_ids; nothing here splits or checks it, so its format
        // is the caller's responsibility.
        api.addParams("member_ids", mIds);
        VCRequest codeRe = new VCRequest<CodeMessage>(context, api, listener, errorListener, new CodeMessageParser2());
        RequestManager.doRequest(codeRe, context);
    }

    /**
     * 创建群
     */
    public static void createGroup(Context context, String group_ids, String user_ids, Response.Listener<FriendGroup> listener, Response.ErrorListener errorListener, LocalProcessor<FriendGroup> localProccessor) {
        // Instead of calling addCommonParams, creation adds user name, device type, device
        // identifier, time and school id one by one, then the group_ids and user_ids strings
        // exactly as given.
        VcomApi api = new VcomApi(getUrl(R.string.url_create_group));
        api.addParams("user_name", getUserName());
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", getDeviceIdentifier());
        api.addParams("time", getTime());
        api.addParams("school_id", getSchoolId());
        api.addParams("group_ids", group_ids);
        api.addParams("user_ids", user_ids);
        // The reply is parsed with FriendGroupDetailParser, not the FriendGroupParser that
        // getGroup uses. The local processor is attached before the request is queued.
        VCRequest request = new VCRequest<>(context, api, listener, errorListener, new FriendGroupDetailParser());
        request.setLocalProccessor(localProccessor);
        RequestManager.doRequest(request, context);
    }

    /**
     * 从通信录移除
     */
    public static void removeFromAddressBook(Context context, final String groupId, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Mirror of saveToAddressBook: the same two parameters and the same CodeMessage result,
        // but a different URL resource.
        VcomApi api = new VcomApi(getUrl(R.string.url_groupdeletefromaddressbook));
        api.addParams("user_id", ProcessUtil.getUser(context).getUserId());
        api.addParams("group_id", groupId);
        VCRequest request = new VCRequest<>(context, api, listener, errorListener, new CodeMessageParser2());
        RequestManager.doRequest(request, context);
    }

    /**
     * 将好友从群中删除
     */
    public static void deleteMember(Context context, final String groupId, String memberId, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // memberId is sent as a single member_id value, together with the acting user's id and the
        // group id.
        VcomApi api = new VcomApi(getUrl(R.string.url_group_deleteMember));
        api.addParams("user_id", ProcessUtil.getUser(context).getUserId());
        api.addParams("group_id", groupId);
        api.addParams("member_id", memberId);
        VCRequest request = new VCRequest<>(context, api, listener, errorListener, new CodeMessageParser2());
        RequestManager.doRequest(request, context);
    }

    /**
     * 解散群
     */
    public static void deleteGroup(Context context, String groupId, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Dissolving and quitting send identical parameters, the acting user's id and the group
        // id, and differ only in the URL resource they resolve.
        VcomApi api = new VcomApi(getUrl(R.string.url_group_deleteGroup));
        api.addParams("user_id", ProcessUtil.getUser(context).getUserId());
        api.addParams("group_id", groupId);
        VCRequest request = new VCRequest<>(context, api, listener, errorListener, new CodeMessageParser2());
        RequestManager.doRequest(request, context);
    }

    /**
     * 群名称修改
     */
    public static void renameGroup(Context context, String groupId, String groupName, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {

        VcomApi api = new VcomApi(getUrl(R.string.url_rename_group));
        // The new name is sent as group_name exactly as passed; any length or emptiness check has
        // to happen in the caller.
        addCommonParams(api);
        api.addParams("group_id", groupId);
        api.addParams("group_name", groupName);
        VCRequest request = new VCRequest<>(context, api, listener, errorListener, new CodeMessageParser2());
        RequestManager.doRequest(request, context);
    }

    /**
     * 退出群
     */
    public static void quitGroup(Context context, String groupId, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_group_quit));
        api.addParams("user_id", ProcessUtil.getUser(context).getUserId());
        api.addParams("group_id", groupId);
        VCRequest request = new VCRequest<>(context, api, listener, errorListener, new CodeMessageParser2());
        RequestManager.doRequest(request, context);
    }
}
