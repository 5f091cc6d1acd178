/*
 * Parses a JSON array into List<LeaveStatus>; without the anonymous TypeToken subclass the element
 * type would be erased and Gson could not build LeaveStatus objects.
 */
package com.obteria.macyandlarry.api.parser;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.LeaveStatus;
import com.obteria.macyandlarry.parser.GsonDataParser;
import java.util.List;

/**
 * Reply states of leave notes.
 */
public class LeaveStatusListParser extends GsonDataParser<List<LeaveStatus>> {

    public LeaveStatusListParser() {
        super(new TypeToken<List<LeaveStatus>>() {
        }.getType());
    }
}
