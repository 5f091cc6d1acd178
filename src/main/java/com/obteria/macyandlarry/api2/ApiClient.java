/*
 * Wraps the server's form-based HTTP API for users, friends, groups, messages and push
 * registration. Each public method resolves a relative path, packs its arguments into name/value
 * pairs, and sends the request through an executor. The executor maps the reply through a parser
 * into an entity, or a Group of entities, that is cast back to the declared return type. Most
 * calls share one requestExecutor over a single DefaultHttpClient; login for Uxin, the relation
 * check, push registration and logout build a RetryingExecutor per call instead. Signed calls read
 * the clock once and send both the time and a SHA-1 sign computed over it, so the server can
 * rebuild and compare the sign.
 */
package com.obteria.macyandlarry.api2;

import android.content.Context;

import com.obteria.macyandlarry.convert.AllUserProfilesParser;
import com.obteria.macyandlarry.convert.CodeMessageParser;
import com.obteria.macyandlarry.convert.FriendGroupDetailParser;
import com.obteria.macyandlarry.convert.FriendGroupListParser;
import com.obteria.macyandlarry.convert.FriendGroupParser;
import com.obteria.macyandlarry.convert.FriendListParser;
import com.obteria.macyandlarry.convert.FriendParser;
import com.obteria.macyandlarry.convert.GroupFriendsParser;
import com.obteria.macyandlarry.convert.GroupsProfileParser;
import com.obteria.macyandlarry.convert.LatestGroupMessagesParser;
import com.obteria.macyandlarry.convert.LatestMessagesParser;
import com.obteria.macyandlarry.convert.PublicNoMessagesParser;
import com.obteria.macyandlarry.convert.RegisterPushParser;
import com.obteria.macyandlarry.convert.StudentInfoParser;
import com.obteria.macyandlarry.convert.UserParser;
import com.obteria.macyandlarry.convert.VersionParser;
import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.SnSendmessagelog;
import com.obteria.macyandlarry.entity.StudentInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.Version;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.Md5Util;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.SHAUtil;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 接口处理
 */
public class ApiClient {

    /**
     * Every path constant is relative and begins with a slash, because buildUrl joins it to
     * Init.SERVICEIP with no separator of its own.
     */
    private static final String GROUP_ALL_PROFILE_PATH = "/group/getAllGroupProfile";

    private static final String MESSAGE_SEND_UXIN_PATH = "/message/sendMessageForUxin";

    private static final String GROUP_CREATE_PATH = "/group/create";

    private static final String GROUP_CREATE_UXIN_PATH = "/group/createGroupForUxin";

    private static final String GROUP_QUIT_PATH = "/group/quit";

    private static final String GROUP_DELETE_PATH = "/group/deleteGroup";

    private static final String GROUP_JOIN_PATH = "/group/join";

    private static final String GROUP_DELETE_MEMBER_PATH = "/group/deleteMember";

    private static final String GROUP_RENAME_PATH = "/group/rename";

    private static final String GROUP_PROFILE_UXIN_PATH = "/group/getGroupProfileForUxin";

    private static final String GROUP_SAVE_ADDRESS_BOOK_PATH = "/group/saveToAddressBook";

    private static final String GROUP_DELETE_ADDRESS_BOOK_PATH = "/group/deleteFromAddressBook";

    private static final String ADDRESS_BOOK_FRIEND_LIST_PATH = "/addressbook/getFirendList";

    private static final String ADDRESS_BOOK_ADD_FRIEND_PATH = "/addressbook/addFriend";

    private static final String ADDRESS_BOOK_CONFIRM_FRIEND_PATH = "/addressbook/confirmFriend";

    private static final String ADDRESS_BOOK_DELETE_FRIEND_PATH = "/addressbook/deleteFriend";

    private static final String ADDRESS_BOOK_SET_ALIAS_PATH = "/addressbook/setFriendAlias";

    private static final String ADDRESS_BOOK_SEARCH_PATH = "/addressbook/search";

    /**
     * USER_PROFILE_PATH and USER_PROFILE_ALT_PATH hold the same string, so getUserProfile,
     * getProfile and getSelfProfile all post to one endpoint and differ only in the fields they
     * send.
     */
    private static final String USER_PROFILE_PATH = "/user/profile";

    private static final String USER_OTHER_PROFILE_PATH = "/user/getOtherUserProfile";

    private static final String ADDRESS_BOOK_ALL_CONTACTS_PATH = "/addressbook/getAllContacts";

    private static final String USER_ALL_PROFILE_PATH = "/user/getAllUserProfile";

    private static final String ADDRESS_BOOK_MATCH_PATH = "/addressbook/match";

    /**
     * Not passed through buildUrl; queryStudentInfo appends it to a base URL that the caller
     * supplies, so it never depends on Init.SERVICEIP.
     */
    private static final String STUDENT_QUERY_PATH = "/sso/interface/queryStudent.jsp";

    private static final String EMPTY_PATH_1 = "";

    private static final String EMPTY_PATH_2 = "";

    private static final String EMPTY_PATH_3 = "";

    private static final String ADDRESS_BOOK_RESET_FLAG_PATH = "/addressbook/updateTheFlagToFalse";

