/*
 * Immutable event holding the account name and key that a WeChat sign-in produced, for the app's
 * own login.
 */
package com.obteria.macyandlarry.business.event;

/**
 * WeChat sign-in finished on the web page: the account and key to sign in with.
 */
public class WxLoginEvent {
    public final String loginName;
    public final String loginKey;

    public WxLoginEvent(String loginName, String loginKey) {
        this.loginName = loginName;
        this.loginKey = loginKey;
    }
}
