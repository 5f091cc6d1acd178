/*
 * Static helpers for text shown in the app: date formatting and parsing, HTML stripping, phone
 * masking, URL and MIME checks, duration formatting and a coloured name prefix. Each method stands
 * alone and keeps no state, and several map null input to an empty result through the inherited
 * getNotNullStr.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.webkit.MimeTypeMap;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用层字符串工具，在公共库 StringUtil 之上增加日期、HTML、号码等处理
 */
public class StringUtil extends com.valrivel.common.utils.StringUtil {

    /**
     * Unlike TextUtils.isEmpty, text of only whitespace such as "  " also counts as blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static String getDateStrFromDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A fresh formatter per call keeps this usable from any thread, since SimpleDateFormat
        // instances are not thread-safe; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * @return 无法按格式解析时返回 null
     */
    public static Date getDateFromStr(String str, String pattern) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            // parse reads from the start and ignores trailing text, so "12:30 extra" with pattern
            // "HH:mm" still parses; only text that does not match at the start returns null.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String hashMapToJson(Map map) {
        // The map's entries are wrapped by org.json and written as compact JSON with no
        // whitespace.
        return new JSONObject(map).toString();
    }

    /** 去掉 HTML 标签和常见实体 */
    public static String filterHtml(String html) {
        if (html == null) {
            return "";
        }
        // Tags are removed first, then entities; &amp; is decoded last so "&amp;lt;" becomes
        // "&lt;" and not "<".
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** 138****1234 */
    public static String phoneNumMidHide(String mobile) {
        // Numbers shorter than eleven characters are returned unmasked, passed through
        // getNotNullStr.
        if (mobile == null || mobile.length() < 11) {
            return getNotNullStr(mobile);
        }
        // Keeps the first three and last four characters, so "13900001111" gives "139****1111";
        // longer input still keeps only its own last four.
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    public static boolean isCommonUrl(String url) {
        return url != null && url.trim().matches("(?i)^https?://\\S+$");
    }

    /** 名字部分着色，后接普通文字 */
    public static CharSequence getMuiltColorText(Context context, String names, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String head = getNotNullStr(names);
        builder.append(head);
        // The span covers only the names part, 0 to its length, and EXCLUSIVE_EXCLUSIVE keeps the
        // text appended next from taking the colour; empty names give a zero-length span.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#3D8BD8")), 0, head.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getNotNullStr(text));
        return builder;
    }

    /** 由扩展名得到 MIME 类型，未知时为任意类型 */
    public static String getMimeType(String extension) {
        // Lower-cased with Locale.US because MimeTypeMap looks up lower-case extensions given
        // without the dot; a null extension skips the lookup.
        String mime = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return mime == null ? "*/*" : mime;
    }

    /** 秒数转为 mm:ss，超过一小时为 hh:mm:ss */
    public static String getHMSTime(int seconds) {
        // Worked example: 3725 gives h=1, m=(3725%3600)/60=2, s=5, so "01:02:05"; 125 gives h=0
        // and the short form "02:05".
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** 从智能学生卡二维码内容中取出手机号，没有则原样返回 */
    public static String getMobileFromScanZhiNengXueShengKa(String data) {
        // Takes the first run of eleven digits that starts with 1 anywhere in the text, e.g.
        // "id=13800001111;x" gives "13800001111"; it also matches inside a longer run of digits.
        Matcher matcher = Pattern.compile("1\\d{10}").matcher(getNotNullStr(data));
        return matcher.find() ? matcher.group() : getNotNullStr(data).trim();
    }
}
