package com.obteria.macyandlarry.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the comma-joined id strings stored on messages.
 */
public class BeanUtils {

    /**
     * "a,b,,c" gives [a, b, c]; null or empty gives an empty list that the caller may change.
     */
    public static List<String> idsToList(String ids) {
        List<String> list = new ArrayList<String>();
        if (TextUtils.isEmpty(ids)) {
            return list;
        }
        for (String id : ids.split(",")) {
            if (!TextUtils.isEmpty(id.trim())) {
                list.add(id.trim());
            }
        }
        return list;
    }

    public static boolean noEmptyList(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
