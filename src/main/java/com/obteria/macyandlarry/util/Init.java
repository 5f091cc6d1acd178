/*
 * Holds process-wide settings in static fields: the service, long-connection and download base
 * URLs, the database version and the web deviceType value. The singleton's getters read those
 * statics on every call, so callers always see the latest assignment. It also maps a group's
 * display name to one of three role codes. It turns a user id into upper-case 3DES hex text.
 */
package com.obteria.macyandlarry.util;

import android.text.TextUtils;

import com.obteria.macyandlarry.entity.Node;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 全局配置：当前地域的服务地址（登录时由 Domain 设置）、数据库版本与角色取值
 */
public class Init {

    /** 接口服务地址（Domain.api_url） */
    public static String SERVICEIP = "";
    /** 长连接服务地址（Domain.lp_url） */
    public static String SERVICE_CHANGELIANJIE_IP = "";
    /** 文件下载地址（Domain.download_url） */
    public static String DOWNLOAD_URL = "";
    public static boolean isDebug = false;
    /** 最高升级步骤为 46→47 */
    public static final int DATABASE_VERSION = 47;
    /** 网页 cookie deviceType 的取值 */
    public static String utDeviceType = "android";

    private static final String ROLE_TEACHER = "1";
    private static final String ROLE_PARENT = "2";
    private static final String ROLE_STUDENT = "3";
    private static final String DES_KEY = "3DES_KEY_PLACEHOLDER_24B";

    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static final Init instance = new Init();

    /** 同步学习页面是否已打开 */
    public boolean hasCreatedSyncLearn;

    public static Init getInstance() {
        return instance;
    }

    public String getRoleTeacher() {
        return ROLE_TEACHER;
    }

    public String getRoleParent() {
        return ROLE_PARENT;
    }

    public String getRoleStudent() {
        return ROLE_STUDENT;
    }

    public String getDownLoadBaseUrl() {
        return DOWNLOAD_URL;
    }

    public String getJIEKOU_BASE_URL() {
        return SERVICEIP;
    }

    /**
     * 分组名称所指的成员角色（"…家长"、"…学生"、"…教师/老师"）；无法判断时为空串
     */
    public String getUserTypeByGroupName(Node node) {
        // A null node, or a node with null or empty text, gives the empty string, the same as a
        // name that matches nothing.
        String name = node == null ? null : node.getText();
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // The checks run in this order and the first match wins. A name like "学生家长" contains both
        // words but yields the parent code "2".
        if (name.contains("家长")) {
            return ROLE_PARENT;
        }
        if (name.contains("学生")) {
            return ROLE_STUDENT;
        }
        if (name.contains("教师") || name.contains("老师")) {
            return ROLE_TEACHER;
        }
        return "";
    }

    /**
     * 用户 id 以 3DES（DESede/ECB/PKCS5Padding）加密后的大写十六进制传给校园号接口
     */
    public String desUserId(String userId) {
        // A null id yields an empty string without touching the cipher.
        if (userId == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DESede"));
            // PKCS5 padding rounds the output up to whole 8-byte blocks. A 5-byte id encrypts to 8
            // bytes, which is 16 hex characters, and an 8-byte id encrypts to 16 bytes.
            byte[] bytes = cipher.doFinal(userId.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask turns each byte into 0–255 before formatting, and %02X keeps a leading
                // zero, so 10 prints as "0A" and -1 prints as "FF".
                sb.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure is logged and the unencrypted id is returned instead, so callers always
            // get a non-null string.
            LogUtil.e(e);
            return userId;
        }
    }
}
