/*
 * Turns the whole reply back into text and lets Gson fill a Version. It does not unwrap "data", so
 * the fields must sit at the top level of the reply.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Version;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONObject;

/**
 * The newest app version ({"version", "url", "description"}). Null when it cannot be read.
 */
public class VersionParser extends BaseParser {

    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        try {
            return GsonUtil.fromJson(jsonObject.toString(), Version.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
