/*
 * Event pairing a success flag with the fetched SSO auth info; both are set by the constructor,
 * but they stay public and mutable afterwards.
 */
package com.obteria.macyandlarry.business.event;

import com.obteria.macyandlarry.entity.SSOAuthInfo;

/**
 * Posted when the SSO auth info (school, classes) has been fetched, or failed to.
 */
public class SsoInfoEvent {
    public boolean success;
    public SSOAuthInfo authInfo;

    public SsoInfoEvent(boolean success, SSOAuthInfo authInfo) {
        this.success = success;
        this.authInfo = authInfo;
    }
}
