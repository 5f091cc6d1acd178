/*
 * Maps the whole reply onto FamilyCodeAllResult without unwrapping data, so the top-level status
 * fields stay readable beside the family numbers, unlike replies read through GsonDataParser.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.entity.FamilyCodeAllResult;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

/**
 * The family numbers of a student card, with the reply's status.
 */
public class FamilyCodeParser implements Parser<FamilyCodeAllResult> {

    @Override
    public FamilyCodeAllResult parse(String response) throws DataParseError {
        return GsonUtil.fromJson(response, FamilyCodeAllResult.class);
    }
}
