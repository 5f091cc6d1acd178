/*
 * Reads one UserBuyInfo through GsonDataParser, taking it from the data member when the reply
 * wraps it.
 */
package com.obteria.macyandlarry.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.UserBuyInfo;

/**
 * Purchase and trial state of the user's service.
 */
public class UserBuyInfoParser extends GsonDataParser<UserBuyInfo> {

    public UserBuyInfoParser() {
        super(new TypeToken<UserBuyInfo>() {
        }.getType());
    }
}
