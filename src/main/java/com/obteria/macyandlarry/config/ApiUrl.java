/*
 * Paths of the api service, each a plain string constant. Callers pass them to VcomApi, which adds
 * the host to values that start with "/".
 */
package com.obteria.macyandlarry.config;

/**
 * 接口路径（在 api 服务 Init.SERVICEIP 上；VcomApi 给以 "/" 开头的地址补上该主机）
 */
public class ApiUrl {

    /**
     * Endpoints that read, replace or save student and family info, and that fetch family codes.
     */
    public static final String URL_REPLACE_STUDENT_INFO = "/api/replace_student_info";
    public static final String URL_GET_STUDENT_INFO = "/api/get_student_info";
    public static final String URL_SAVE_FAMILY_INFO = "/api/save_family_info";
    public static final String URL_GET_FAMILY_INFO = "/api/get_family_info";
    public static final String URL_GET_FAMILY_CODES = "/api/get_family_codes";

    /**
     * Endpoints for querying messages and comments, likes, read and status reports, theme edit,
     * submit, remind and comment, and unread counts.
     */
    public static final String QUERY_MESSAGE = "/api/query_message";
    /**
     * A separate path from QUERY_MESSAGE; the caller chooses which one to request.
     */
    public static final String QUERY_MESSAGE_ALT = "/api/query_message_alt";
    public static final String COMMENT_LIKE_URL = "/api/comment_like";
    public static final String MESSAGE_STATUS = "/api/message_status";
    public static final String MESSAGE_READ = "/api/message_read";
    public static final String QUERY_COMMENT = "/api/query_comment";
    public static final String EDIT_THEME = "/api/edit_theme";
    public static final String SUBMIT_THEME = "/api/submit_theme";
    public static final String UNREAD_INFO = "/api/unread_info";
    public static final String REMIND_THEME = "/api/remind_theme";
    public static final String THEME_COMMENT = "/api/theme_comment";
}
