/*
 * Maps numeric message type codes to titles, groups and normalized codes through static lookups.
 * Codes arrive as strings or ints. Most string checks go through StringUtil.parseInt, while
 * normalizeCode and getTitleByCode compare the raw text. normalizeCode folds codes in the 101–120
 * and 121–140 bands onto 1–20, and several predicates test those bands or single codes.
 * getTypeTitle and getFeedbackTitle fall back to a catch-all title.
 */
package com.obteria.macyandlarry.business.chat;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * 消息类型相关处理
 */

public class MessageTypeUtil {

    /**
     * The attendance type is 15; getTypeTitle and isDisplayable compare against it.
     */
    public static int getAttendanceType() {
        return 15;
    }

    /**
     * Matches the exact text, so " 1" or "01" falls to the default. A null code throws
     * NullPointerException from the string switch.
     */
    public static String getTitleByCode(String code) {
        switch (code) {
            case "1":
                return "学生考勤";
            case "2":
                return "班级圈";
            case "4":
                return "成绩信息";
            case "3":
                return "学校号";
            default:
                return "系统消息";
        }
    }

    public static String resolveType(String type, Map<String, File> fileMap) {
        // Any type below 5 becomes "1" whatever fileMap holds. Types of 5 and above, which
        // isAboveBasic accepts, pass through unchanged.
        if (StringUtil.parseInt(type) < 5) {
            type = fileMap != null ? "1" : "1";
        }
        return type;
    }


    /**
     * 1008 is one of the types isDisplayable accepts.
     */
    public static int getDefaultType() {
        return 1008;
    }

    /**
     * 获取消息标题
     */
    public static String getTypeTitle(int messageType) {
        String title = "系统消息";
        // Types 6, 7, 12 and 13 are all titled 消息中心, and 18 shares the title 作业 with 9. Type 8
        // depends on the current user, read through the application context on each call: teachers
        // see 批假 and others see 请假.
        if (messageType == 5) {
            //每日推荐
            title = "每日推荐";
        } else if (messageType == 6) {
            return "消息中心";
        } else if (messageType == 7) {
            return "消息中心";
        } else if (messageType == 8) {
            //请假信息
            title = ProcessUtil.getUser(UxinApplication.getContext()).isTeacher() ? "批假" : "请假";
        } else if (messageType == 9) {
            //作业信息
            title = "作业";
        } else if (messageType == 10) {
            //通知信息
            title = "通知";
        } else if (messageType == 11) {
            title = "拓展作业";
        } else if (messageType == 12
                || messageType == 13) {
            title = "消息中心";
        } else if (messageType == 17) {
            title = "学校号";
        } else if (messageType == 10016) {
            title = "班级圈";
        } else if (messageType == getAttendanceType()) {
            //出勤记录
            title = "出勤记录";

        } else if (messageType == 18) {
            //网上作业
            title = "作业";

        } else if (messageType == 16) {
            //预习作业
            title = "预习作业";

        } else if (messageType == 21) {
            //微课作业
            title = "微课作业";

        } else if (messageType == 4116) {
            //订购通知
            title = "订购通知";

        } else if (messageType == 20) {
            //测评反馈
            title = "测评反馈";

        }
        // Types not listed, such as 14 or 19, keep the default title 系统消息.
        return title;
    }

    public static boolean isSchoolCode(String code) {
        // Compares the parsed number, so "105" matches. 105 is also the one code isSpecialType
        // leaves out of its 101–111 band.
        return (StringUtil.parseInt(code) == 105);
    }

    public static boolean isBasicType(int type) {
        // Types 1–4 form the basic range, and resolveType collapses everything below 5 to 1.
        return type == 1 ||
                2 == type ||
                type == 3 ||
                type == 4;
    }

    public static boolean isAboveBasic(String type) {
        return StringUtil.parseInt(type) >= 5;
    }

    public static boolean isHomeworkRelated(int type) {
        return 7 == type ||
                18 == type;
    }

    public static boolean isClassMessage(String type) {
        // Tests the inclusive band 105–111. isRangeB tests the same band shifted up by 20,
        // matching the pairs normalizeCode folds together.
        return StringUtil.parseInt(type) >= 105 &&
                StringUtil.parseInt(type) <= 111;
    }

    public static boolean isCheckinRelated(int type) {
        return 6 == type ||
                12 == type;
    }

    public static boolean isRangeB(String type) {
        return StringUtil.parseInt(type) >= 125 && StringUtil.parseInt(type) <= 131;
    }

