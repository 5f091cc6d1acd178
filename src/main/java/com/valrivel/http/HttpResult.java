/*
 * A plain holder for HttpRequester.request's outcome; getBody, setBody and getContent read or
 * write the same data field as getData and setData.
 */
package com.valrivel.http;

/**
 * HttpRequester 的结果：success 为请求成功；code 取自 JSON 响应的 "code"；data 为 JSON 响应的
 * "data"（无 "data" 时为整个响应文本），失败时为错误说明
 */
public class HttpResult {

    /**
     * True only when the exchange returned 2xx and the body was processed without an exception.
     */
    private boolean success;
    /**
     * Stays 0 when the body is not a JSON object or has no "code" field.
     */
    private int code;
    private String data;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBody() {
        return data;
    }

    public void setBody(String body) {
        this.data = body;
    }

    public String getContent() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
