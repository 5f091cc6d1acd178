/*
 * Reply status holder with getters and setters, serializable and tagged as an ApplicationEntity.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * 接口状态 {"status":{"code":"1","message":"..."}}，code 为 "1" 表示成功
 */
public class CodeMessage implements ApplicationEntity, Serializable {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Constant-first equals: a null code gives false, and only the exact string "1" succeeds.
     */
    public boolean isSuccess() {
        return "1".equals(code);
    }
}
