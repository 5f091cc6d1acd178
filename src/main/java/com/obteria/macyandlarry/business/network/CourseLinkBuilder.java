/*
 * Builds a page address from the cached domain's SSO URL and the page code.
 */
package com.obteria.macyandlarry.business.network;

import android.content.Context;

import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.webview.UrlUtil;
import com.valrivel.register.cache.DomainCache;

/**
 * Address of an app or course page (AppCodeConfig code) on the area's SSO host, with the SSO
 * ticket and device parameters the page expects.
 */
public class CourseLinkBuilder {

    public String build(Context context, int code) {
        Domain domain = DomainCache.getInstance().getDomain(context);
        // With no cached domain the result is an empty string, not null, so callers must test for
        // emptiness.
        if (domain == null) {
            return "";
        }
        // For code 12 the base is the SSO URL followed by /sso/app/open.do?code=12, and
        // UrlUtil.appendAuthParams then adds its parameters.
        return UrlUtil.appendAuthParams(domain.getSso_url() + "/sso/app/open.do?code=" + code);
    }
}
