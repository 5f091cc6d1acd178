/*
 * Holds the string keys under which the app stores values and later reads them back. Storing and
 * reading must use the same constant. Each string value here is distinct, so no two constants
 * address the same entry.
 */
package com.obteria.macyandlarry.config;

public class PrefKeys {

    /**
     * The string value is the actual key, not the constant's name. Renaming a constant is
     * harmless, but editing its value stops lookups finding data saved under the old value.
     */
    public static final String STUDENT_ACCOUNT                 = "student_account";
    public static final String PARENT_ACCOUNT                  = "parent_account"; //家长登录账号

    /**
     * 班级切换问题处理
     */
    public static final String CLASS_CHANGE_HINT               = "app_hints_class_change";

    /**
     * 切换学生手机号的问题处理
     */
    public static final String STUDENT_PHONE_CHANGE_HINT       = "app_hints_stu_phone_change";

    public static final String TEACHER_HW_PREVIEW_BEAN         = "teacher_hw_preview_bean";

    public static final String TEACHER_HW_ONLINE_BEAN          = "teacher_hw_online_bean";

    /**
     * The value ends in "_newdata" while the name ends in DATA. Lookups follow the value.
     */
    public static final String TEACHER_HW_OFFLINE_DATA         = "teacher_hw_offline_newdata";

    public static final String TEACHER_EXPANSION_FIRST         = "teacher_tuozhantisheng_first";

    public static final String OFFLINE_COURSE_NAME             = "offline_course_name";

    public static final String OFFLINE_DEFAULT_LESSON_ID       = "offline_default_lessionid";

    /**
     * Keys are compared exactly, so the capital C in "subjectCode" matters.
     */
    public static final String OFFLINE_DEFAULT_SUBJECT_CODE    = "offline_default_subjectCode";

    public static final String HW_COST_TIME_FLAG               = "hw_costtime_flag";  //保存做作业状态

    public static final String THIRD_PART_USER_ID              = "third_part_user_id";

    public static final String SUPPORT_TEACHING_APP_ZIP        = "is_support_teaching_app_zip"; //判断当前版本是否支持个性化教学页面

    public static final String HW_WEIKE_INTENT_VALUE           = "hw_weike_intent_value";//用来暂时保存进入微课答题的值

    public static final String SSO_TOKEN                       = "sso_token";

    /**
     * Keep this value exactly as written, including its spelling. Any edit makes a previously
     * stored value unreadable under the new key.
     */
    public static final String TEACHER_FIRST_USE               = "is_frist_teacher_use";

    public static final String PARENT_FIRST_USE                = "is_frist_parent_use";

    public static final String HOST_API                        = "host_api";

    public static final String AREA_NAME                       = "area_name";

    /**
     * The three push switch keys share one pattern. Keep each value byte-for-byte, so stored
     * settings are still found.
     */
    public static final String PUSH_AUDIO_SWITCH               = "push_audio_swith";

    public static final String PUSH_RING_SWITCH                = "push_ring_swith";

    public static final String PUSH_VIBRATION_SWITCH           = "push_vibration_swith";

    public static final String LAST_NETBROAD_TIME              = "last_netbroad_time";

    public static final String LOGIN_NAME                      = "login_name";

    public static final String STUDENT_INFO                    = "student_info"; //保存学生信息键值

    public static final String RELATION_ACCOUNT_INFO           = "relation_account_info"; //保存关联账户学生信息

    public static final String ADVERTISING_VERSION             = "adertising_version";

    public static final String REGIST_CITY                     = "regist_city";

    public static final String REGIST_AREA                     = "regist_area";

    /**
     * The registration keys run in the order city, area, school, grade, class. Each value must
     * stay exactly as written.
     */
    public static final String REGIST_SCHOOL                   = "regist_shool";

    public static final String REGIST_GRADE                    = "regist_grade";

    public static final String REGIST_CLASS                    = "regist_class";

    public static final String PERSONALIZED_SMS                = "individuation_sms";

    public static final String PARENT_FRIEND_NEWS_ID           = "parent_friend_newsid";

    public static final String WEB_AUTHENTICATE                = "web_authenticate";

    /**
     * The value is just "upload". A new key should not reuse it, or the two would overwrite each
     * other.
     */
    public static final String UPLOAD                          = "upload";

    public static final String BJQ_CLASS_INFO                  = "bjq_class_info";
    
    public static final String BJQ_REQUEST_TIME                = "bjq_request_time";

    /**
     *关于本地使用哪个tpl模板的标识
     */
    public static final String TPL_VERSION = "tpl_version";

    /**
     * 用于保存用户身份卡详情
     */
    public static final String STUDENT_CARD_INFO                  = "student_card_info";

    public static final String STUDENT_LIVE_SCHOOL          = "student_live_school";


}
