/*
 * Holds the signed-in account: identity, school and area, session, a sync mark for each message
 * kind, and the SSO reply text. UserParser fills it from login and profile replies, copying the
 * JSON value of each column name as text, so every field is a String except domain. Role checks
 * compare type with the role codes held by the Init singleton, and needNotifyBuy reads notifyBuy
 * alone. Fields UserParser never sets, such as password, flag_of_updating and domain, stay null
 * until a setter is called.
 */
package com.obteria.macyandlarry.entity;

import com.obteria.macyandlarry.util.Init;

import java.io.Serializable;

/**
 * 登录用户，保存在 user.db 的 t_user_info（见 ProcessUtil）
 */
public class User implements ApplicationEntity, Serializable {

    private String userId;
    private String registerName;
    private String realName;
    private String nickName;
    private String gender;
    private String school_id;
    private String header_image_url;
    private String mobile;
    private String password;
    private String sign;
    private String verifyState;
    private String relation_account;
    private String permissionLevel;
    /**
     * Role code compared by isTeacher, isParent and isStudent, kept as the reply's type text.
     */
    private String type;
    private String flag_of_updating;
    private String area_id;
    /**
     * Sync marks are kept as the text the server sent; nothing in this class parses or compares
     * them.
     */
    private String p2p_message_sync_at;
    private String group_message_sync_at;
    private String public_message_sync_at;
    private String school_no_msg_sync_at;
    private String send_record_sync_at;
    private String sessionId;
    private String subject;
    /**
     * The SSO reply as JSON text; UserParser turns an object value into its text, which
     * AuthorInfoParser can read back as an SSOAuthInfo.
     */
    private String yjt_response;
    /**
     * Java serialization of a User also writes this field, so any Domain set here must itself be
     * Serializable or writing fails.
     */
    private Domain domain;
    /** "0" 表示不再提示订购 */
    public String notifyBuy;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSchool_id() {
        return school_id;
    }

    public void setSchool_id(String school_id) {
        this.school_id = school_id;
    }

    public String getHeader_image_url() {
        return header_image_url;
    }

    public void setHeader_image_url(String header_image_url) {
        this.header_image_url = header_image_url;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getVerifyState() {
        return verifyState;
    }

    public void setVerifyState(String verifyState) {
        this.verifyState = verifyState;
    }

    public String getRelation_account() {
        return relation_account;
    }

    public void setRelation_account(String relation_account) {
        this.relation_account = relation_account;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(String permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFlag_of_updating() {
        return flag_of_updating;
    }

    public void setFlag_of_updating(String flag_of_updating) {
        this.flag_of_updating = flag_of_updating;
    }

    public String getArea_id() {
        return area_id;
    }

    public void setArea_id(String area_id) {
        this.area_id = area_id;
    }

    public String getP2p_message_sync_at() {
        return p2p_message_sync_at;
    }

    public void setP2p_message_sync_at(String p2p_message_sync_at) {
        this.p2p_message_sync_at = p2p_message_sync_at;
    }

    public String getGroup_message_sync_at() {
        return group_message_sync_at;
    }

    public void setGroup_message_sync_at(String group_message_sync_at) {
        this.group_message_sync_at = group_message_sync_at;
    }

    public String getPublic_message_sync_at() {
        return public_message_sync_at;
    }

    public void setPublic_message_sync_at(String public_message_sync_at) {
        this.public_message_sync_at = public_message_sync_at;
    }

    public String getSchool_no_msg_sync_at() {
        return school_no_msg_sync_at;
    }

    public void setSchool_no_msg_sync_at(String school_no_msg_sync_at) {
        this.school_no_msg_sync_at = school_no_msg_sync_at;
    }

    public String getSend_record_sync_at() {
        return send_record_sync_at;
    }

    public void setSend_record_sync_at(String send_record_sync_at) {
        this.send_record_sync_at = send_record_sync_at;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getYjt_response() {
        return yjt_response;
    }

    public void setYjt_response(String yjt_response) {
        this.yjt_response = yjt_response;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    /**
     * True only when type equals Init's teacher code exactly; a null type gives false because
     * equals is called on Init's code, not on type.
     */
    public boolean isTeacher() {
        return Init.getInstance().getRoleTeacher().equals(type);
    }

    /**
     * Same exact-match rule, against the parent code.
     */
    public boolean isParent() {
        return Init.getInstance().getRoleParent().equals(type);
    }

    /**
     * Same exact-match rule, against the student code; a type matching none of the three codes
     * makes all three checks false.
     */
    public boolean isStudent() {
        return Init.getInstance().getRoleStudent().equals(type);
    }

    /**
     * Prompts unless notifyBuy is exactly "0": null or "1" give true and "0" gives false, so a
     * user whose reply had no notify_buy is prompted.
     */
    public boolean needNotifyBuy() {
        return !"0".equals(notifyBuy);
    }
}
