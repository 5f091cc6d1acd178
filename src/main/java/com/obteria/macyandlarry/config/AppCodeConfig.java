/*
 * Defines the numeric codes that identify each app entry, and two lookups that produce them. Most
 * codes lie between 4096 and 4153. PERSONAL_LESSON and CLASS_TRAINING are 1 and 2, and
 * DEFAULT_CODE is 8192. convertLegacyCode turns the small numbers of an older numbering into
 * current codes. getCodeFromName turns a Chinese display name into a code. Neither method keeps
 * state, so they can be called in any order. The item lists in AppItemConfig take their codes from
 * these constants.
 */
package com.obteria.macyandlarry.config;

public class AppCodeConfig {

    public static final int CODE_4111 = 4111;

    public static final int CODE_4122 = 4122;

    public static final int CODE_4123 = 4123;

    public static final int CODE_4124 = 4124;


    /**
     * *************** 拓展提升 ***************
     */
    public static final int EXPANSION_PROMOTION = 4131;

    public static final int CODE_4132 = 4132;

    /**
     * *************** 授课文件夹 ***************
     */
    public static final int TEACHING_FILE_FOLDER = 4133;

    public static final int PHOTO_SHARE   = 4134;
    /**
     * *************** 手机wifi ***************
     */
    public static final int WIFI_SHARE    = 4135;
    /**
     * *************** PPT控制器 ***************
     */
    public static final int PPT_CONTROLLER = 4136;

    /**
     * *************** 语文提分 ***************
     */
    public static final int CHINESE_PROMOTION = 4137;
    /**
     * *************** 数学提分 ***************
     */
    public static final int MATH_PROMOTION    = 4138;
    /**
     * *************** 英语提分 ***************
     */
    public static final int ENGLISH_PROMOTION = 4139;
    /**
     * *************** 有效提分 ***************
     */
    public static final int EFFECTIVE_PROMOTION = 4140;

    /**
     * *************** 名师微课 ***************
     */
    public static final int FAMOUS_MICRO_LESSON = 4141;
    /**
     * *************** 成语词典 ***************
     */
    public static final int CHENGYU_DICTIONARY  = 4142;
    /**
     * *************** 在线字典 ***************
     */
    public static final int ONLINE_DICTIONARY   = 4143;

    public static final int CODE_4144           = 4144;
    /**
     * *************** 可可小爱 ***************
     */
    public static final int KEKE_XIAOAI         = 4145;
    /**
     * *************** 新十万个为什么 ***************
     */
    public static final int XINSHI_PAPER        = 4146;

    public static final int CODE_4147 = 4147;

    /**
     * *************** 千牛客服 ***************
     */
    public static final int QIANNIU_SERVICE = 4148;

    /**
     * *************** 优教精品、慧学精品 ***************
     */
    public static final int HUIXUE_SELECT = 4149;

    public static final int CODE_4150 = 4150;

    /**
     * *************** 每日推荐 ***************
     */
    public static final int DAILY_RECOMMEND = 4151;

    /**
     * *************** 联考报告 ***************
     */
    public static final int JOINT_EXAM_REPORT = 4152;

    /**
     * 同步学习
     */
    public static final int SYNC_STUDY = 4096;

    /**
     * This is the current code that convertLegacyCode returns for legacy number 36. No display
     * name in getCodeFromName resolves to it.
     */
    public static final int CODE_4153 = 4153;

    /**
     * getCodeFromName returns this for any name it does not list. At 8192 it is above every other
     * code here, the highest being 4153, so it never collides with a real entry.
     */
    public static final int DEFAULT_CODE = 8192;

    /**
     * 升学考试
     */
    public static final int EXAM_PREP = 4098;

    /**
     * 个性备课
     */
    public static final int PERSONAL_LESSON    = 1;

    /**
     * Only the name "学情反馈" resolves to this code. No legacy number converts to it.
     */
    public static final int STUDY_FEEDBACK          = 4100;

    /**
     * 课外阅读
     */
    public static final int EXTRACURRICULAR_READING = 4101;

    public static final int HOMEWORK_TRAINING       = 4102;

    public static final int WEEKLY_TEST             = 4103;

    /**
     * Three inputs end here: the names "英语同步练" and "智学助手", and legacy number 11 in
     * convertLegacyCode.
     */
    public static final int ENGLISH_SYNC_PRACTICE   = 4104;

