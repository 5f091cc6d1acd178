/*
 * Sends account, login and profile requests. Each method assembles a VcomApi, or an UploadRequest
 * for multipart, and adds identity fields from BaseApi such as getUserName, getDeviceType,
 * getDeviceIdentifier and getTime. It then passes the request to RequestManager.doRequest with a
 * parser that turns the response into a User, Friend, Domain, ClassItem list, CodeMessage or
 * String for the Volley listener. login signs its request with SHAUtil over user name, password,
 * device id and time, and sends both an MD5 hash and an RSA-encrypted copy of the password.
 * loginByKey sends the same signed fields but replaces the password with a key. Where a
 * LocalProcessor is given, it is attached via setLocalProccessor before dispatch.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.ClassListParser;
import com.obteria.macyandlarry.parser.CodeMessageParser2;
import com.obteria.macyandlarry.parser.DomainListParser;
import com.obteria.macyandlarry.parser.FriendListParser2;
import com.obteria.macyandlarry.parser.FriendParser;
import com.obteria.macyandlarry.parser.StringParser;
import com.obteria.macyandlarry.parser.UserParser;
import com.obteria.macyandlarry.entity.ClassItem;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Des3Util;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.Md5Util;
import com.obteria.macyandlarry.util.RSAUtils;
import com.obteria.macyandlarry.util.SHAUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.GsonRequest;
import com.valrivel.common.http.request.UploadRequest;
import com.valrivel.common.http.request.VCRequest;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.json.JSONObject;

public class UserApi extends BaseApi {

    /**
     * 获取各地域DNS
     */
    public static Request<?> getDomains(final Context context, Response.Listener<List<Domain>> listener, Response.ErrorListener errorListener) {
        String url = "";
        // Init.isDebug chooses between the debug and release DNS resources, and both are resolved
        // with getFirstUrl rather than getUrl.
        if (Init.isDebug) {
            url = getFirstUrl(context, R.string.url_get_dns_debug);
        } else {
            url = getFirstUrl(context, R.string.url_get_dns_release);
        }
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, url);
        // This is the only method that returns the Request produced by doRequest, so the caller
        // keeps a handle on it. The response is parsed into a Domain list by DomainListParser.
        return RequestManager.doRequest(new GsonRequest<List<Domain>>(context, api, listener, errorListener, new DomainListParser()) {
        }, context);
    }

    /**
     * 校验账号是否存在
     */
    @Deprecated
    public static void checkAccount(Context appContext, String userName, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        // Uses the same URL as findUserByMobile, but parses a single User and sends no
        // device_type.
        VcomApi api = new VcomApi(getUrl(R.string.url_check_account));
        api.addParams("mobile", userName);
        RequestManager.doRequest(new VCRequest<User>(appContext, api, listener, errorListener, new UserParser()), appContext);
    }

    public static void findUserByMobile(Context appContext, String mobile, Response.Listener<List<Friend>> listener, Response.ErrorListener errorListener, LocalProcessor<List<Friend>> localProcessor) {
        VcomApi api = new VcomApi(getUrl(R.string.url_check_account));
        api.addParams("mobile", mobile);
        api.addParams("device_type", getDeviceType());
        // FriendListParser2 turns the reply into a list of Friend objects.
        VCRequest<List<Friend>> request = new VCRequest<List<Friend>>(appContext, api, listener, errorListener, new FriendListParser2());
        // The processor is attached before doRequest so that it is in place when the response is
        // handled.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request, appContext);
    }

    public static void updateUserState(Context context, String baseUrl, String ut) {
        // The resource path is appended to baseUrl with no separator added, so baseUrl must
        // already end where the path begins.
        VcomApi api = new VcomApi(baseUrl + applicationContext.getString(R.string.user_info_update_state_url));
        api.method = VcomApi.HttpMethod.GET;
        api.addParams("ut", ut);
        // Listener, error listener and parser are all null, so nothing reports the outcome of this
        // call to the caller.
        RequestManager.doRequest(new VCRequest<String>(context, api, null, null, null), applicationContext);
    }

    /**
     * 获取图标列表信息
     */
    public static void listIcons(Context context, String userInfo, String domainInfo, Response.Listener listener, Response.ErrorListener errorListener) {
        // The URL is a fixed literal instead of a resource looked up through getUrl, so it ignores
        // any domain switching done elsewhere.
        String url = "http://app.example/app_api/icon/listIcons";
        try {
            VcomApi api = new VcomApi(url);
            //设置Params参数
            JSONObject paramJson = new JSONObject();
            // userInfo and domainInfo must be JSON object text. A malformed string throws here,
            // the catch below swallows it, and then no request is sent and no listener fires.
            paramJson.put("userInfo", new JSONObject(userInfo));
            paramJson.put("domainInfo", new JSONObject(domainInfo));
            paramJson.put("roleType", getRoleType());
            // The current user name is 3DES-encrypted by Des3Util in encrypt mode (isEncrypt 1)
            // with the key set on the instance. The hex result is decoded to bytes, re-encoded by
            // encodeData, and sent under the name "serect".
            Des3Util util = new Des3Util();
            util.setKeyStr("3DES_KEY_PLACEHOLDER_24B");
            util.setIsEncrypt(1);
            util.setMessage(getUserName());
            String des3Str = util.Vcom3DESChiper();
            String serectStr = Des3Util.encodeData(Des3Util.decodeHex(des3Str));
            paramJson.put("serect", serectStr);
            // The whole JSON object goes out as a single parameter named params.
            api.addParams("params", paramJson);
            RequestManager.doRequest(new VCRequest<String>(context, api, listener, errorListener, null), applicationContext);
        } catch (Exception e) {
            // Any failure only prints the stack trace, so the listeners are never called for it.
            e.printStackTrace();
        }
    }

    /**
     * 登录
     */
    public static void login(Context appContext, String userName, String password, Response.Listener<User> listener, Response.ErrorListener errorListener, LocalProcessor<User> localProcessor) {
        // time is read once and used for both the signature and the time parameter, so the value
        // signed and the value sent always match.
        long time = getTime();
        String deviceIdentifier = getDeviceIdentifier();
        String securitySign = SHAUtil.generateCode(userName, password, deviceIdentifier, time);
        VcomApi api = new VcomApi(getUrl(R.string.url_login));
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", deviceIdentifier);
        api.addParams("user_name", userName);
        api.addParams("time", time);
        api.addParams("security_sign", securitySign);
        api.addParams("user_password", Md5Util.getMD5(password));
        api.addParams("key", "");
        api.addParams("encodeP", "4");
        try {
            String modulus = "";
            String exponent = "";
            // The RSA public key comes from the asset login_rsa.json, whose "module" and
            // "public_exponent" fields are hex strings. They are parsed in base 16 and handed to
            // RSAUtils as decimal text: for example "ff" becomes BigInteger 255, then "255".
            String rsaJson = FileUtil.getAssetFile(applicationContext, "login_rsa.json");
            JSONObject jsonObject = new JSONObject(rsaJson);
            modulus = jsonObject.getString("module");
            exponent = jsonObject.getString("public_exponent");
            BigInteger bigIntegerModulus = new BigInteger(modulus, 16);
            BigInteger bigIntegerExponent = new BigInteger(exponent, 16);
            RSAPublicKey rsaPublicKey = RSAUtils.getPublicKey(bigIntegerModulus.toString(), bigIntegerExponent.toString());
            //把密码进行一次反转后再加密
            StringBuffer inputPassword = new StringBuffer(password);
            // The password is reversed before encryption, so "abc123" is encrypted as "321cba".
            inputPassword.reverse();
            String pwdRsa = RSAUtils.encryptByPublicKey(inputPassword.toString(), rsaPublicKey);
            api.addParams("pwdRsa", pwdRsa);
        } catch (Exception e) {
            // Any failure here (missing asset, bad JSON, bad hex, encryption error) sends pwdRsa
            // as an empty value instead of stopping, so the login still goes out with the MD5
            // password.
            api.addParams("pwdRsa", "");
        }

        VCRequest<User> request = new VCRequest<User>(appContext, api, listener, errorListener, new UserParser());
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request, appContext);
    }

    /**
     * 使用授权码登陆
     */
    public static void loginByKey(Context appContext, String userName, String password, String key, Response.Listener<User> listener, Response.ErrorListener errorListener, LocalProcessor<User> localProcessor) {
        long time = getTime();
        String deviceIdentifier = getDeviceIdentifier();
        // password still feeds the signature even though it is not sent. user_password and pwdRsa
        // go out empty, key carries the code, and encodeP is not added.
        String securitySign = SHAUtil.generateCode(userName, password, deviceIdentifier, time);
        VcomApi api = new VcomApi(getUrl(R.string.url_login));
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", deviceIdentifier);
        api.addParams("user_name", userName);
        api.addParams("time", time);
        api.addParams("security_sign", securitySign);
        api.addParams("user_password", "");
        api.addParams("key", key);
        api.addParams("pwdRsa", "");
        VCRequest<User> request = new VCRequest<User>(appContext, api, listener, errorListener, new UserParser());
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request, appContext);
    }

    /**
     * 获取指定地域DNS
     */
    public static void getDomainById(String domainId, Context context, Response.Listener<Domain> listener, Response.ErrorListener errorListener) {
        // Always uses the release DNS resource, whatever Init.isDebug says, unlike getDomains. No
        // parser is passed.
        String url = getFirstUrl(context, R.string.url_get_dns_release);
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, url);
        api.addParams("id", domainId);
        RequestManager.doRequest(new GsonRequest<Domain>(context, api, listener, errorListener) {
        }, context);
    }


    public static void logout(Context appContext, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Sends only the identity fields, with no security_sign, unlike login.
        VcomApi api = new VcomApi(VcomApi.HttpMethod.POST, getUrl(R.string.url_logout), 3000);
        api.addParams("user_name", getUserName());
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", getDeviceIdentifier());
        api.addParams("time", getTime());
        RequestManager.doRequest(new VCRequest<CodeMessage>(appContext, api, listener, errorListener, new CodeMessageParser2()), appContext);
    }

    /**
     * 微信登录换取access_token
     */
    public static void getWechatAccessToken(Context appContext, String code, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Exchanges a WeChat authorization code for an access token using the authorization_code
        // grant. The app id and secret are read from string resources, and the raw reply is given
        // to the listener as a String.
        VcomApi api = new VcomApi(getFirstUrl(appContext, R.string.wechat_get_login_access_token_url));
        api.method = VcomApi.HttpMethod.GET;
        api.addParams("appid", appContext.getString(R.string.weixin_appId));
        api.addParams("secret", appContext.getString(R.string.wexin_app_secret));
        api.addParams("code", code);
        api.addParams("grant_type", "authorization_code");
        RequestManager.doRequest(new VCRequest<String>(appContext, api, listener, errorListener, new StringParser()), appContext);
    }

    public static void getUserProfile(Context appContext, String otherUserId, Response.Listener<Friend> listener, Response.ErrorListener errorListener, LocalProcessor<Friend> localProcessor) {
        VcomApi api = new VcomApi(getUrl(R.string.url_get_other_profie));
        api.addParams("user_name", getUserName());
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", getDeviceIdentifier());
        api.addParams("time", getTime());
        // other_user_id selects whose profile is fetched, and FriendParser turns the reply into
        // one Friend.
        api.addParams("other_user_id", otherUserId);
        RequestManager.doRequest(new VCRequest<Friend>(appContext, api, listener, errorListener, new FriendParser()) {
        }, appContext);
    }

    public static void uploadToken(Context appContext, String userName, String password, Response.Listener<User> listener, Response.ErrorListener errorListener, LocalProcessor<User> localProcessor) {
        // Sends only the user name and the MD5 of the password, with no time, device fields or
        // signature.
        VcomApi api = new VcomApi(getUrl(R.string.url_upload_token));
        api.addParams("user_name", userName);
        api.addParams("user_password", Md5Util.getMD5(password));
        VCRequest<User> request = new VCRequest<User>(appContext, api, listener, errorListener, new UserParser());
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request, appContext);
    }

    public static void getTeacherClasses(Context appContext, Response.Listener<List<ClassItem>> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_get_teacher_class_relation));
        api.addParams("user_name", getUserName());
        // ClassListParser turns the reply for the current user into a list of ClassItem.
        RequestManager.doRequest(new VCRequest<List<ClassItem>>(appContext, api, listener, errorListener, new ClassListParser()), appContext);
    }

    public static void uploadHeaderImage(Context appContext, String imageUrl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        UploadRequest request = new UploadRequest(getUrl(R.string.url_set_header), listener, errorListener);
        request.addMultipartParam("user_name", getUserName());
        request.addMultipartParam("device_type", getDeviceType());
        request.addMultipartParam("device_identifier", getDeviceIdentifier());
        // Multipart values are strings here, so the numeric time is turned into text with + "".
        request.addMultipartParam("time", getTime() + "");
        request.addMultipartParam("header_image_url", imageUrl);
        RequestManager.doRequest(request, appContext);
    }

    public static void modifyProfile(Context appContext, String field, String value, Response.Listener<User> listener, Response.ErrorListener errorListener, LocalProcessor<User> localProcessor) {
        VcomApi api = new VcomApi(getUrl(R.string.url_modify_profile));
        api.addParams("user_name", getUserName());
        api.addParams("time", getTime());
        // The signature comes from BaseApi's getSecuritySign instead of being computed from the
        // password, as login does.
        api.addParams("security_sign", getSecuritySign());
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", getDeviceIdentifier());
        // getCurrentUser() must not be null: it is called five times, and a null throws
        // NullPointerException before any request is made.
        api.addParams("real_name", getCurrentUser().getRealName());
        api.addParams("nick_name", getCurrentUser().getNickName());
        api.addParams("verify_when_follow", getCurrentUser().getVerifyState());
        api.addParams("sex", getCurrentUser().getGender());
        api.addParams("sign", getCurrentUser().getSign());
        // The edited field is added last, after the current values. Whether a name that repeats
        // one of those keys, such as nick_name, replaces the earlier value depends on
        // VcomApi.addParams.
        api.addParams(field, value);
        VCRequest<User> request = new VCRequest<User>(appContext, api, listener, errorListener, new UserParser());
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request, appContext);
    }
}
