/*
 * Serializable account filled step by step during registration and kept in AccountCache between
 * screens. ChoseRoleActivity creates it with only the role set; the other strings start as null
 * and isNewReg as 0. isTeacher sorts education cards by their first letter.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

/**
 * 注册流程中填写的账号信息 (kept in AccountCache)
 */
public class AcountInfo2 implements Serializable {

    /**
     * Role ids: only the teacher id is fixed here, and ChoseRoleActivity reads the parent id at
     * runtime.
     */
    public static class RoleDefine {
        public static final int teacher = 1;
    }

    private String mobile;
    private String realname;
    private String jiaoyuka;
    /**
     * Spelled passwrod, and so are its accessors.
     */
    private String passwrod;
    private String validationCode;
    private String dianzixueshengzhengmobile;
    private String parentmobile1;
    private String parentmobile2;
    private String parentmobile3;
    private String username;
    private String eduCardUsername;
    /**
     * A primitive int, so it reads 0 until it is set.
     */
    private int isNewReg;
    /**
     * Boxed, so getRole returns null until setRole is called, while setRole itself takes an int.
     */
    private Integer role;

    /**
     * Teacher education cards start with "T", student cards with "S".
     */
    public boolean isTeacher(String jiaoyuka) {
        // Tests the argument, not the stored jiaoyuka field. Null gives false, and the match is
        // case-sensitive, so "t123" is not a teacher card.
        return jiaoyuka != null && jiaoyuka.startsWith("T");
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getJiaoyuka() {
        return jiaoyuka;
    }

    public void setJiaoyuka(String jiaoyuka) {
        this.jiaoyuka = jiaoyuka;
    }

    public String getPasswrod() {
        return passwrod;
    }

    public void setPasswrod(String passwrod) {
        this.passwrod = passwrod;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    public String getDianzixueshengzhengmobile() {
        return dianzixueshengzhengmobile;
    }

    public void setDianzixueshengzhengmobile(String dianzixueshengzhengmobile) {
        this.dianzixueshengzhengmobile = dianzixueshengzhengmobile;
    }

    public String getParentmobile1() {
        return parentmobile1;
    }

    public void setParentmobile1(String parentmobile1) {
        this.parentmobile1 = parentmobile1;
    }

    public String getParentmobile2() {
        return parentmobile2;
    }

    public void setParentmobile2(String parentmobile2) {
        this.parentmobile2 = parentmobile2;
    }

    public String getParentmobile3() {
        return parentmobile3;
    }

    public void setParentmobile3(String parentmobile3) {
        this.parentmobile3 = parentmobile3;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEduCardUsername() {
        return eduCardUsername;
    }

    public void setEduCardUsername(String eduCardUsername) {
        this.eduCardUsername = eduCardUsername;
    }

    public int getIsNewReg() {
        return isNewReg;
    }

    public void setIsNewReg(int isNewReg) {
        this.isNewReg = isNewReg;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