    public static final int PAYMENT           = 4105;
    /**
     * 错题本
     */
    public static final int WRONG_QUESTION_BOOK     = 4112;

    public static final int CODE_4113  =4113;

    /**
     * 家长之友
     */
    public static final int PARENT_FRIEND  = 4114;

    /**
     * 课程表
     */
    public static final int COURSE_TABLE    = 4115;

    public static final int CODE_4117 = 4117;

    /**
     * 龙源期刊
     */
    public static final int LONGYUAN_PERIODICAL = 4118;

    /**
     * 课堂训练
     */
    public static final int CLASS_TRAINING    = 2;

    /**
     * 教学分析
     */
    public static final int TEACHING_ANALYSIS = 4120;

    public static final int ONLINE_HOMEWORK   = 4121;

    public static final int PREVIEW_HOMEWORK = 4130;

    /**
     * 口算卡
     */
    public static final int ORAL_CALC_CARD      = 4128;

    /**
     * 新版导学
     */
    public static final int NEW_GUIDE           = 4129;

    /**
     * 教案设计
     */
    public static final int LESSON_DESIGN = 4106;

    /**
     * 课堂教学
     */
    public static final int CLASSROOM_TEACHING = 4107;

    /**
     * 随堂练习
     */
    public static final int PRACTICE_WITH_LESSON = 4108;

    /**
     * 教学云盘
     */
    public static final int TEACHING_CLOUD = 4109;

    public static final int CODE_4110 = 4110;

    /**
     * The method is a pure switch from an old number to its current code, with no state. Legacy
     * numbers 1–21 and 34–36 each have a case. Every case returns a code of 4096 or more, and none
     * of those is itself a case label. Converting an already converted value therefore returns it
     * unchanged, so applying the method twice gives the same result as once.
     */
    public static int convertLegacyCode(int code) {
        /*--------------- 旧编号转换为当前编号 ----------- */

        switch (code) {
            // Legacy numbers 1 to 21 map one-to-one in order. For example, convertLegacyCode(8)
            // returns WRONG_QUESTION_BOOK, which is 4112.
            case 1:
                return SYNC_STUDY;
            // CLASS_TRAINING is also 2, so passing that current code here yields 4149 instead of
            // 2.
            case 2:
                return HUIXUE_SELECT;
            case 3:
                return EFFECTIVE_PROMOTION;
            case 4:
                return FAMOUS_MICRO_LESSON;
            case 5:
                return EXTRACURRICULAR_READING;
            case 6:
                return COURSE_TABLE;
            case 7:
                return EXAM_PREP;
            case 8:
                return WRONG_QUESTION_BOOK;
            case 9:
                return CHENGYU_DICTIONARY;
            case 10:
                return ONLINE_DICTIONARY;
            case 11:
                return ENGLISH_SYNC_PRACTICE;
            case 12:
                return DAILY_RECOMMEND;
            case 13:
                return LESSON_DESIGN;
            case 14:
                return CLASSROOM_TEACHING;
            case 15:
                return PRACTICE_WITH_LESSON;
            case 16:
                return TEACHING_CLOUD;
            case 17:
                return TEACHING_ANALYSIS;
            case 18:
                return PHOTO_SHARE;
            case 19:
                return WIFI_SHARE;
            case 20:
                return PARENT_FRIEND;
            case 21:
                return LONGYUAN_PERIODICAL;
            // Numbers 22 through 33 have no case. They fall to the default and come back
            // unchanged.
            case 34:
                return JOINT_EXAM_REPORT;
            case 35:
                return PPT_CONTROLLER;
            case 36:
                return CODE_4153;
            // Current codes, and any number without a case, pass through as given.
            // convertLegacyCode(4112) returns 4112, and 0 or a negative number returns itself.
            default:
                return code;
        }
    }


