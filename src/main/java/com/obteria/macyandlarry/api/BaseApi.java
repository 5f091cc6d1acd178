/*
 * Builds service URLs and shared request parameters for the API classes that extend it. Every URL
 * is a base address followed by a path string resource. The main API always takes its base from
 * Init.SERVICEIP; the other services take theirs from the Domain that DomainCache returns, or use
 * an empty base when there is none. User fields are read from the stored user on each call, and
 * addCommonParams adds the identity and signature fields that signed requests carry.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.parser.AuthorInfoParser;
import com.obteria.macyandlarry.util.DeviceUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.SHAUtil;
import com.valrivel.common.BaseApp;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.register.cache.DomainCache;

/**
 * 接口基类：按登录时选定地域的 Domain 拼接各服务地址，并提供当前用户与签名参数
 */
public class BaseApi {

    /** 应用 Context；每次取地址等操作时从 BaseApp 刷新（测试中应用会重建） */
    protected static Context applicationContext = BaseApp.getContext();

    /** 最近一次 getTime() 给出的时间，getSecuritySign() 用它签名 */
    private static long lastTime;

    /**
     * 首个地址（地域列表/地域 Domain）的服务器，取自系统属性 uxin.server；未设置时只有路径，什么也访问不到
     */
    public static String getFirstUrl(Context context, int res) {
        // The property is read on every call, so it only has to be set before the request is
        // built.
        return System.getProperty("uxin.server", "") + context.getString(res);
    }

    private static Context context() {
        // Refreshes the held context whenever BaseApp has one, and otherwise keeps the last known
        // one.
        if (BaseApp.getContext() != null) {
            applicationContext = BaseApp.getContext();
        }
        return applicationContext;
    }

    /** 接口服务（Domain.api_url）地址 */
    public static String getUrl(int res) {
        return getUrl(context(), res);
    }

    public static String getUrl(Context context, int res) {
        // Unlike the service getters below, this ignores the Domain and always prefixes
        // Init.SERVICEIP.
        return Init.SERVICEIP + context.getString(res);
    }

    public static String getApiUrl(int res) {
        return getUrl(res);
    }

    /**
     * Same address as getUrl, built with the caller's context instead of the refreshed application
     * one.
     */
    public static String resolveUrl(Context context, int res) {
        return getUrl(context, res);
    }

    public static String getTmsUrl(int res) {
        // Each service getter follows the same pattern: the domain's base for that service, or an
        // empty base when no domain is cached, followed by the path resource, so without a domain
        // the result is the path alone.
        Domain domain = getDomain();
        return (domain == null ? "" : domain.getTms_url()) + context().getString(res);
    }

    public static String getQueryUrl(int res) {
        Domain domain = getDomain();
        return (domain == null ? "" : domain.getTqms_url()) + context().getString(res);
    }

    public static String getCloudUrl(int res) {
        Domain domain = getDomain();
        return (domain == null ? "" : domain.getVfs_url()) + context().getString(res);
    }

    public static String getResourceUrl(int res) {
        Domain domain = getDomain();
        return (domain == null ? "" : domain.getCms_url()) + context().getString(res);
    }

    public static String getOnlineUrl(int res) {
        Domain domain = getDomain();
        return (domain == null ? "" : domain.getHdxx_url()) + context().getString(res);
    }

    public static String getPreviewUrl(int res) {
        // The preview address is the online service address.
        return getOnlineUrl(res);
    }

    /** 上传服务地址；未选择地域时为空串 */
    public static String getUploadUrl() {
        Domain domain = getDomain();
        // Also empty when a domain exists but has no upload URL, so callers never get null.
        return domain == null || domain.getUpload_url() == null ? "" : domain.getUpload_url();
    }

    public static String getUploadUrl(int res) {
        // With no cached domain this is just the path.
        return getUploadUrl() + context().getString(res);
    }

    /** 相对路径补上下载服务地址 */
    public static String getFullUrl(Context context, String path) {
        // Null, empty and absolute http or https paths come back unchanged; anything else gets the
        // download base prepended, so files/a.jpg becomes that base followed by files/a.jpg.
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return Init.getInstance().getDownLoadBaseUrl() + path;
    }

    private static Domain getDomain() {
        // Looked up on every call, so a change of cached domain applies to the next URL built.
        return DomainCache.getInstance().getDomain(context());
    }

    public static String getToken() {
        // Read from preferences under the sso_token key each time it is asked for.
        return PreferencesUtils.getString(context(), "sso_token");
    }

    public static String getDeviceType() {
        // Fixed value that addCommonParams sends as device_type.
        return "2";
    }

    public static String getDeviceIdentifier() {
        return DeviceUtil.getId(context());
    }

    public static long getTime() {
        // Also stores the value for the next getSecuritySign, so any getTime call between taking a
        // time and taking the sign changes what is signed.
        lastTime = System.currentTimeMillis();
        return lastTime;
    }

    public static User getCurrentUser() {
        return ProcessUtil.getUser(context());
    }

    public static User getUser() {
        return getCurrentUser();
    }

    public static String getUserName() {
        // The user name sent in requests is the register name, the same one the signature uses.
        return getCurrentUser().getRegisterName();
    }

    public static String getTeacherNumber() {
        return getUserName();
    }

    public static String getUserId() {
        return getCurrentUser().getUserId();
    }

    public static String getCurrentUserId() {
        return getUserId();
    }

    public static String getSenderId() {
        return getUserId();
    }

    public static String getUserType() {
        return getCurrentUser().getType();
    }

    public static String getRoleType() {
        return getUserType();
    }

    public static String getSchoolId() {
        return getCurrentUser().getSchool_id();
    }

    public static String getAreaId() {
        Domain domain = getDomain();
        // Empty when no domain is cached.
        return domain == null ? "" : domain.getAreaId();
    }

    /**
     * 与登录相同的签名（当前用户、保存的密码、本机标识），时间取最近一次 getTime() 的值，
     * 故调用方先放入 time 参数再取签名
     */
    public static String getSecuritySign() {
        User user = getCurrentUser();
        return SHAUtil.generateCode(user.getRegisterName(), user.getPassword(), getDeviceIdentifier(), lastTime);
    }

    /** user_id、user_name、device_type、device_identifier、time、security_sign */
    public static void addCommonParams(VcomApi api) {
        api.addParams("user_id", getUserId());
        api.addParams("user_name", getUserName());
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", getDeviceIdentifier());
        // time has to be added before security_sign, because getTime stores the value the sign is
        // computed from; swapping these two lines would sign an older time than the one sent.
        api.addParams("time", getTime());
        api.addParams("security_sign", getSecuritySign());
    }

    /**
     * 同步取当前用户的 SSO 票据，不可在主线程调用
     */
    public static SSOAuthInfo requestAuthInfo() throws VolleyError {
        // Signed with the common parameters and run through SynRequest, which returns the
        // AuthorInfoParser result or throws its VolleyError to the caller.
        VcomApi api = new VcomApi(getUrl(R.string.url_sso_auth_info));
        addCommonParams(api);
        return SynRequest.instance(context(), api, new AuthorInfoParser()).getResult();
    }
}
