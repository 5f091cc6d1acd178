/*
 * Shared timeout constant; UploadRequest allows four times this value.
 */
package com.valrivel.common.http.config;

public class RequestConfig {

    /** 默认超时时间（毫秒） */
    public static final int DEFAULT_TIME_OUT = 15000;
}
