/*
 * Parses timestamps in yyyy-MM-dd HH:mm:ss form and turns them into relative Chinese labels
 * measured against the current time. toDate does the parsing. getFriendlyTime first checks for the
 * same calendar day and otherwise counts local days to pick a label. Each thread keeps its own
 * formatters.
 */
package com.obteria.macyandlarry.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimestampUtils {
    /**
     * SimpleDateFormat holds mutable state, so each thread gets its own instance instead of
     * sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    private static final ThreadLocal<SimpleDateFormat> dateFormater2 = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
    private static final ThreadLocal<SimpleDateFormat> dateFormater3 = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm");
        }
    };

    public static String getFriendlyTime(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        Date t = toDate(str);
        if (t == null) {
            return "";
        }

        String ftime = "";
        Calendar cal = Calendar.getInstance();

        // On the same local calendar day the label is in whole hours, or in minutes under one
        // hour. With the time now 14:30: 14:27 gives 刚刚, 14:10 gives 20分钟前, and 11:00 gives 3小时前
        // because 3.5 hours truncates to 3.
        if (dateFormater2.get().format(cal.getTime()).equals(dateFormater2.get().format(t))) {// 判断是否是同一天
            int hourTimeSpace = (int) ((cal.getTimeInMillis() - t.getTime()) / (60 * 60 * 1000));
            if (hourTimeSpace == 0) {
                long minuteTimeSpace = (cal.getTimeInMillis() - t.getTime()) / (60 * 1000);
                // A time less than an hour in the future truncates to 0 hours and gives a negative
                // minute span, so it also shows 刚刚.
                if (minuteTimeSpace < 5) {
                    // 五分钟以内显示“刚刚”
                    ftime = "刚刚";
                } else {
                    ftime = minuteTimeSpace + "分钟前";
                }
            } else {
                ftime = hourTimeSpace + "小时前";
            }
            return ftime;
        }

        // Both values include the local zone offset, so the division counts local calendar days.
        long lt = (t.getTime() + cal.getTimeZone().getOffset(t.getTime())) / 86400000;
        long ct = (cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / 86400000;
        // A time yesterday at 08:05 gives days 1 and 昨天 08:05. Three days back at 09:00 gives 3天前
        // 09:00. More than ten days back shows only yyyy-MM-dd.
        int days = (int) (ct - lt);
        if (days == 0) {
            int hourTimeSpace = (int) ((cal.getTimeInMillis() - t.getTime()) / (60 * 60 * 1000));
            if (hourTimeSpace == 0) {
                // Minutes are floored at 1 here, so this branch never shows 刚刚 or 0分钟前.
                long minuteTimeSpace = Math.max((cal.getTimeInMillis() - t.getTime()) / (60 * 1000), 1);
                ftime = minuteTimeSpace + "分钟前";
            } else {
                ftime = hourTimeSpace + "小时前";
            }
        } else if (days == 1) {
            ftime = "昨天 " + dateFormater3.get().format(t);
        } else if (days == 2) {
            ftime = "前天 " + dateFormater3.get().format(t);
        } else if (days > 2 && days <= 10) {
            ftime = days + "天前 " + dateFormater3.get().format(t);
        } else if (days > 10) {
            ftime = dateFormater2.get().format(t);
        }
        // A time on a later local day gives negative days, matches no branch and returns the empty
        // string.
        return ftime;
    }

    /**
     * Parses in the default time zone; any text the pattern rejects yields null, which
     * getFriendlyTime turns into an empty string.
     */
    public static Date toDate(String str) {
        try {
            return dateFormater.get().parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
}
