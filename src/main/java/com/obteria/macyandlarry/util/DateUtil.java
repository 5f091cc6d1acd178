package com.obteria.macyandlarry.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The time as "yyyy-MM-dd HH:mm:ss", the format of create_at.
     */
    public static String getCurDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    /**
     * Re-formats a date string, e.g. ("201801021530", "yyyyMMddHHmm", "yyyy-MM-dd HH:mm") gives
     * "2018-01-02 15:30". An unparsable date is returned unchanged.
     */
    public static String dateFormatConvert(String date, String fromPattern, String toPattern) {
        if (date == null) {
            return "";
        }
        try {
            Date d = new SimpleDateFormat(fromPattern, Locale.CHINA).parse(date);
            return new SimpleDateFormat(toPattern, Locale.CHINA).format(d);
        } catch (ParseException e) {
            return date;
        }
    }
}
