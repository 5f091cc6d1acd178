/*
 * Static helpers for the app center: a JSON snapshot of the signed-in user, the unread message
 * count as text, and launching an installed app by package name. When the app is not installed,
 * the launcher falls back to a download link and a toast. Each helper catches its own exceptions
 * and returns a usable default instead of throwing.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.json.JSONObject;

/**
 * 应用中心：用户信息、未读数及打开第三方应用
 */
public class AppManager {

    /** 当前用户信息（JSON），供应用列表接口和网页使用 */
    public static String getUserInfoJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            // With no signed-in user, or when reading the user fails, the result is the empty
            // object {} rather than null.
            User user = ProcessUtil.getUser(context);
            if (user != null) {
                json.put("userId", user.getUserId());
                json.put("userName", user.getRegisterName());
                json.put("realName", user.getRealName());
                json.put("userType", user.getType());
                json.put("schoolId", user.getSchool_id());
                json.put("mobile", user.getMobile());
                json.put("headerImageUrl", user.getHeader_image_url());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** 未读消息数 */
    public static String getUnReadNum() {
        try {
            // Any database failure becomes the string 0, so callers cannot tell an error from
            // having no unread messages.
            return String.valueOf(new MessageDao().countUnreadMessages());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * 打开已安装的应用；未安装时按 tipJson（{"message":..,"url":..}）提示或打开下载地址
     */
    public static void handleAppItemClick(Context context, String packageName, String tipJson) {
        // An empty package name skips the lookup. getLaunchIntentForPackage returns null when the
        // package is not installed or has no launcher activity, and both cases take the fallback
        // below.
        Intent intent = TextUtils.isEmpty(packageName) ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is required because context may be a non-activity context, such as the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        String message = "未安装该应用";
        try {
            if (!TextUtils.isEmpty(tipJson)) {
                JSONObject tip = new JSONObject(tipJson);
                // optString keeps the default text when message is missing. A missing url yields
                // an empty string, so no browser is opened.
                message = tip.optString("message", message);
                String url = tip.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(download);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The toast shows in every fallback case, even after the download page opened or the tip
        // JSON failed to parse. It uses the application context, so it does not depend on the
        // caller's lifetime.
        Toast.makeText(UxinApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
