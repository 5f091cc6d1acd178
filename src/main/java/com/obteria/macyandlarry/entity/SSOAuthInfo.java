/*
 * Holds single sign-on results as plain fields with getters and setters, with several flags kept
 * as strings compared against the "1" constants. setCookie derives both the cookie value and ut
 * from one token. isExpired treats the data as stale from the midnight after createdTime.
 */
package com.obteria.macyandlarry.entity;

import java.util.Calendar;
import java.util.List;

public class SSOAuthInfo {

    public static final String ENABLE_EDIT_SCHOOL_CLASS = "1"; //允许学生切换班级
    public static final String NEED_INFO_ALLOWED = "1"; // 获取用户信息时需要给出是否允许的提示

    /**
     * Defaults to the enabling value, while infoAllowUseNeed defaults to "0", which differs from
     * NEED_INFO_ALLOWED.
     */
    private String stuModifyClassAble = ENABLE_EDIT_SCHOOL_CLASS;
    private String token;
    private String phonePayUrl;
    private String phoneLeftMoneyTip; // 获取余额提示
    private String authFlg; // 认证状态
    private String regFlg; // 学校注册状态
    private String infoAllowUseNeed = "0"; // 获取用户信息时需要给出是否允许的提示
    private String infoAllowUseNeedTip; // 需要限制用户信息使用时提示
    public String headPhoto; // 用户头像
    public List<SSOClassInfo> schoolClasses;
    /**
     * Epoch milliseconds read by isExpired. Zero means 1970, so isExpired returns true.
     */
    public long createdTime;
    private String schoolName; //用户的学校名称
    private String ut;
    private String cookie;
    private String error;
    private AreaInfoEntity areaInfo;
    private String schoolId;

    public AreaInfoEntity getAreaInfo() {
        return areaInfo;
    }

    public void setAreaInfo(AreaInfoEntity areaInfo) {
        this.areaInfo = areaInfo;
    }

    public String getStuModifyClassAble() {
        return stuModifyClassAble;
    }

    public void setStuModifyClassAble(String stuModifyClassAble) {
        this.stuModifyClassAble = stuModifyClassAble;
    }

    public String getUt() {
        return ut;
    }

    public void setUt(String ut) {
        this.ut = ut;
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * The parameter is the ut token: cookie stores it with a "ut=" prefix and ut stores it raw.
     * For example, "abc" gives cookie "ut=abc".
     */
    public void setCookie(String ut) {
        this.cookie = "ut=" + ut;
        setUt(ut);
    }


    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }


    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getRegFlg() {
        return regFlg;
    }

    public void setRegFlg(String regFlg) {
        this.regFlg = regFlg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAuthFlg() {
        return authFlg;
    }

    public void setAuthFlg(String authFlg) {
        this.authFlg = authFlg;
    }

    /**
     * Adds one day to createdTime, then clears hour, minute and second with AM_PM set to AM,
     * giving the next midnight in the default time zone. The result is true once the current time
     * passes that point. For example, a record created at 15:00 expires at 00:00 the next day.
     * Milliseconds are not cleared.
     */
    public boolean isExpired() {
        Calendar calendar = Calendar.getInstance();
        Calendar calendarCreated = Calendar.getInstance();
        calendarCreated.setTimeInMillis(createdTime);
        calendarCreated.add(Calendar.DAY_OF_MONTH, 1);
        calendarCreated.set(Calendar.AM_PM, 0);
        calendarCreated.set(Calendar.HOUR, 0);
        calendarCreated.set(Calendar.MINUTE, 0);
        calendarCreated.set(Calendar.SECOND, 0);
        boolean after = calendar.after(calendarCreated);
        calendar.getTimeInMillis();
        calendarCreated.getTimeInMillis();
        return after;
    }

    public String getPhonePayUrl() {
        return phonePayUrl;
    }

    public void setPhonePayUrl(String phonePayUrl) {
        this.phonePayUrl = phonePayUrl;
    }

    public String getPhoneLeftMoneyTip() {
        return phoneLeftMoneyTip;
    }

    public void setPhoneLeftMoneyTip(String phoneLeftMoneyTip) {
        this.phoneLeftMoneyTip = phoneLeftMoneyTip;
    }

    public String getInfoAllowUseNeed() {
        return infoAllowUseNeed;
    }

    public void setInfoAllowUseNeed(String infoAllowUseNeed) {
        this.infoAllowUseNeed = infoAllowUseNeed;
    }

    public String getInfoAllowUseNeedTip() {
        return infoAllowUseNeedTip;
    }

    public void setInfoAllowUseNeedTip(String infoAllowUseNeedTip) {
        this.infoAllowUseNeedTip = infoAllowUseNeedTip;
    }
}
