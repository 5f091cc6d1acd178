/*
 * Event reporting a page-open result; neither constructor sets success, so it stays false unless
 * the sender sets it.
 */
package com.obteria.macyandlarry.business.event;

import android.os.Bundle;

/**
 * 打开网页事件：success 时 data 为打开网页的参数，否则 message 为失败原因
 */
public class OpenPageEvent {
    public boolean success;
    public String message;
    public Bundle data;

    public OpenPageEvent() {
    }

    public OpenPageEvent(Bundle data) {
        this.data = data;
    }
}
