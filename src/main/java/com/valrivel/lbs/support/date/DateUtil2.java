/*
 * Formats and parses local dates with fixed SimpleDateFormat patterns, and turns a "yyyy-MM-dd
 * HH:mm" string into a short Chinese relative label. Each pattern lives in a ThreadLocal because
 * SimpleDateFormat keeps mutable state while it works, so every thread lazily gets its own
 * instance on its first get() and threads never share a formatter. Every pattern uses the device's
 * default locale and time zone, so the day strings and the relative-day arithmetic below agree
 * with each other.
 */
package com.valrivel.lbs.support.date;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期表示
 */
public class DateUtil2 {

    /**
     * Pattern shared by formatDateTime and parseDateTime, so a string from one round-trips through
     * the other at minute precision.
     */
    private static final ThreadLocal<SimpleDateFormat> MINUTE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };
    private static final ThreadLocal<SimpleDateFormat> DAY_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("HH:mm");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };
    private static final ThreadLocal<SimpleDateFormat> FILE_TIMESTAMP_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyyMMdd_HHmmss");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };

    public static String formatDateTime(Date date) {
        return MINUTE_FORMAT.get().format(date);
    }

    public static Date parseDateTime(String dateTime) {
        try {
            // parse(String) reads from the start and ignores trailing text, so "08:30:15" after
            // the date parses as 08:30.
            return MINUTE_FORMAT.get().parse(dateTime);
        } catch (ParseException e) {
            // A non-matching string yields null instead of an exception; formatRelativeTime relies
            // on this to return "".
            return null;
        }
    }

    /**
     * 将格式化时间格式化出相对时间
     */
    public static String formatRelativeTime(String dateString) {
        // Empty, null and unparseable input all give the same empty label.
        if (TextUtils.isEmpty(dateString)) {
            return "";
        }
        Date resDate = parseDateTime(dateString);
        if (resDate == null) {
            return "";
        }
        String timeStr = "";
        Calendar todayCal = Calendar.getInstance();
        // 按日期字符串比较是否为同一天
        String todayString = DAY_FORMAT.get().format(todayCal.getTime());
        String comparName = DAY_FORMAT.get().format(resDate);
        // Sameness of the calendar day is decided on the yyyy-MM-dd strings, not on a millisecond
        // range.
        if (todayString.equals(comparName)) {
            // 当天的显示 XX分钟前 或 XX小时前
            int hour = (int) ((todayCal.getTimeInMillis() - resDate.getTime()) / 3600000);
            if (hour == 0) {
                long minuteo = (todayCal.getTimeInMillis() - resDate.getTime()) / (1000 * 60);
                // Under 5 minutes shows "刚刚"; a time later today within the next hour gives a
                // negative minute count, which also lands here.
                if (minuteo < 5) {
                    timeStr = "刚刚";
                } else {
                    timeStr = minuteo + "分钟前";
                }

            } else {
                timeStr = hour + "小时前";
            }

        } else {
            // Different date strings: the gap is counted in local calendar days.
            long nowtimeinmillis = todayCal.getTimeInMillis()
                    + todayCal.getTimeZone().getOffset(todayCal.getTimeInMillis());

            long restimeinmillis = resDate.getTime()
                    + todayCal.getTimeZone().getOffset(resDate.getTime());

            long cha = 1000 * 60 * 60 * 24;

            // Both values include the local zone offset, so dividing by the day length counts
            // local calendar days.
            int daycha = (int) (nowtimeinmillis / cha - restimeinmillis / cha);

            // Example: now at 00:30 and a result at 23:50 two local days earlier gives daycha 2
            // and "前天 23:50". A zero here means the strings differed but the day numbers matched;
            // minutes are then clamped to at least 1.
            if (daycha == 0) {
                int hour = (int) ((todayCal.getTimeInMillis() - resDate.getTime()) / 3600000);
                if (hour == 0) {
                    long minuteo;
                    minuteo = (todayCal.getTimeInMillis() - resDate.getTime()) / (1000 * 60);
                    if (minuteo < 1) {
                        minuteo = 1;
                    }
                    timeStr = minuteo + "分钟前";
                } else {
                    timeStr = hour + "小时前";
                }
            } else if (daycha == 1) {
                // 显示昨天 XX 然后切换24小时制
                timeStr = "昨天 ";
                timeStr += TIME_FORMAT.get().format(resDate);
            } else if (daycha == 2) {
                // 显示前天 XX 然后切换24小时制
                timeStr = "前天 ";
                timeStr += TIME_FORMAT.get().format(resDate);
            } else if (daycha > 2 && daycha <= 10) {
                // 显示XX天前 然后切换24小时制
                timeStr = daycha + "天前 ";
                // From 3 to 10 days the label is the day count plus the HH:mm time; beyond 10 only
                // the yyyy-MM-dd date is shown.
                timeStr += TIME_FORMAT.get().format(resDate);
            } else if (daycha > 10) {
                // 显示时间全称
                timeStr = DAY_FORMAT.get().format(resDate);// 2012-02-21
            }
        }
        // A result on a later local day makes daycha negative, matches no branch, and returns "".
        return timeStr;
    }

    /**
     * 格式化文件名需要的时间戳
     *
     * @return 返回yyyyMMdd_HHmmss格式的时间戳，如19900101_235959
     */
    public static String formatFileTimestamp(Date date) {
        // Fixed-width fields with an underscore between date and time, so stamps sort lexically in
        // time order.
        return FILE_TIMESTAMP_FORMAT.get().format(date);
    }

}
