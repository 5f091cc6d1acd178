/*
 * Event relaying a WeChat callback result as an error code, an error text and an optional auth
 * code.
 */
package com.obteria.macyandlarry.business.event;

/**
 * WeChat auth or share result, posted by WXEntryActivity.
 */
public class WXAuthEvent {
    public int errCode;
    public String errMessage;
    /**
     * Auth code of a login response; null for a share.
     */
    public String code;
}