    /**
     * @param name 应用名称
     * @return 对应的应用编号，未知名称返回 DEFAULT_CODE
     */
    public static int getCodeFromName(String name) {
        // Every branch assigns code and then breaks, so code is definitely assigned when the
        // single return is reached.
        int code;
        // The name must equal a case label exactly, including case and spacing. A null name throws
        // NullPointerException, because a switch on a String calls its hashCode.
        switch (name) {
            case "每日推荐":
                code = AppCodeConfig.DAILY_RECOMMEND;
                break;

            case "教案设计":
                code = LESSON_DESIGN;
                break;

            case "课堂教学":
                code = CLASSROOM_TEACHING;
                break;

            case "随堂练习":
                code = PRACTICE_WITH_LESSON;
                break;

            case "教学云盘":
                code = TEACHING_CLOUD;
                break;

            // Two names share one code here, so the code alone cannot tell which name was given.
            // The same holds for the other grouped labels below.
            case "教学分析":
            case "班级提分":
                code = TEACHING_ANALYSIS;
                break;

            case "同步学习":
                code = SYNC_STUDY;
                break;

            // Both "考试专题" and "升学考试" give EXAM_PREP (4098).
            case "考试专题":
            case "升学考试":
                code = EXAM_PREP;
                break;

            case "网上作业":
                code = ONLINE_HOMEWORK;
                break;

            case "预习作业":
                code = PREVIEW_HOMEWORK;
                break;

            case "口算卡":
                code = ORAL_CALC_CARD;
                break;

            case "新版导学":
                code = NEW_GUIDE;
                break;

            case "个性备课":
                code = PERSONAL_LESSON;
                break;

            case "学情反馈":
                code = STUDY_FEEDBACK;
                break;

            case "课外阅读":
                code = EXTRACURRICULAR_READING;
                break;

            case "作业训练":
                code = HOMEWORK_TRAINING;
                break;

            case "周学周练":
                code = WEEKLY_TEST;
                break;

            // "英语同步练" and "智学助手" both give 4104. That is also what convertLegacyCode returns for
            // legacy 11.
            case "英语同步练":
            case "智学助手":
                code = ENGLISH_SYNC_PRACTICE;
                break;

            case "支付":
                code = PAYMENT;
                break;

            case "错题本":
                code = WRONG_QUESTION_BOOK;
                break;

            case "家长之友":
                code = PARENT_FRIEND;
                break;

            case "课程表":
                code = COURSE_TABLE;
                break;

            case "龙源期刊":
                code = LONGYUAN_PERIODICAL;
                break;

            case "课堂训练":
                code = CLASS_TRAINING;
                break;

            // This returns the raw number 11, which equals no constant in this class. 11 is the
            // legacy number that convertLegacyCode would turn into ENGLISH_SYNC_PRACTICE (4104).
            case "教师推荐":
                code = 11;
                break;

            case "拓展提升":
                code = EXPANSION_PROMOTION;
                break;

            case "授课文件夹":
                code = TEACHING_FILE_FOLDER;
                break;

            case "照片分享":
                code = PHOTO_SHARE;
                break;

            // The match is case-sensitive. Only the upper-case "WIFI" spelling hits this case, so
            // "手机wifi" falls to the default and gives 8192.
            case "手机WIFI":
                code = WIFI_SHARE;
                break;

            case "PPT控制器":
                code = PPT_CONTROLLER;
                break;

            case "语文提分":
                code = CHINESE_PROMOTION;
                break;

            case "数学提分":
                code = MATH_PROMOTION;
                break;

            case "英语提分":
                code = ENGLISH_PROMOTION;
                break;

            case "有效提分":
                code = EFFECTIVE_PROMOTION;
                break;

            case "名师微课":
                code = FAMOUS_MICRO_LESSON;
                break;

            case "成语词典":
                code = CHENGYU_DICTIONARY;
                break;

            case "在线字典":
                code = ONLINE_DICTIONARY;
                break;

            case "可可小爱":
                code = KEKE_XIAOAI;
                break;

            case "新十万个为什么":
                code = XINSHI_PAPER;
                break;

            case "千牛客服":
                code = QIANNIU_SERVICE;
                break;

            // "慧学精品" and "优教精品" both give HUIXUE_SELECT (4149). The same code is what
            // convertLegacyCode returns for legacy 2.
            case "慧学精品":
            case "优教精品":
                code = HUIXUE_SELECT;
                break;

            case "联考报告":
                code = JOINT_EXAM_REPORT;
                break;

            // Any name not listed above gives 8192. That includes a listed name with extra
            // characters, such as "课堂训练" followed by a space.
            default:
                code = DEFAULT_CODE;
                break;
        }
        return code;
    }


}