    /**
     * USER_REGISTER_PUSH_PATH and USER_REGISTER_PUSH_ALT_PATH are the same string. registerPush
     * and registerDeviceToken hit one endpoint with different field sets and different signing
     * schemes.
     */
    private static final String USER_REGISTER_PUSH_PATH = "/user/registerPush";

    private static final String USER_REGISTER_PUSH_ALT_PATH = "/user/registerPush";

    private static final String USER_REGISTER_PATH = "/user/register";

    private static final String USER_LOGIN_PATH = "/user/login";

    private static final String USER_LOGIN_UXIN_PATH = "/user/loginForUxin";

    private static final String USER_HAS_RELATION_PATH = "/user/hasRelationAccount";

    private static final String USER_LOGOUT_PATH = "/user/logout";

    private static final String USER_PROFILE_ALT_PATH = "/user/profile";

    private static final String USER_SET_HEADER_IMAGE_PATH = "/user/setHeaderImage";

    private static final String USER_CHANGE_PASSWORD_PATH = "/user/changePassword";

    private static final String USER_MODIFY_PROFILE_PATH = "/user/modifyProfile";

    private static final String MESSAGE_SEND_FRIEND_PATH = "/message/sendMessageToFriend";

    private static final String MESSAGE_SEND_GROUP_PATH = "/message/sendMessageToGroup";

    private static final String MESSAGE_FORWARD_FRIEND_PATH = "/message/forwardMessageToFriend";

    private static final String MESSAGE_FORWARD_GROUP_PATH = "/message/forwardMessageToGroup";

    private static final String MESSAGE_FORWARD_PATH = "/message/forwardMessage";

    private static final String MESSAGE_LATEST_P2P_PATH = "/message/getLatestP2PMessages";

    private static final String MESSAGE_LATEST_PUBLIC_PATH = "/message/getLatestPublicMessages";

    private static final String PUBLIC_NO_LATEST_MESSAGES_PATH = "/publicNo/getLatestPublicNoMessages";

    private static final String MESSAGE_LATEST_GROUP_PATH = "/message/getLatestGroupMessages";

    private static final String MESSAGE_LATEST_PATH = "/message/getLatestMessages";

    private static final String GROUP_JOINED_PATH = "/group/joinedGroups";

    private static final String GROUP_FOR_PARENT_PATH = "/group/getGroupsForParent";

    private static final String GROUP_FOR_TEACHER_PATH = "/group/getGroupsForTeacher";

    /**
     * Built once in the constructor from the ip argument; request URLs are built by buildUrl and
     * checkVersion instead.
     */
    private final String baseUrl;

    /**
     * One client per ApiClient instance, created during field initialisation. That happens before
     * the constructor body runs, so it already exists when the constructor hands it to
     * HttpRequestExecutor.
     */
    private final DefaultHttpClient httpClient = HttpClientFactory.createHttpClient();

    /**
     * Declared as the RequestExecutor abstraction and set in the constructor; every call that does
     * not build its own RetryingExecutor goes through it, sharing httpClient.
     */
    private RequestExecutor requestExecutor;

    /**
     * The server argument goes only to the HttpRequestExecutor. The ip argument only forms
     * baseUrl, with an http scheme in front.
     */
    public ApiClient(String ip, String server) {
        this.baseUrl = "http://" + ip;
        // Must run after the field initialiser for httpClient, which Java guarantees, so the
        // executor never receives a null client.
        this.requestExecutor = new HttpRequestExecutor(httpClient, server);
    }

    /**
     * Resolves a path at call time, not at construction. A later change to the static
     * Init.SERVICEIP therefore redirects every subsequent call on existing ApiClient objects.
     * Example: SERVICEIP + "/group/quit" gives the full quit URL.
     */
    private String buildUrl(String apiPath) {

        // Plain concatenation, so SERVICEIP must carry scheme, host and any port, without a
        // trailing slash, or the result holds a double slash.
        String url = Init.SERVICEIP + apiPath;
        return url;
    }

    /**
     * /group/deleteFromAddressBook
     */
    public CodeMessage removeFromAddressBook(String userId, String groupId) {

        // Unsigned call: only the two ids are sent, with no time or security_sign, so the server
        // has nothing to check but the ids themselves.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_DELETE_ADDRESS_BOOK_PATH),
                new BasicNameValuePair("user_id", userId), new BasicNameValuePair("group_id", groupId));

