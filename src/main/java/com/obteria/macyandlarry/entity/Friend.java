/*
 * Serializable contact record shared by the contact lists and the linked-account list. Three
 * fields take snake_case JSON keys through SerializedName, while the rest use their field names as
 * keys. Every field except student_number and subject has a getter and setter. Role checks compare
 * type against role values from the Init singleton, so they depend on that instance being ready.
 */
package com.obteria.macyandlarry.entity;

import com.google.gson.annotations.SerializedName;
import com.obteria.macyandlarry.util.Init;

import java.io.Serializable;

/**
 * 联系人（好友、家长、学生、教师）；也用于关联帐号列表（url_check_account 的 user_id、register_name、
 * real_name、student_number、type，以 JSON 保存在偏好设置中）
 */
public class Friend implements ApplicationEntity, Serializable {

    /**
     * SerializedName maps the user_id, register_name and real_name keys to camelCase fields.
     * Renaming these fields in Java leaves the JSON keys unchanged.
     */
    @SerializedName("user_id")
    private String userId;
    @SerializedName("register_name")
    private String registerName;
    @SerializedName("real_name")
    private String realName;
    /**
     * No annotation, so the JSON key must match the field name exactly, underscores included.
     */
    private String gender;
    private String header_image_url;
    private String mobile;
    private String sign;
    private String sort;
    private String type;
    private String school_id;
    private String children_account;
    private String pwd;
    private String student_number;
    /**
     * Public and without accessors, so it is read and written directly.
     */
    public String subject;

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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSchool_id() {
        return school_id;
    }

    public void setSchool_id(String school_id) {
        this.school_id = school_id;
    }

    public String getChildren_account() {
        return children_account;
    }

    public void setChildren_account(String children_account) {
        this.children_account = children_account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * Getter only, so the value comes from parsed JSON.
     */
    public String getStudent_number() {
        return student_number;
    }

    /**
     * The Init value is the receiver of equals, so a null type gives false instead of throwing.
     */
    public boolean isTeacher() {
        return Init.getInstance().getRoleTeacher().equals(type);
    }

    public boolean isParent() {
        return Init.getInstance().getRoleParent().equals(type);
    }

    /**
     * The three role checks are independent, so one type matches at most one of them only if
     * Init's role values differ.
     */
    public boolean isStudent() {
        return Init.getInstance().getRoleStudent().equals(type);
    }
}
