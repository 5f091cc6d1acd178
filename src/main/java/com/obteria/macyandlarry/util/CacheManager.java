/*
 * Reads and writes cached login and student data in preferences, mostly under keys made of the
 * current user's id followed by a suffix such as "web_authenticate", "student_info",
 * "student_card_info", "upload" or "tpl_version", with objects stored as Gson JSON. Getters treat
 * an empty string as nothing stored, and the clear methods write an empty string rather than
 * removing the key. Most methods catch every exception, so a failure such as a missing current
 * user gives null, "" or 0 instead of throwing. The app-hint texts use global keys, are refreshed
 * from the server by updateAppHints, and fall back to bundled strings.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.request.AppHintsRequester;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.database.StudentInfoManager;
import com.obteria.macyandlarry.entity.AppHintsEntity;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOUploadInfo;
import com.obteria.macyandlarry.entity.StudentCardInfo;
import com.obteria.macyandlarry.entity.StudentInfo;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.utils.GsonUtil;

/**
 * Description: 本地缓存信息
 */
public class CacheManager {
    /**
     * Taken once when the class loads, so the application context must exist before any method
     * here is first used.
     */
    private static Context mcontext = UxinApplication.getContext();

    /**
     * 获取认证信息
     *
     * @return
     */
    public static SSOAuthInfo getAuthorInfo() {
        SSOAuthInfo info = null;
        try {
            String data = PreferencesUtils.getString(mcontext,
                    (ProcessUtil.getUser(mcontext).getUserId()) + "web_authenticate");
            if (!TextUtils.isEmpty(data)) {
                info = GsonUtil.fromJson(data, SSOAuthInfo.class);
                // An expired entry is reported as absent but stays in preferences until it is
                // overwritten or cleared.
                if (info != null && info.isExpired()) {
                    info = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 获取年级码
     *
     * @return
     */
    public static String getGradeCode() {
        try {
            StudentInfo info = getStuInfo();
            if (info != null) {
                return info.gradeCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取学生账号
     * @return
     */
    public static String getStuAccout(){
        // Reads the student account from the database; any exception, such as one from a null
        // result, is printed and "" is returned.
        try {
            return StudentInfoManager.getInstance().getStudentInfo(UxinApplication.getContext()).studentAccount;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取学生的个人信息
     *
     * @return
     */
    public static StudentInfo getStuInfo() {
        StudentInfo info = null;
        try {
            String data = PreferencesUtils.getString(mcontext,
                    (ProcessUtil.getUser(mcontext).getUserId()) + "student_info");
            if (!TextUtils.isEmpty(data)) {
                info = GsonUtil.fromJson(data, StudentInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 返回学生账号
     *
     * @return
     */
    public static String getStuNum() {
        try {
            return StudentInfoManager.getInstance().getStudentInfo(UxinApplication.getContext()).studentAccount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 返回学生账号,如果不是学生，先从本地缓存获取，获取不到从数据库获取
     *
     * @return
     */
    public static String getStudentAccount() {
        // Lookup order: no user gives "", a student returns the register name, otherwise the
        // per-user "student_account" preference is used, and only if that is empty the database
        // value from getStuAccout.
        String machine_code = "";
        User user = ProcessUtil.getUser(mcontext);
        if (user == null) {
            return machine_code;
        }
        if (user.isStudent()) {
            //学生的账号即register_name
            return user.getRegisterName();
        }
        machine_code = PreferencesUtils.getString(mcontext,
                ProcessUtil.getUser(mcontext).getUserId() + "student_account", "");
        if (machine_code.isEmpty()) {
            machine_code = getStuAccout();
        }
        return machine_code;
    }

    public static StudentCardInfo getStudentCardInfo() {
        StudentCardInfo info = null;
        try {
            String data = PreferencesUtils.getString(mcontext,
                    (ProcessUtil.getUser(mcontext).getUserId()) + "student_card_info");
            if (!TextUtils.isEmpty(data)) {
                info = GsonUtil.fromJson(data, StudentCardInfo.class);
            } else {
                // With no stored card info, one is built from the student info's card type, card
                // number and contact number, saved so later calls read it directly, and returned;
                // without student info the result is null.
                if (getStuInfo() != null) {
                    StudentInfo studentInfo = getStuInfo();
                    StudentCardInfo studentCardInfo = new StudentCardInfo();
                    studentCardInfo.setCard_type(studentInfo.cardType);
                    studentCardInfo.setCard_no(studentInfo.patCard);
                    studentCardInfo.setMobile(studentInfo.concatNumber);
                    setStudentCardInfo(studentCardInfo);
                    return studentCardInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 获取卡类型
     * @return
     */
    public static int getStudentCartType() {
        try {
            StudentInfo studentInfo = getStuInfo();
            if(studentInfo!=null&&!TextUtils.isEmpty(studentInfo.cardType)){
                // The card type is stored as text, so "2" gives 2, while a non-numeric value
                // throws, is caught, and gives 0.
                return  Integer.valueOf(studentInfo.cardType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getStudentRealName() {
        try {
            StudentInfo info = getStuInfo();
            if (info != null && !TextUtils.isEmpty(info.realName)) {
                return info.realName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback display name when there is no student info or the real name is empty.
        return "未知";
    }

    /**
     * 获取模板版本
     *
     * @return
     */
    public static int getTplVersion() {
        try {
            int value = PreferencesUtils.getInt(mcontext, (ProcessUtil.getUser(mcontext).getUserId())
                    + "tpl_version");
            return value;
        } catch (Exception e) {
            // Any failure, for example no current user, is logged and 0 is returned.
            LogUtil.e(e.getMessage());
        }
        return 0;
    }

    /**
     * 获取sso相关上传的认证信息
     *
     * @return
     */
    public static SSOUploadInfo getUploadInfo() {
        SSOUploadInfo info = null;
        try {
            String data = PreferencesUtils.getString(mcontext,
                    (ProcessUtil.getUser(mcontext).getUserId()) + "upload");
            if (!TextUtils.isEmpty(data)) {
                info = GsonUtil.fromJson(data, SSOUploadInfo.class);
                if (info != null && info.isExpired()) {
                    info = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 保存认证信息。
     *
     * @param info
     */
    public static void setAuthorInfo(SSOAuthInfo info) {
        if (info != null) {
            try {
                // createdTime is stamped at save time; the token is also kept under the global
                // "sso_token" key, which clearAuthorInfo does not touch.
                info.createdTime = System.currentTimeMillis();
                PreferencesUtils.putString(mcontext, "sso_token", info.getToken());
                PreferencesUtils.putString(mcontext,
                        (ProcessUtil.getUser(mcontext).getUserId()) + "web_authenticate",
                        GsonUtil.toJson(info));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存学生的个人信息
     */
    public static void setStuInfo(StudentInfo info) {
        try {
            // Stored under the key getStuInfo reads, which getGradeCode, getStudentCartType,
            // getStudentRealName and the card-info fallback depend on.
            PreferencesUtils.putString(mcontext, (ProcessUtil.getUser(mcontext).getUserId()) + "student_info",
                    GsonUtil.toJson(info));
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Null is ignored; unlike most setters this has no try/catch, so an exception from looking up
     * the user reaches the caller, which inside getStudentCardInfo is its catch block.
     */
    public static void setStudentCardInfo(StudentCardInfo info) {
        if (info != null) {
            PreferencesUtils.putString(mcontext,
                    (ProcessUtil.getUser(mcontext).getUserId()) + "student_card_info",
                    GsonUtil.toJson(info));
        }
    }

    /**
     * 保存模板版本
     *
     * @param tplVersion
     */
    public static void setTplVersion(int tplVersion) {
        try {
            PreferencesUtils.putInt(mcontext, ProcessUtil.getUser(mcontext).getUserId()
                    + "tpl_version", tplVersion);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * 保存上传认证信息
     *
     * @param info
     */
    public static void setUploadInfo(SSOUploadInfo info) {
        if (info != null) {
            try {
                // Same timestamping as setAuthorInfo before the JSON is written.
                info.createdTime = System.currentTimeMillis();
                PreferencesUtils.putString(mcontext,
                        (ProcessUtil.getUser(mcontext).getUserId()) + "upload",
                        GsonUtil.toJson(info));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the whole app root directory; returns false when it does not exist, otherwise the
     * result of the delete.
     */
    public static boolean clearCacheResources() {
        boolean flag = false;
        if (FileUtil.checkFilePathExists(AppConstants.APP_ROOT_DIR)) {
            flag = FileUtil.deleteDirectory(AppConstants.APP_ROOT_DIR);
        }
        return flag;
    }

    public static void clearAuthorInfo() {
        try {
            PreferencesUtils.putString(mcontext,
                    (ProcessUtil.getUser(mcontext).getUserId()) + "web_authenticate", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearStuInfo() {
        try {
            PreferencesUtils.putString(mcontext, (ProcessUtil.getUser(mcontext).getUserId()) + "student_info", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearStudentCardInfo() {
        PreferencesUtils.putString(mcontext,
                (ProcessUtil.getUser(mcontext).getUserId()) + "student_card_info", "");
    }

    public static String getAppHintClassChange() {
        String result = PreferencesUtils.getString(mcontext, "app_hints_class_change", "");
        // Server text wins when present; an empty or missing entry falls back to the bundled
        // string resource.
        if (TextUtils.isEmpty(result)) {
            result = mcontext.getString(R.string.app_hints_class_change);
        }
        return result;
    }

    public static String getAppHintStuPhoneChange() {
        String result = PreferencesUtils.getString(mcontext, "app_hints_stu_phone_change", "");
        if (TextUtils.isEmpty(result)) {
            result = mcontext.getString(R.string.app_hints_stu_phone_change);
        }
        return result;
    }

    /**
     * Fires an asynchronous request with no error listener; on a response only non-empty fields
     * overwrite the stored hints, so a blank field keeps the previous text.
     */
    public static void updateAppHints() {
        Response.Listener<AppHintsEntity> listener = new Response.Listener<AppHintsEntity>() {
            @Override
            public void onResponse(AppHintsEntity response) {
                if (response != null) {
                    if (!TextUtils.isEmpty(response.zxzbtip)) {
                        PreferencesUtils.putString(mcontext, "app_hints_class_change", response.zxzbtip);
                    }
                    if (!TextUtils.isEmpty(response.change_card_mobile_tip)) {
                        PreferencesUtils.putString(mcontext, "app_hints_stu_phone_change", response.change_card_mobile_tip);
                    }
                }
            }
        };
        AppHintsRequester.requestAppHints(mcontext, listener, null);
    }

}
