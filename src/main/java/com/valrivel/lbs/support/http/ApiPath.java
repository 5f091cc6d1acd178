/*
 * Gathers the LBS endpoints as compile-time string constants under the lbs/ prefix. Reads use the
 * bare resource name, while writes use a submit name or a /save or /delete suffix on the resource
 * they change. Paired constants below therefore share a stem.
 */
package com.valrivel.lbs.support.http;

/**
 * 学生卡(平安通)接口路径, relative to the 平安通 host: ApiRequest puts the signed-in user's Domain pat_url and "/" in
 * front of each (a leading "/" would put them on the api host, see VcomApi). Some client methods are named for
 * another action than their callers take; their paths name what the callers do: enableAlarm saves an important
 * event, disableAlarm the school time, enableNotify the clock, enableMonitor the location interval, and saveClock
 * deletes a safe area.
 */
public final class ApiPath {
    public static final String BIND_STUDENT_MOBILE = "lbs/bindStudentMobile";
    public static final String CARD_INFO_LIST = "lbs/cardInfoList";
    public static final String CIRCLE_AREAS = "lbs/circleAreas";
    public static final String CLOCK = "lbs/clock";
    public static final String COMMON_REQUEST = "lbs/commonRequest";
    /**
     * Writes the same resource that SCHOOL_TIME_FORBID reads.
     */
    public static final String DISABLE_ALARM = "lbs/schoolTimeForbid/save";
    public static final String DISABLE_MONITOR = "lbs/disableMonitor";
    public static final String DISABLE_NOTIFY = "lbs/disableNotify";
    /**
     * Writes the resource IMPORTANT_THINGS reads; SAVE_IMPORTANT_THINGS is a separate path.
     */
    public static final String ENABLE_ALARM = "lbs/importantThings/save";
    public static final String ENABLE_MONITOR = "lbs/locationInterval";
    /**
     * Writes the resource CLOCK reads.
     */
    public static final String ENABLE_NOTIFY = "lbs/clock/save";
    public static final String FAMILY_NUMBERS = "lbs/familyNumbers";
    public static final String HISTORY_TRACKS = "lbs/historyTracks";
    public static final String IMPORTANT_THINGS = "lbs/importantThings";
    public static final String LATEST_LOC_INFO = "lbs/latestLocInfo";
    public static final String LOC_INFO = "lbs/locInfo";
    /**
     * Read side of the state that UPDATE_MONITOR_STATE changes.
     */
    public static final String MONITOR_STATE = "lbs/monitorState";
    /**
     * Pairs with SUBMIT_MUTE_RULES; SILENT_RULES and SUBMIT_SILENT_RULES form their own separate
     * pair.
     */
    public static final String MUTE_RULES = "lbs/muteRules";
    public static final String NOTICE_LIST = "lbs/noticeList";
    public static final String PARAMS = "lbs/params";
    public static final String POST_RESULT = "lbs/postResult";
    public static final String REPLACE_CARD = "lbs/replaceCard";
    /**
     * Deletes under the resource that CIRCLE_AREAS reads.
     */
    public static final String SAVE_CLOCK = "lbs/circleAreas/delete";
    public static final String SAVE_IMPORTANT_THINGS = "lbs/saveImportantThings";
    public static final String SCHOOL_TIME_FORBID = "lbs/schoolTimeForbid";
    public static final String SILENT_RULES = "lbs/silentRules";
    public static final String STUDENT_NUM = "lbs/studentNum";
    public static final String SUBMIT_FEEDBACK = "lbs/submitFeedback";
    public static final String SUBMIT_MUTE_RULES = "lbs/submitMuteRules";
    public static final String SUBMIT_REPORT = "lbs/submitReport";
    public static final String SUBMIT_SETTINGS = "lbs/submitSettings";
    public static final String SUBMIT_VOICE = "lbs/submitVoice";
    public static final String SUBMIT_SILENT_RULES = "lbs/submitSilentRules";
    /**
     * Sends the numbers that WHITE_LIST reads back.
     */
    public static final String SUBMIT_WHITE_LIST = "lbs/submitWhiteList";
    public static final String TRACKS = "lbs/tracks";
    public static final String UPDATE_MONITOR_STATE = "lbs/updateMonitorState";
    public static final String WHITE_LIST = "lbs/whiteList";
}