        // CodeMessageParser turns the reply into a status code and message; the cast holds because
        // that parser's result is a CodeMessage.
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * /group/deleteMember
     */
    public CodeMessage removeGroupMember(String userId, String groupId, String friend) {

        // The friend argument travels under the key member_id; like the other group-membership
        // calls, no sign or device fields are added.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_DELETE_MEMBER_PATH),
                new BasicNameValuePair("user_id", userId), new BasicNameValuePair("group_id", groupId),
                new BasicNameValuePair("member_id", friend));

        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 创建悠信讨论组
     */
    public FriendGroup createUxinGroup(String userName, String password, String deviceIdentifier, String groupIds,
            String userIds, String schoolId) {

        // The clock is read once into time, and that same value feeds both the clear text and the
        // time field. Reading it twice could let the sent time and the signed time differ by a
        // millisecond, and the sign would no longer match.
        long time = System.currentTimeMillis();
        // Device type is the literal "2" in every signed call, and it appears both in the clear
        // text and as the device_type field, so the two must stay equal.
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_"
                + time + "_";

        // Worked example: user "Alice", device "d1", time 1000 gives the clear text "alice_" +
        // sha1(password) + "_2_d1_1000_", and the sign is SHA-1 of that whole string. Lowercasing
        // follows the device's default locale.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // Carries school_id and two id lists, group_ids and user_ids, as opaque strings. Their
        // separator format is whatever the caller already put in them.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_CREATE_UXIN_PATH),
                new BasicNameValuePair("user_name", userName),
                new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("school_id", schoolId),
                new BasicNameValuePair("group_ids", groupIds), new BasicNameValuePair("user_ids", userIds)
        );
        // FriendGroupDetailParser is the same parser createGroup uses, so both creation endpoints
        // return a FriendGroup shaped the same way.
        return (FriendGroup) requestExecutor.executeHttpRequest(request, new FriendGroupDetailParser());
    }

    /**
     * 我加入的群组
     */
    public Group<FriendGroup> getJoinedGroups(Context context, String userName, String password, String deviceIdentifier,
            String onlyNew, String schoolId) {

        // Same signing steps as createUxinGroup. The request differs in also naming the caller as
        // parent_name and in sending the stored user's type.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_"
                + time + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // user_type comes from ProcessUtil.getUser(context) at call time, so a current user must
        // already be stored before this runs. user_name and parent_name both carry userName.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_JOINED_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("parent_name", userName),
                new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("only_new", onlyNew),
                new BasicNameValuePair("user_type", ProcessUtil.getUser(context).getType()),
                new BasicNameValuePair("school_id", schoolId)
        );
        // FriendGroupListParser yields a Group; the raw cast is unchecked, so a wrong parser here
        // would fail only where elements are read as FriendGroup.
        return (Group) requestExecutor.executeHttpRequest(request, new FriendGroupListParser());
    }

    /**
     * 好友列表
     */
    public Group<Friend> getFriendList(String userName, String password, String deviceIdentifier, String onlyNew) {

        // Signed like the others. onlyNew is passed through as a string flag without being
        // checked, so the caller decides the full-versus-incremental value.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        // The sign covers only the user, password hash, device and time; only_new is not part of
        // it, so changing that flag never changes the sign.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_FRIEND_LIST_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("only_new", onlyNew)
        );

        // The same FriendListParser is reused by searchContacts, since both replies are friend
        // lists.
        return (Group) requestExecutor.executeHttpRequest(request, new FriendListParser());
    }

    /**
     * p2p_message_sync_at p2p消息同步时间 <br>
     * group_message_sync_at 群消息同步时间
     */
    public Group<Group<Message>> getLatestMessages(String p2p_message_sync_at, String group_message_sync_at,
            String userName, String password, String deviceIdentifier) {

        // Fetches person-to-person and group messages in one round trip. The two sync markers tell
        // the server where each stream last stopped, and they are sent as given.
        long time = System.currentTimeMillis();
        String deviceType = "2";
        // Kept in a local so the inner password hash and the outer sign always use the same
        // algorithm name.
        String encryptType = "sha-1";
        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' +
        // device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, encryptType) + "_" + deviceType + "_" + deviceIdentifier + "_" + time + "_";

        // As in the other signed calls, the sync markers are outside the clear text, so they can
        // change freely between calls without affecting the sign.
        final String securitySign = SHAUtil.encrypt(clearText, encryptType);
        // p2p_message_sync_at and group_message_sync_at are forwarded verbatim, so their format is
        // whatever the earlier reply supplied.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(MESSAGE_LATEST_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("p2p_message_sync_at", p2p_message_sync_at), new BasicNameValuePair(
                        "group_message_sync_at", group_message_sync_at),
                new BasicNameValuePair("device_identifier", deviceIdentifier)
        );
        // LatestMessagesParser returns a Group of Groups. Per the method's own doc, one inner
        // group corresponds to each sync marker; the double cast is unchecked.
        return (Group) requestExecutor.executeHttpRequest(request, new LatestMessagesParser());
    }

    /**
     * 获取profile
     */
    public Group<Friend> getAllUserProfiles(String userId, String password, String user_type, String deviceIdentifier,
            String school_id, String grouop_id, String class_id) {

        // Unlike the other signed calls, the clear text starts with the lowercased userId rather
        // than a user name, and the request carries user_id instead of user_name.
        long time = System.currentTimeMillis();
        String deviceType = "2";
        String encryptType = "sha-1";
        // encrypt(user_id + '_' + encrypt(password,'sha-1') + '_' +
        // device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userId.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, encryptType) + "_" + deviceType + "_" + deviceIdentifier + "_" + time + "_";

        // Sign computed from the userId-based clear text; example: userId "U1", device "d1", time
        // 5 gives "u1_" + sha1(password) + "_2_d1_5_" before hashing.
        final String securitySign = SHAUtil.encrypt(clearText, encryptType);
        // The grouop_id key is sent exactly as spelled. only_new is always "0" here, so this call
        // never asks for an incremental list, whatever the caller wants.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_ALL_PROFILE_PATH),
                new BasicNameValuePair("user_id", userId), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("user_type", user_type),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("school_id", school_id),
                new BasicNameValuePair("grouop_id", grouop_id),
                new BasicNameValuePair("class_id", class_id),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("only_new", "0")
        );
        return (Group) requestExecutor.executeHttpRequest(request, new AllUserProfilesParser());
    }

    /**
     * 悠信登录
     */
    public User loginForUxin(String deviceIdentifier, String userName, String password, Context context) {

        // Login signs with SHA-1 of the MD5 of the password, unlike the session calls, which SHA-1
        // the password argument directly. The two give the same sign only if those calls receive
        // the MD5 value.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(md5(password),'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(Md5Util.getMD5(password), "sha-1") + "_" + deviceType + "_" + deviceIdentifier
                + "_" + time + "_";

        // Sign over the lowercased name, sha1(md5(password)), "2", device and time, each followed
        // by an underscore.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // A fresh RetryingExecutor per call with its own RequestConfig2, so its settings never
        // touch the shared requestExecutor or its client.
        RetryingExecutor retryingExecutor = new RetryingExecutor(RequestConfig2.create(15), null);
        // The request is created by the same RetryingExecutor that sends it, so it is built and
        // executed under that executor's configuration.
        HttpPost request = retryingExecutor.createHttpPost(buildUrl(USER_LOGIN_UXIN_PATH),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("user_password", Md5Util.getMD5(password))// (用户)md5(用户密码(原密码))
        );
        // UserParser maps the reply to a User; the same parser serves login, register,
        // modifyProfile, getSelfProfile and hasRelationAccount.
        return (User) retryingExecutor.executeHttpRequest(request, new UserParser());
    }

    /**
     * 修改基本资料
     */
    public User modifyProfile(String userName, String password, String deviceIdentifier, String realName,
            String nickName, String verifyType, String signature, String sex) {

        // Signed with the raw password argument hashed once by SHA-1, as in the other session
        // calls.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // Field names differ from the parameter names: signature is sent as sign and verifyType as
        // verify_when_follow, so renaming either parameter must not change its key.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_MODIFY_PROFILE_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("real_name", realName), new BasicNameValuePair("nick_name", nickName),
                new BasicNameValuePair("sign", signature), new BasicNameValuePair("verify_when_follow", verifyType),
                new BasicNameValuePair("sex", sex)
        );
        // Returns the updated User from the reply rather than editing any local copy; the caller
        // must store it if needed.
        return (User) requestExecutor.executeHttpRequest(request, new UserParser());
    }

    /**
     * Posts to an absolute URL rather than through buildUrl, so the version check ignores
     * Init.SERVICEIP. The platform argument is sent under identifier, while the platform field is
     * the fixed literal "3".
     */
    public Version checkVersion(String platform) {

        HttpPost request = requestExecutor.createHttpPost("http://203.0.113.20:9100",
                new BasicNameValuePair("identifier", platform), new BasicNameValuePair("platform", "3"));
        // VersionParser maps the reply into a Version; there is no sign, time or device field in
        // this request.
        return (Version) requestExecutor.executeHttpRequest(request, new VersionParser());
    }

    /**
     * /group/saveToAddressBook
     */
    public CodeMessage addToAddressBook(String userId, String groupId) {

        // The counterpart of removeFromAddressBook: same two unsigned fields, posted to the save
        // path.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_SAVE_ADDRESS_BOOK_PATH),
                new BasicNameValuePair("user_id", userId), new BasicNameValuePair("group_id", groupId));

        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * /group/join
     */
    public CodeMessage joinGroup(String userId, String groupId, String members) {

        // Posts the user, the group and a member_ids string. No signing is done, so the server
        // receives the ids only.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_JOIN_PATH),
                new BasicNameValuePair("user_id", userId), new BasicNameValuePair("group_id", groupId),
                new BasicNameValuePair("member_ids", members));

        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 确认好友
     */
    public CodeMessage confirmFriend(String userName, String password, String deviceIdentifier, String fakeFriendId) {

        // Signed confirmation of a pending friend request; the friend id argument is sent under
        // friend_id.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // Same field set and order as deleteFriend apart from the path; the server tells the two
        // actions apart by path alone.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_CONFIRM_FRIEND_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("friend_id", fakeFriendId)

        );
        // Reply parsed only as a status code and message; no Friend entity is returned on confirm.
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 家长的群组
     */
    public Group<FriendGroup> getGroupsForParent(Context context, String userName, String password,
            String deviceIdentifier, String onlyNew, String schoolId) {

        // Identical in request shape to getJoinedGroups, down to parent_name, only_new, user_type
        // and school_id; only the path differs.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_"
                + time + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // user_type is again read from the stored user through the context at call time, so this
        // fails the same way if no user is stored.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_FOR_PARENT_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("parent_name", userName),
                new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("only_new", onlyNew),
                new BasicNameValuePair("user_type", ProcessUtil.getUser(context).getType()),
                new BasicNameValuePair("school_id", schoolId)
        );
        // Shares FriendGroupListParser with the teacher and joined-group lookups, so all three
        // replies must use the same list format.
        return (Group) requestExecutor.executeHttpRequest(request, new FriendGroupListParser());
    }

    /**
     * /publicNo/getLatestPublicNoMessages
     */
    public Group<SnSendmessagelog> getPublicNoMessages(String public_no_message_sync_at, String userId,
            String password, String userName, String deviceIdentifier) {

        System.currentTimeMillis();
        // Sends only user_id and the public-number sync marker, with no time, sign or device
        // fields.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(PUBLIC_NO_LATEST_MESSAGES_PATH),
                new BasicNameValuePair("user_id", userId),
                new BasicNameValuePair("public_no_message_sync_at", public_no_message_sync_at)
        );
        // PublicNoMessagesParser yields a Group of SnSendmessagelog records; the cast to Group is
        // unchecked.
        return (Group) requestExecutor.executeHttpRequest(request, new PublicNoMessagesParser());
    }

    /**
     * 是否有亲属
     */
    public User hasRelationAccount(String mobile) {

        // Unsigned lookup by mobile number only, sent through its own RetryingExecutor so it can
        // run before any login state exists.
        RetryingExecutor retryingExecutor = new RetryingExecutor(RequestConfig2.create(15), null);
        HttpPost request = retryingExecutor.createHttpPost(buildUrl(USER_HAS_RELATION_PATH),
                new BasicNameValuePair("mobile", mobile));
        return (User) retryingExecutor.executeHttpRequest(request, new UserParser());
    }

    /**
     * 注册推送
     */
    public CodeMessage registerPush(String appIdentifier, String deviceIdentifier) {

        long time = System.currentTimeMillis();
        // encrypt(app_identifier + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = appIdentifier + "_" + deviceIdentifier + "_" + time + "_";
        // Push registration signs a different clear text, app identifier, device identifier and
        // time each followed by an underscore, with no user or password. Example: "app_d1_1000_"
        // hashed with SHA-1.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // Each retrying call passes its own value to RequestConfig2.create: 15 for login and the
        // relation check, 30 here, 5 for logout.
        RetryingExecutor retryingExecutor = new RetryingExecutor(RequestConfig2.create(30), null);
        // The fields are sent in the same order as the clear text is built, but the sign does not
        // depend on field order, only on the values.
        HttpPost request = retryingExecutor.createHttpPost(buildUrl(USER_REGISTER_PUSH_PATH),
                new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("app_identifier", appIdentifier),
                new BasicNameValuePair("device_identifier", deviceIdentifier)
        );

        // RegisterPushParser, not CodeMessageParser, handles this reply, though the result is
        // still cast to CodeMessage.
        return (CodeMessage) retryingExecutor.executeHttpRequest(request, new RegisterPushParser());
    }

    /**
     * /user/logout
     */
    public CodeMessage logout(String userName, String password, String deviceIdentifier) {

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' +
        // 时间戳 + '_','sha-1')
        long time = System.currentTimeMillis();
        // Logout still signs with the user's password hash, so the caller must keep the password
        // available until logout is sent.
        String deviceType = "2";
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // Logout builds its own RetryingExecutor rather than using requestExecutor, so it does not
        // share the instance's client.
        RetryingExecutor retryingExecutor = new RetryingExecutor(RequestConfig2.create(5), null);

        // Sends only the identity and sign fields. Nothing in this class is cleared afterwards, so
        // the caller must drop any stored session itself.
        HttpPost request = retryingExecutor.createHttpPost(buildUrl(USER_LOGOUT_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier)
        );
        // Parsed as a plain status reply through the retrying executor that created the request.
        return (CodeMessage) retryingExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 删除好友
     */
    public CodeMessage deleteFriend(String userName, String password, String deviceIdentifier, String fakeFriendId) {

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' +
        // 时间戳 + '_','sha-1')
        long time = System.currentTimeMillis();
        // Same signing steps as the other session calls, but the clock is read after the comment
        // block and before the clear text is built.
        String deviceType = "2";
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // friend_id carries fakeFriendId as passed, so the caller must supply the same id form the
        // friend list returned.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_DELETE_FRIEND_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("friend_id", fakeFriendId)
        );
        // The CodeMessage reply is the only outcome; any local contact removal is left to the
        // caller.
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 老师的群组
     */
    public Group<FriendGroup> getGroupsForTeacher(Context context, String userName, String password,
            String deviceIdentifier, String onlyNew, String schoolId) {

        // Unlike the parent and joined-group lookups, this request sends no parent_name field.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_"
                + time + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // user_type is still read from the context's stored user at call time, so a current user
        // must be stored before this runs.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_FOR_TEACHER_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("only_new", onlyNew),
                new BasicNameValuePair("user_type", ProcessUtil.getUser(context).getType()),
                new BasicNameValuePair("school_id", schoolId)
        );
        // Cast through the raw Group type, as in the other list lookups, so the element type is
        // not checked here.
        return (Group) requestExecutor.executeHttpRequest(request, new FriendGroupListParser());
    }

    /**
     * /message/getLatestGroupMessages
     */
    public Group<Message> getLatestGroupMessages(String group_id, String userName, String password,
            String deviceIdentifier, String count) {

        // Signed like the other session calls. The count argument is sent as message_type and
        // group_id as group_message_sync_at, so callers pass values in that order.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' +
        // device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // Both mapped fields are forwarded as plain strings, with no conversion or checking on the
        // client side.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(MESSAGE_LATEST_GROUP_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("message_type", count),
                new BasicNameValuePair("group_message_sync_at", group_id),
                new BasicNameValuePair("device_identifier", deviceIdentifier)

        );
        // LatestGroupMessagesParser returns a flat Group of Message records, unlike the nested
        // result of getLatestMessages.
        return (Group) requestExecutor.executeHttpRequest(request, new LatestGroupMessagesParser());
    }

    /**
     * /group/quit
     */
    public CodeMessage quitGroup(String group_id, String userId) {

        System.currentTimeMillis();
        // Unsigned: the server receives only user_id and group_id for a quit, the same shape as
        // deleteGroup.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_QUIT_PATH),
                new BasicNameValuePair("user_id", userId), new BasicNameValuePair("group_id", group_id)
        );
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 添加好友
     */
    public CodeMessage addFriend(String userName, String password, String deviceIdentifier, String verifyMessage,
            String fakeFriendId) {

        // The signing steps have no comment here, but they match the others: lowercased user,
        // sha1(password), "2", device and time.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        // The sign excludes verify_message and friend_id, so the message text can vary without
        // changing the sign.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // device_type is listed before security_sign here; order does not matter to the form
        // body's meaning, only the key names do.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_ADD_FRIEND_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("verify_message", verifyMessage), new BasicNameValuePair("friend_id", fakeFriendId)
        );
        // Returns only the server's status; whether the friend must confirm is decided on the
        // server.
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 获取朋友的基本资料
     */
    public Friend getUserProfile(String userName, String password, String deviceIdentifier, String fakeFriendId) {

        // Signed lookup of one friend's profile by friend_id. Its field set is identical to
        // getProfile, so either method gives the same request.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // Posts to USER_PROFILE_PATH, the same endpoint getSelfProfile reaches through
        // USER_PROFILE_ALT_PATH.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_PROFILE_PATH), new BasicNameValuePair("user_name",
                userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("friend_id", fakeFriendId)
        );
        // FriendParser maps the reply into a Friend; getProfile and getOtherUserProfile share it.
        return (Friend) requestExecutor.executeHttpRequest(request, new FriendParser());
    }

    /**
     * 获取自己的基本资料
     */
    public User getSelfProfile(String userName, String password, String deviceIdentifier) {

        // Sends user_name, time, device_type and device_identifier only; no security_sign is
        // computed for this call.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_PROFILE_ALT_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier)
        );
        // Reply parsed with UserParser, so the result has the same shape as a login reply.
        return (User) requestExecutor.executeHttpRequest(request, new UserParser());
    }

    /**
     * /group/deleteGroup
     */
    public CodeMessage deleteGroup(String group_id, String userId) {

        System.currentTimeMillis();
        // Unsigned like quitGroup; only the path tells the server to delete rather than leave the
        // group.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_DELETE_PATH),
                new BasicNameValuePair("user_id", userId), new BasicNameValuePair("group_id", group_id)
        );

        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 更改朋友昵称
     */
    public CodeMessage setFriendAlias(String userName, String password, String deviceIdentifier, String fakeFriendId,
            String newName) {

        // Signed alias change; newName is sent as alias and fakeFriendId as friend_id, with
        // neither part of the sign.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_SET_ALIAS_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("alias", newName), new BasicNameValuePair("friend_id", fakeFriendId)
        );

        // Only a status comes back; the caller must update any cached alias itself.
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * /group/getAllGroupProfile
     */
    public Group<FriendGroup> getAllGroupProfiles(String userName, String password, String deviceIdentifier,
            String onlyNew) {

        // Same request shape as getFriendList, pointed at the group-profile path.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // only_new is forwarded as given, unlike getAllUserProfiles, which always sends "0".
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_ALL_PROFILE_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("only_new", onlyNew)
        );
        // GroupsProfileParser, not FriendGroupListParser, reads this reply, though both produce
        // groups of FriendGroup.
        return (Group) requestExecutor.executeHttpRequest(request, new GroupsProfileParser());
    }

    /**
     * 登录
     */
    public User login(String deviceIdentifier, String userName, String password) {

        // Plain login uses the same MD5-then-SHA-1 password step as loginForUxin but goes through
        // the shared requestExecutor.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(md5(password),'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(Md5Util.getMD5(password), "sha-1") + "_" + deviceType + "_" + deviceIdentifier
                + "_" + time + "_";

        // Example: user "Bob", device "d2", time 7 gives "bob_" + sha1(md5(password)) + "_2_d2_7_"
        // before the final SHA-1.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // user_password carries the MD5 of the password, the same inner value that is hashed into
        // the sign, so both derive from one input.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_LOGIN_PATH),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("user_password", Md5Util.getMD5(password))// (用户)md5(用户密码(原密码))
        );
        // Returns the logged-in User parsed from the reply; the caller keeps any session data it
        // needs.
        return (User) requestExecutor.executeHttpRequest(request, new UserParser());
    }

    /**
     * 注册设备token
     */
    public CodeMessage registerDeviceToken(String userName, String password, String deviceIdentifier, String deviceToken) {

        // Shares the push path with registerPush but is signed with the user scheme and sends
        // device_token instead of app_identifier.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        // The device token is not in the clear text, so a new token can be registered under the
        // same sign inputs.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // Uses the shared requestExecutor, not a RetryingExecutor as registerPush does.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_REGISTER_PUSH_ALT_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("device_token", deviceToken)
        );

        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * /group/rename
     */
    public CodeMessage renameGroup(String userName, String password, String deviceIdentifier, String group_id,
            String name) {

        // Signed group rename; group_id and the new name are outside the sign.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // The name argument travels under group_name, next to group_id, after the standard
        // identity fields.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_RENAME_PATH), new BasicNameValuePair("user_name",
                userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("group_id", group_id), new BasicNameValuePair("group_name", name)
        );
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * Declares JSONException because JSONObject.put is declared to throw it; the payload keys here
     * are fixed literals.
     */
    public StudentInfo queryStudentInfo(String url, String userName) throws JSONException {

        // The path is appended to the caller's url, so that url must have no trailing slash and
        // must already hold scheme and host.
        url += STUDENT_QUERY_PATH;

        // The query is packed as a JSON object and sent as the single data parameter, not as
        // separate form fields.
        JSONObject params = new JSONObject();
        params.put("parentAccount", userName);
        params.put("queryType", "detailByParent");

        // Logs the full URL before the request is made, so the log shows where the query went even
        // if execution fails.
        LogUtil.i("url: " + url);
        // The only GET in this class; createHttpGet receives the data pair, which carries the JSON
        // text.
        HttpGet student = requestExecutor.createHttpGet(url,
                new BasicNameValuePair("data", params.toString()));
        // StudentInfoParser maps the reply; no sign or device fields accompany this request.
        return (StudentInfo) requestExecutor.executeHttpRequest(student, new StudentInfoParser());
    }

    /**
     * 通讯录请求比对
     */
    public CodeMessage matchAddressBook(String userName, String password, String deviceIdentifier,
            String addressBookStr) {

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        long time = System.currentTimeMillis();
        // Signed upload of the address book; the book travels as one string under address_book.
        String deviceType = "2";
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";
        // The address book is not part of the sign, so its size does not affect the hash cost.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // The request body grows with the address book string, since it is sent as one form field.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_MATCH_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("address_book", addressBookStr)
        );

        // The reply is read only as a status; match results, if any, are not parsed by
        // CodeMessageParser here.
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 创建群
     */
    public FriendGroup createGroup(String userName, String password, String deviceIdentifier, String fakeFriendIds,
            String schoolId) {

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        long time = System.currentTimeMillis();
        // Same signing steps as createUxinGroup, but the members go in a single member_ids field
        // rather than separate group and user lists.
        String deviceType = "2";
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_"
                + time + "_";

        // The sign covers identity and time only, not school_id or member_ids.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_CREATE_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("school_id", schoolId),
                new BasicNameValuePair("member_ids", fakeFriendIds)
        );
        // Parsed with FriendGroupDetailParser, so a new group comes back in the same shape as from
        // createUxinGroup.
        return (FriendGroup) requestExecutor.executeHttpRequest(request, new FriendGroupDetailParser());
    }

    /**
     * 修改密码
     */
    public CodeMessage changePassword(String userName, String password, String deviceIdentifier, String pwd,
            String newPwd) {

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        long time = System.currentTimeMillis();
        // The sign uses the current password argument, while the old and new passwords are sent as
        // separate MD5 values.
        String deviceType = "2";
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_"
                + time + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // old_password and new_password are MD5 digests of pwd and newPwd, matching the MD5 form
        // that login sends as user_password.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_CHANGE_PASSWORD_PATH), new BasicNameValuePair(
                "user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("old_password", Md5Util.getMD5(pwd)),
                new BasicNameValuePair("new_password", Md5Util.getMD5(newPwd))
        );
        // Returns only a status; the caller must replace any stored password after a successful
        // change, or later signs are built from the old one.
        return (CodeMessage) requestExecutor.executeHttpRequest(request, new CodeMessageParser());
    }

    /**
     * 注册
     */
    public User register(String deviceIdentifier, String userName, String password, String mobile) {

        // Registration signs like login, with SHA-1 over sha1(md5(password)), and also sends the
        // mobile number.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(md5(password),'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(Md5Util.getMD5(password), "sha-1") + "_" + deviceType + "_" + deviceIdentifier
                + "_" + time + "_";

        // Mobile is sent but not signed; only the user, password hash, device type, device
        // identifier and time are in the clear text.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");

        // Fields appear in a different order from login, but the same keys and the same MD5
        // password form are used.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_REGISTER_PATH),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier), new BasicNameValuePair("mobile", mobile),
                new BasicNameValuePair("security_sign", securitySign), new BasicNameValuePair("user_name", userName), new BasicNameValuePair(
                        "time", time + ""),
                new BasicNameValuePair("user_password", Md5Util.getMD5(password))// (用户)md5(用户密码(原密码))
        );
        // Returns the new User parsed by UserParser, the same shape as a login reply.
        return (User) requestExecutor.executeHttpRequest(request, new UserParser());
    }

    /**
     * 悠信获取群基本信息 /group/getGroupProfileForUxin
     */
    public FriendGroup getGroupProfileForUxin(String userName, String password, String deviceIdentifier,
            String group_id, String schoolId) {

        // Signed fetch of one group's profile, identified by group_id together with school_id.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_"
                + time + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // group_id and school_id travel outside the sign, after the standard identity fields.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(GROUP_PROFILE_UXIN_PATH),
                new BasicNameValuePair("user_name", userName),
                new BasicNameValuePair("time", time + ""), new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("school_id", schoolId), new BasicNameValuePair("group_id", group_id)
        );
        // FriendGroupParser reads a single group profile, distinct from the detail parser used on
        // creation.
        return (FriendGroup) requestExecutor.executeHttpRequest(request, new FriendGroupParser());
    }

    /**
     * /addressbook/getAllContacts
     */
    public Group<ApplicationEntity> getAllContacts(String userName, String password, String deviceIdentifier,
            String onlyNew) {

        // Same request shape as getFriendList, sent to the all-contacts path.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // only_new is passed as given, so the caller chooses a full or incremental contact list.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_ALL_CONTACTS_PATH), new BasicNameValuePair(
                "user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier), new BasicNameValuePair("only_new", onlyNew)
        );
        // GroupFriendsParser yields a Group of ApplicationEntity, not of Friend, so callers must
        // expect that element type.
        return (Group) requestExecutor.executeHttpRequest(request, new GroupFriendsParser());
    }

    /**
     * /user/getOtherUserProfile
     */
    public Friend getOtherUserProfile(String userName, String password, String deviceIdentifier,
            String fakeFriendId, String realUserIds) {

        // The realUserIds argument is sent as student_real_name and fakeFriendId as other_user_id.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // Both lookup fields are outside the sign, after the standard identity fields.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_OTHER_PROFILE_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("student_real_name", realUserIds),
                new BasicNameValuePair("other_user_id", fakeFriendId)
        );
        // Parsed with FriendParser into a single Friend, like the other profile lookups.
        return (Friend) requestExecutor.executeHttpRequest(request, new FriendParser());
    }

    /**
     * /addressbook/search
     */
    public Group<Friend> searchContacts(String userName, String password, String deviceIdentifier, String fakeFriendId) {

        // The fakeFriendId argument is sent as keywords, so any search text the caller passes goes
        // there.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        // The keywords are not signed, so the search text can change freely between calls.
        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        HttpPost request = requestExecutor.createHttpPost(buildUrl(ADDRESS_BOOK_SEARCH_PATH), new BasicNameValuePair(
                "user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("keywords", fakeFriendId)
        );
        // Search results reuse FriendListParser, so they have the same shape as getFriendList's
        // reply.
        return (Group) requestExecutor.executeHttpRequest(request, new FriendListParser());
    }

    /**
     * /user/profile
     */
    public Friend getProfile(String userName, String password, String deviceIdentifier, String friendId) {
        // Builds the same request as getUserProfile, friend_id included; the two methods differ
        // only in their parameter name.
        long time = System.currentTimeMillis();
        String deviceType = "2";

        // encrypt(user + '_' + encrypt(password,'sha-1') + '_' + device_type + '_' + device_identifier + '_' + 时间戳 + '_','sha-1')
        final String clearText = userName.toLowerCase(Locale.getDefault()) + "_"
                + SHAUtil.encrypt(password, "sha-1") + "_" + deviceType + "_" + deviceIdentifier + "_" + time
                + "_";

        final String securitySign = SHAUtil.encrypt(clearText, "sha-1");
        // Targets USER_PROFILE_PATH, the same endpoint as getUserProfile and getSelfProfile.
        HttpPost request = requestExecutor.createHttpPost(buildUrl(USER_PROFILE_PATH),
                new BasicNameValuePair("user_name", userName), new BasicNameValuePair("time", time + ""),
                new BasicNameValuePair("security_sign", securitySign),
                new BasicNameValuePair("device_type", deviceType),
                new BasicNameValuePair("device_identifier", deviceIdentifier),
                new BasicNameValuePair("friend_id", friendId)
        );

        // FriendParser maps the reply into one Friend.
        return (Friend) requestExecutor.executeHttpRequest(request, new FriendParser());
    }

    /**
     * 获取其他用户资料，不带学生姓名
     */
    public Friend getFriendProfile(String userName, String password, String deviceIdentifier,
            String friendId) {
        // Delegates to getOtherUserProfile with an empty string for the real-name argument, so the
        // request carries an empty student_real_name field; friendId becomes other_user_id.
        return getOtherUserProfile(userName, password, deviceIdentifier, friendId, "");
    }

}
