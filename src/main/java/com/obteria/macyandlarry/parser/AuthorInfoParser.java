/*
 * Reads an SSOAuthInfo through GsonDataParser, so a reply holding the ticket under data is
 * unwrapped first.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.SSOAuthInfo;

/**
 * The SSO ticket of the user (the login's yjt_response, or the auth-info reply).
 */
public class AuthorInfoParser extends GsonDataParser<SSOAuthInfo> {

    public AuthorInfoParser() {
        super(new TypeToken<SSOAuthInfo>() {
        }.getType());
    }
}
