/*
 * Maps the raw reply text straight onto UploadResultEntity with Gson. Text Gson cannot read prints
 * the exception and gives null.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.UploadResultEntity;
import com.valrivel.common.utils.GsonUtil;

/**
 * Reply of the spoken-English upload. Null when the text cannot be read.
 */
public class UploadResultParser {

    public UploadResultEntity parse(String response) {
        try {
            return GsonUtil.fromJson(response, UploadResultEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
