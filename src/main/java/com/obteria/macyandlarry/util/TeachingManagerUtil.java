/*
 * Builds encrypted request parameters and URLs for teaching-system endpoints, and sends one
 * homework-status update. requestUrl picks a base URL from the current user's Domain. For
 * attendance, timetable, transcript and tab requests it also appends parameters from
 * createDataByType, which writes a plaintext payload for each request type, encrypts it with one
 * of two keys through encodeWith3des and URL-encodes the result. Request types are the int
 * constants in RequsetApiType. updataWeikeHW sends ids through SynRequest after copying the
 * session ut into the cookie store for that URL.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.parser.StringParser;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.ClassItem;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.BaseApp;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.CookieUtils;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.utils.GsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教务相关的工具类
 */
public class TeachingManagerUtil {
    /* 为传递给教务系统的参数加密的key */
    private static final String KEY_1 = "<3DES_KEY_1>";
    /**
     * CURRICULUM and TANSCRIPT payloads use KEY_2; every other payload uses KEY_1.
     */
    private static final String KEY_2 = "<3DES_KEY_2>";

    /**
     * 构造向教务系统请求数据所需要的data数据
     *
     * @param context  上下文
     * @param type     请求接口类型 {@link com.obteria.macyandlarry.util.TeachingManagerUtil.RequsetApiType}
     * @param typePara 不用上传参数的type传null，上传参数根据需求而不同，{@link com.obteria.macyandlarry.entity.ClassItem}
     */
    public static String createDataByType(Context context, int type,
                                          Object typePara) {
        String str = "";
        String key = KEY_1;
        String data = "";
        // Each branch only sets data and, where needed, key. Encryption happens once after the
        // switch, except on the early returns.
        switch (type) {
            // 考勤
            case RequsetApiType.ATTENDANCE:
                // A null typePara leaves data empty, so the encrypted form of an empty string is
                // returned. Otherwise typePara must be a List<ClassItem>, and the cast is
                // unchecked.
                if (typePara != null) {
                    List<ClassItem> classList = (List<ClassItem>) typePara;
                    JSONObject jsonNode = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    try {
                        // One class gives
                        // {"ClassList":[{"SchoolId":..,"GradeId":..,"ClassId":..}]}, and an empty
                        // list gives {"ClassList":[]}.
                        for (ClassItem item : classList) {
                            JSONObject obj = new JSONObject();
                            obj.put("SchoolId", item.getSchoolId());
                            obj.put("GradeId", item.getGradeId());
                            obj.put("ClassId", item.getClassId());
                            jsonArray.put(obj);
                        }
                        jsonNode.put("ClassList", jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    data = jsonNode.toString();
                }
                break;
            // 课表、成绩单
            case RequsetApiType.CURRICULUM:
            case RequsetApiType.TANSCRIPT:
                key = KEY_2;
                User user = ProcessUtil.getUser(context);
                // Returns null instead of an encrypted string, and requestUrl then appends it as
                // the text null.
                if (user == null || user.getRegisterName() == null) {
                    return null;
                }
                String roleId = user.getRegisterName();
                String mobile = user.getMobile();
                // A student is sent under the register name of the first related parent account.
                // getParentUserName gives null when none is found, and the concatenation then
                // writes null.
                if (ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleStudent())) {
                    // 如果是学生，用户名传输家长用户名
                    roleId = getParentUserName(user);
                }
                // For a teacher the plaintext is
                // userName=<name>&userType=1&timestamp=<ms>&mobile=<mobile>; the values are not
                // URL-encoded before encryption.
                data = "userName=" + roleId;
                if (ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleTeacher())) {
                    // 是否是老师 教师为1
                    data = data + "&userType=1";
                } else {
                    //学生或家长其他类型为2
                    data = data + "&userType=2";
                }
                // The current time makes the ciphertext differ on each call, even for the same
                // user.
                long timestamp = System.currentTimeMillis();
                data = data + "&timestamp=" + Long.toString(timestamp);
                data = data + "&mobile=" + mobile;
                break;
            // 教务角色身份
            case RequsetApiType.ROLETYPE:
                // 获取当前类型
                if (ProcessUtil.getUser(context).getType()
                        .equals(Init.getInstance().getRoleTeacher())) {
                    // Only the teacher role maps to tea; every other role, students included, is
                    // sent as par.
                    data = "tea";
                } else {
                    // 暂默认为学生角色，学生其他类型为par
                    data = "par";
                }
                break;
            // 户籍对应教务tab界面
            case RequsetApiType.ACCESSTAB:
                String mobile2 = ProcessUtil.getUser(context).getMobile();
                JSONObject jsonWangShang = new JSONObject();
                try {
                    jsonWangShang.put("mobileNumber", mobile2);
                    // stuCode is added only when a cached student number exists, while
                    // mobileNumber is always present.
                    String stuNumber = CacheManager.getStuNum();
                    if (!TextUtils.isEmpty(stuNumber)) {
                        jsonWangShang.put("stuCode", stuNumber);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data = jsonWangShang.toString();
                break;
            // Types with no payload return an empty string, unencrypted.
            default:
                return "";
        }
        str = encodeWith3des(data, key);

        return str;
    }


    /**
     * 使用3des算法加密
     *
     * @param str 需要加密的字符串
     * @return 返回的是经过3des + urf8的加密
     */
    public static String encodeWith3des(String str, String key) {
        // Des3Util does the encryption with the given key; the plaintext, the ciphertext and the
        // encoded result are all logged.
        Des3Util des3 = new Des3Util(1, str);
        des3.setKeyStr(key);
        String result = des3.Vcom3DESChiper();
        LogUtil.i(" old data: " + str);
        LogUtil.i("3des data: " + result);
        try {
            // URL-encodes the ciphertext so it can sit in a query parameter. UTF-8 is always
            // supported, so in practice the catch never leaves the raw ciphertext in place.
            result = URLEncoder.encode(result, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogUtil.i("urf8 encode: " + result);
        return result;
    }

    /**
     * 获取家长的用户名
     */
    private static String getParentUserName(User user) {
        // Returns null when the relation lookup is empty, cannot be parsed or lists no accounts;
        // otherwise it returns the first account's register name.
        String parentUserName = null;
        String strResult = AttachmentOpener.getRelationAccountInfo(BaseApp.getContext(),
                user.getMobile(), user.getRegisterName());
        if (TextUtils.isEmpty(strResult)) return parentUserName;
        // The anonymous TypeToken subclass carries the generic List<Friend> type to Gson, which a
        // plain class literal cannot do.
        TypeToken<List<Friend>> type = new TypeToken<List<Friend>>() {
        };
        List<Friend> parents = null;
        try {
            parents = GsonUtil.fromJson(strResult, type);
        } catch (DataParseError dataParseError) {
            dataParseError.printStackTrace();
        }
        if (parents == null || parents.isEmpty()) return parentUserName;
        parentUserName = parents.get(0).getRegisterName();
        return parentUserName;
    }

    /**
     * 教务系统接口类型
     * <p>
     * 考勤 ATTENDANCE 课表 CURRICULUM 成绩单 TANSCRIPT 户籍对应教务tab界面 ACCESSTAB
     * 网上作业列表 WANGSHANGZUOYE 网上作业列表 WANGSHANGZUOYEGETMESSAGE
     * 网上作业的状态信息 WANGSHANGZUOYEGETSTATE 教务角色身份 ROLETYPE 预览作业请求
     * PREVIEWHW_GET_MESSAGE
     * </p>
     */
    public static final class RequsetApiType {
        /**
         * Only ATTENDANCE, CURRICULUM, TANSCRIPT, ACCESSTAB and ROLETYPE have payloads in
         * createDataByType; the other types only select a fixed path in requestUrl.
         */
        public static final int ATTENDANCE = 1;
        public static final int CURRICULUM = 2;
        public static final int TANSCRIPT = 3;
        public static final int ACCESSTAB = 4;
        public static final int WANGSHANGZUOYE = 5;
        public static final int WANGSHANGZUOYEGETMESSAGE = 6;
        public static final int WANGSHANGZUOYEGETSTATE = 7;
        /**
         * Used only inside requestUrl, to build the role parameter.
         */
        public static final int ROLETYPE = 4096;
        public static final int PREVIEWHW_GET_MESSAGE = 8;
        public static final int WEIKE_UPDATA_MESSAGE = 9;
    }

    /**
     * 教务系统后缀 考勤 SUFFIX_ATTENDANCE 课表 SUFFIX_CURRICULUM 成绩单 SUFFIX_TANSCRIPT
     */
    public static final class RequestUriSuffix {
        /**
         * Also the path for ACCESSTAB requests in requestUrl.
         */
        public static final String SUFFIX_ATTENDANCE = "/PhonePlat/index";
        public static final String SUFFIX_CURRICULUM = "/pkgl/mobilepk!initPage.action";
        public static final String SUFFIX_TANSCRIPT = "/cjgl/mobilecj!initPage.action";
    }

    /**
     * 教务系统地址 考勤 DOMAIN_ATTENDANCE 户籍对应教务tab界面 DOMAIN_ACCESSTAB
     * 课表 DOMAIN_CURRICULUM 成绩单 DOMAIN_TANSCRIPT
     */
    public static final class RequestUriDomain {
        public static final String DOMAIN_ATTENDANCE = "192.168.165.27/PhonePlat/index";
        public static final String DOMAIN_ACCESSTAB = "192.168.165.27/PhonePlat/index";
        public static final String DOMAIN_CURRICULUM = "pkgl.edu-platform.example";
        public static final String DOMAIN_TANSCRIPT = "cjgl.edu-platform.example";
    }

    /**
     * 请求url地址 考勤 ATTENDANCE 课表 CURRICULUM 成绩单 TANSCRIPT 户籍对应教务tab界面 ACCESSTAB
     * 网上作业列表 WANGSHANGZUOYE 网上作业列表 WANGSHANGZUOYEGETMESSAGE
     * 网上作业的状态信息 WANGSHANGZUOYEGETSTATE 教务角色表示 ROLETYPE 预览作业请求
     * PREVIEWHW_GET_MESSAGE
     *
     * @return url地址字符串
     */
    public static String requestUrl(Context context, int type, Object typePara) {
        // Each case appends a path to one of the Domain base URLs and returns at once; only the
        // first four cases add encrypted query parameters.
        Domain domain = ProcessUtil.getUser(context).getDomain();
        StringBuilder builder = new StringBuilder();
        switch (type) {
            // 考勤
            case RequsetApiType.ATTENDANCE:
                // For a teacher this gives pat_url + /PhonePlat/index?role=<encrypted
                // tea>&data=<encrypted class list>; encodeWith3des has already URL-encoded both
                // values.
                builder.append(domain.getPat_url()).append(RequestUriSuffix.SUFFIX_ATTENDANCE)
                .append("?role=").append(createDataByType(context, RequsetApiType.ROLETYPE, null))
                .append("&data=").append(createDataByType(context, RequsetApiType.ATTENDANCE, typePara));
                return builder.toString();
            // 课表
            case RequsetApiType.CURRICULUM:
                // CURRICULUM and TANSCRIPT differ only in suffix; typePara is ignored and null is
                // passed instead.
                builder.append(domain.getGl_url()).append(RequestUriSuffix.SUFFIX_CURRICULUM)
                .append("?data=").append(createDataByType(context, type, null));
                return builder.toString();
            // 成绩单
            case RequsetApiType.TANSCRIPT:
                builder.append(domain.getGl_url()).append(RequestUriSuffix.SUFFIX_TANSCRIPT)
                .append("?data=").append(createDataByType(context, type, null));
                return builder.toString();
            // 对应户籍教务tab界面
            case RequsetApiType.ACCESSTAB:
                // Same path and role parameter as ATTENDANCE, but data carries the mobile and
                // student-number JSON.
                builder.append(domain.getPat_url()).append(RequestUriSuffix.SUFFIX_ATTENDANCE)
                .append("?role=").append(createDataByType(context, RequsetApiType.ROLETYPE, null))
                .append("&data=").append(createDataByType(context, RequsetApiType.ACCESSTAB, typePara));
                return builder.toString();
            // 网上作业列表
            case RequsetApiType.WANGSHANGZUOYE:
                // The homework, preview and micro-lesson types carry no query parameters here.
                return builder.append(domain.getTqms_url())
                        .append("/tqms/mobile/homework/homeworklist/homeworkIndex.action").toString();
            // 网上作业列表
            case RequsetApiType.WANGSHANGZUOYEGETMESSAGE:
                return builder.append(domain.getTqms_url())
                        .append("/online/mobile/interface/studentHomeWorkInfo.action").toString();
            // 网上作业的状态信息
            case RequsetApiType.WANGSHANGZUOYEGETSTATE:
                return builder.append(domain.getTqms_url())
                        .append("/tqms/mobile/interface/homeWorkRedNum.action").toString();
            // 预览作业
            case RequsetApiType.PREVIEWHW_GET_MESSAGE:
                return builder.append(domain.getPls_url()).append("/interface/getCourseJobFkByJobId.do").toString();
            // 微课请求
            case RequsetApiType.WEIKE_UPDATA_MESSAGE:
                return builder.append(domain.getWk_url()).append("/student/resource/getFlag.action").toString();
            default:
                break;
        }
        // An unknown type gives an empty string.
        return "";
    }

    /**
     * 设置ut到cookie中
     */
    private static void setCookie(Context context, VcomApi api) {
        // Copies the session ut into the cookie store under the request URL.
        String ut = new UserSessionManager(context).getAuthInfo().getUt();
        CookieUtils.syncCookie(context, api.url, "ut", ut);
    }

    /*
     * 更新微课当前作业状态
     *
     * @throws VolleyError
     */
    public static String updataWeikeHW(final Context context, String ids,
                                       String studentid, String httpUrl) throws VolleyError {
        // Returns the response as parsed by StringParser. A VolleyError or any other exception is
        // written to the log file and rethrown unchanged, so a result is returned only on success.
        String result = "";
        try {
            VcomApi api = new VcomApi(httpUrl);
            api.addParams("ids", ids);
            api.addParams("studentid", studentid);
            SynRequest request = SynRequest.instance(context, api, new StringParser());
            // Runs before getResult, so the cookie is in place when the result is requested.
            setCookie(context, api);
            request.setParser(new StringParser());
            result = (String) request.getResult();
        } catch (VolleyError e) {
            e.printStackTrace();
            WriteUrlParaLogToFile.saveLogToFile("VolleyError获取失败");
            throw e;
        } catch (Exception e) {
            WriteUrlParaLogToFile.saveLogToFile("Excetion获取失败");
            throw e;
        }
        return result;
    }
}
