/*
 * Two string fields; callers compare success against "1" themselves.
 */
package com.obteria.macyandlarry.entity;

/**
 * Reply of the favourites calls: success "1" and a message.
 */
public class CommonResponseResult {
    private String success;
    private String msg;

    public String getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
