/*
 * Maps the JSON text that a web page passes onto WebTitleParamsEntity with Gson. Any parse failure
 * is printed and gives null, which the caller must handle.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.WebTitleParamsEntity;
import com.valrivel.common.utils.GsonUtil;

/**
 * The title-bar parameters a web page passes as JSON. Null when the text cannot be read.
 */
public class WebTitleParamsParser {

    public WebTitleParamsEntity parse(String params) {
        try {
            return GsonUtil.fromJson(params, WebTitleParamsEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