    public static String normalizeCode(String typeCode) {
        // Each pair of codes 20 apart folds to the lower code minus 100, so "107" and "127" both
        // give "7". 115, 116 and 135 are not mapped and come back unchanged. A null code throws
        // NullPointerException.
        if (typeCode.equals("101") || typeCode.equals("121")) {
            return "1";
        } else if (typeCode.equals("102") || typeCode.equals("122")) {
            return "2";
        } else if (typeCode.equals("103") || typeCode.equals("123")) {
            return "3";
        } else if (typeCode.equals("104") || typeCode.equals("124")) {
            return "4";
        } else if (typeCode.equals("105") || typeCode.equals("125")) {
            return "5";
        } else if (typeCode.equals("106") || typeCode.equals("126")) {
            return "6";
        } else if (typeCode.equals("107") || typeCode.equals("127")) {
            return "7";
        } else if (typeCode.equals("108") || typeCode.equals("128")) {
            return "8";
        } else if (typeCode.equals("109") || typeCode.equals("129")) {
            return "9";
        } else if (typeCode.equals("110") || typeCode.equals("130")) {
            return "10";
        } else if (typeCode.equals("111") || typeCode.equals("131")) {
            return "11";
        } else if (typeCode.equals("112") || typeCode.equals("132")) {
            return "12";
        } else if (typeCode.equals("113") || typeCode.equals("133")) {
            return "13";
        } else if (typeCode.equals("114") || typeCode.equals("134")) {
            return "14";
        } else if (typeCode.equals("117") || typeCode.equals("137")) {
            return "17";
        } else if (typeCode.equals("118") || typeCode.equals("138")) {
            return "18";
        } else if (typeCode.equals("119") || typeCode.equals("139")) {
            return "19";
        } else if (typeCode.equals("120") || typeCode.equals("140")) {
            return "20";
        } else if (typeCode.equals("501")){
            return "501";
        } else if (typeCode.equals("141")) {
            return "1";
        } else if (typeCode.equals("142")) {
            return "121";
        } else if (typeCode.equals("136")) {
            return "16";
        } else if (typeCode.equals("181")) {
            return "21";
        } else if (typeCode.equals("502") || typeCode.equals("5021")) {
            // 502 and 5021 share one result, getNotNullStr(502). Codes 503–507 each go through
            // getNotNullStr with their own number.
            return StringUtil.getNotNullStr(502);
        } else if (typeCode.equals("503")) {
            return StringUtil.getNotNullStr(503);
        } else if (typeCode.equals("504")) {
            return StringUtil.getNotNullStr(504);
        } else if (typeCode.equals("505")) {
            return StringUtil.getNotNullStr(505);
        } else if (typeCode.equals("506")) {
            return StringUtil.getNotNullStr(506);
        } else if (typeCode.equals("507")) {
            return StringUtil.getNotNullStr(507);
        }
        // Unmatched codes are returned unchanged.
        return typeCode;
    }

    public static boolean isTaskType(int type) {
        // These are the same five types, 9, 10, 16, 18 and 21, that HomeworkNoticeTask turns into
        // notices. The codes isSpecialCode accepts normalize onto exactly this set.
        return 10 == type ||
                9 == type || 18 == type
                || 16 == type || 21 == type;
    }

    public static String getFeedbackTitle(int type) {
        // Feedback subtypes 209 and 221–224 get their own titles. Every other value gets 测评反馈, the
        // same title getTypeTitle gives type 20.
        switch (type) {
            case 221:
                return "错题本";
            case 222:
                return "课堂表现反馈";
            case 223:
                return "日常表现";
            case 224:
                return "知识点反馈";
            case 209:
                return "网上作业催交";
            default:
                return "测评反馈";
        }
    }

    public static boolean isSpecialType(String codeType) {
        // Accepts 101–111 except 105, plus 113, 118, 141 and 151.
        if ((StringUtil.parseInt(codeType) >= 101 && StringUtil.parseInt(codeType) <= 111)
                && StringUtil.parseInt(codeType) != 105) {
            return true;
        } else if (StringUtil.parseInt(codeType) == 141) {
            return true;
        } else if (StringUtil.parseInt(codeType) == 113) {
            return true;
        } else if (118 == StringUtil.parseInt(codeType)) {
            return true;
        } else if (108 == StringUtil.parseInt(codeType) || 109 == StringUtil.parseInt(codeType)) {
            return true;
        } else if (110 == StringUtil.parseInt(codeType)) {
            return true;
        } else if (151 == StringUtil.parseInt(codeType)) {
            return true;
        }
        return false;
    }

    public static boolean isOtherSpecial(String codeType) {
        // Accepts 121–128, 131, 133, 140 and 142. It leaves out 129 and 130, which isSpecialCode
        // accepts.
        if ((StringUtil.parseInt(codeType) >= 121 && StringUtil.parseInt(codeType) <= 128)) {
            return true;
        } else if (StringUtil.parseInt(codeType) == 131) {
            return true;
        } else if (StringUtil.parseInt(codeType) == 142) {
            return true;
        } else if (StringUtil.parseInt(codeType) == 133) {
            return true;
        } else if (140 == StringUtil.parseInt(codeType)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为特殊类型
     */
    public static boolean isSpecialCode(String code) {
        // These codes normalize to 9, 10, 18, 16 and 21, the task types isTaskType accepts.
        return StringUtil.parseInt(code) == 129
                || StringUtil.parseInt(code) == 130
                || StringUtil.parseInt(code) == 138
                || StringUtil.parseInt(code) == 136
                || StringUtil.parseInt(code) == 181;
    }

    /**
     * Unlike the other methods here this is an instance method, so callers need an object. It
     * accepts 0, 10, 15 (the attendance type), 17, 1008 (the default type) and 10016.
     */
    public boolean isDisplayable(int messageType) {
        if (messageType == 0) {
            return true;
        } else if (messageType == MessageTypeUtil.getAttendanceType()
                || messageType == 17
                || messageType == 10016
                || messageType == 15
                || messageType == 1008
                || messageType == 10) {
            return true;
        } else {

            return false;
        }
    }
}
