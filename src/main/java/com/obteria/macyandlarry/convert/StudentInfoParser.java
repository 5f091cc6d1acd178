/*
 * Unwraps "data" when it is present and maps what remains onto StudentInfo with Gson.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.StudentInfo;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONObject;

/**
 * The child of a parent (same layout as parser.StudentInfoParser). Null when it cannot be read.
 */
public class StudentInfoParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        try {
            // Both a wrapped {"data":{…}} reply and a bare object work. If "data" holds something
            // other than an object, getJSONObject throws and the method returns null.
            JSONObject json = jsonObject.has("data") ? jsonObject.getJSONObject("data") : jsonObject;
            return GsonUtil.fromJson(json.toString(), StudentInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
