/*
 * Formats and converts date text by handing the work to the common library's DateUtil.
 */
package com.obteria.macyandlarry.util;

import java.util.Date;

public class DateUtil {

    /**
     * The time as "yyyy-MM-dd HH:mm:ss", the format of create_at.
     */
    public static String getCurDate(long time) {
        return com.valrivel.common.utils.DateUtil.getDateStrFromDate(new Date(time), "yyyy-MM-dd HH:mm:ss");
    }

    public static String dateFormatConvert(String date, String fromPattern, String toPattern) {
        // Re-reads date text written in fromPattern and writes it in toPattern; the library
        // decides what happens with bad input.
        return com.valrivel.common.utils.DateUtil.convert(date, fromPattern, toPattern);
    }
}
