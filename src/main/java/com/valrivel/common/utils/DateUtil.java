/*
 * Formats and reformats dates with SimpleDateFormat under the China locale, building a new
 * formatter on every call.
 */
package com.valrivel.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String getDateStrFromDate(Date date, String pattern) {
        // A fresh formatter per call means callers on different threads share no formatter state.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** "yyyy-MM-dd HH:mm" */
    public static String getCurDateOther(long time) {
        return getDateStrFromDate(new Date(time), "yyyy-MM-dd HH:mm");
    }

    /**
     * 相隔 days 天那一日的开始，"yyyy-MM-dd 00:00:00"（days 为负时向前）
     */
    public static String dateSub(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // add carries over into months and years: 31 January plus 1 day gives 1 February.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // The time part is literal text in the pattern, so the result always reads 00:00:00
        // whatever the input time.
        return getDateStrFromDate(calendar.getTime(), "yyyy-MM-dd 00:00:00");
    }

    /**
     * 日期文本换格式；无法解析时原样返回（null 为空串）
     */
    public static String convert(String date, String fromPattern, String toPattern) {
        if (date == null) {
            return "";
        }
        try {
            // An invalid pattern throws IllegalArgumentException, which this catch does not
            // handle; only ParseException falls back to the input.
            return getDateStrFromDate(new SimpleDateFormat(fromPattern, Locale.CHINA).parse(date), toPattern);
        } catch (ParseException e) {
            return date;
        }
    }
}
