/*
 * Runs the signed-in user's session work: it loads and caches SSO auth info, upload credentials,
 * student records and purchase state, and uses them to open pages or upload files. Page results
 * are not returned but posted on the default EventBus as OpenPageEvent, success carrying a Bundle
 * and failure carrying a message built by the shared errorListener. Cached values live in
 * CacheManager, in PreferencesUtils under keys that start with the user id, and in LocalUserStore.
 * Most fetch methods check the cache first and call SchoolApi only on a miss. open() chooses
 * between a direct post, a teacher path (auth, then open) and a student path (auth, then student
 * info, then open).
 */
package com.obteria.macyandlarry.business.network;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.ActivityStackManager;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.school.SchoolApi;
import com.obteria.macyandlarry.api.upload.FileUploader;
import com.obteria.macyandlarry.business.RegisterNameResolver;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.database.StudentInfoManager;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.SSOUploadInfo;
import com.obteria.macyandlarry.entity.StudentCardInfo;
import com.obteria.macyandlarry.entity.StudentInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.UserBuyInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.TeachingManagerUtil;
import com.obteria.macyandlarry.util.WriteLogToFileMF;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.lbs.datafactory.bean.CardInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.store.LocalUserStore;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;
import com.valrivel.lbs.ui.activity.GDLbsActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserSessionManager {

    /**
     * Used for preferences, API calls and starting activities. openPublicWebPage and
     * openExpansionPage take their own Context instead.
     */
    private Context context;
    /**
     * Read once from ProcessUtil in each constructor and never refreshed. checkNotifyBuy,
     * updateNotifyBuy, reloadStudentInfo and resetAuthInfo return early or skip work when it is
     * null.
     */
    private User user;
    /**
     * Selects what openWebPage posts: 0 forwards extraBundle unchanged, and any other value builds
     * a URL with CourseLinkBuilder.
     */
    private int type = 0;
    /**
     * Read only by openWebPage when type is 0. It stays null with the first two constructors, so
     * such an event carries a null Bundle.
     */
    private Bundle extraBundle = null;
    /**
     * Shared failure path for the page-open flow. It turns a VolleyError into a message and posts
     * an unsuccessful OpenPageEvent instead of reporting to a caller; notifyLoadFailure reuses it
     * with a built error.
     */
    private ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ErrorMessageHelper messageHelper = new ErrorMessageHelper();
            String errorMessage = messageHelper.getErrorMessage(UxinApplication.getContext(), error);
            OpenPageEvent event = new OpenPageEvent();
            event.success = false;
            event.message = errorMessage;
            EventBus.getDefault().post(event);
        }
    };

    public UserSessionManager(Context context) {
        this.user = ProcessUtil.getUser(context);
        this.context = context;
    }

    public UserSessionManager(Context context, int type) {
        this.user = ProcessUtil.getUser(context);
        this.type = type;
        this.context = context;
    }

    /**
     * Leaves type at 0, so after open() succeeds the given bundle is posted exactly as passed in.
     */
    public UserSessionManager(Context context, Bundle extraBundle) {
        this.user = ProcessUtil.getUser(context);
        this.extraBundle = extraBundle;
        this.context = context;
    }

    /**
     * Writes the in-memory copy that getCachedStudentInfo reads and also the persistent
     * StudentInfoManager store.
     */
    private void saveStudentInfo(StudentInfo studentInfo) {
        CacheManager.setStuInfo(studentInfo);
        StudentInfoManager.getInstance().saveStudentInfo(context, studentInfo);
    }

    private void saveUserBuyInfo(final UserBuyInfo userBuyInfo) {
        // Stored as JSON under userId + "byinfo"; for example, user id "42" gives the key
        // "42byinfo".
        PreferencesUtils.putString(context, user.getUserId() + "byinfo", GsonUtil.toJson(userBuyInfo));
    }

    private void fetchUserBuyInfo(String semesterCode, final Listener<UserBuyInfo> listener) {
        // Only a response with a non-empty utService is saved. A null or service-less response
        // posts a failed OpenPageEvent, yet the caller's listener still receives that response,
        // which may be null.
        Listener<UserBuyInfo> wrapperListener = new Listener<UserBuyInfo>() {
            @Override
            public void onResponse(UserBuyInfo userBuyInfo) {
                if (null != userBuyInfo && !TextUtils.isEmpty(userBuyInfo.getUtService())) {
                    saveUtServices(userBuyInfo.getUtService());
                    saveUserBuyInfo(userBuyInfo);
                } else {
                    notifyLoadFailure();
                }
                if (null != listener) {
                    listener.onResponse(userBuyInfo);
                }
            }
        };
        // Network errors go to the shared errorListener and not to the caller, so on failure the
        // caller's listener is not invoked.
        SchoolApi.queryBuyState(context, user.getRegisterName(), semesterCode, wrapperListener, errorListener);
    }

    private void saveUtServices(String utServices) {
        // Saved in cookie form: a value "abc" is stored as "ut_services=abc", and getUtServices
        // returns that whole string.
        String cooikeValue = "ut_services=" + utServices;
        PreferencesUtils.putString(context, user.getUserId() + "ut_services", cooikeValue);

    }


    // 获取到认证信息后检查状态，
    private boolean checkAuthInfo(SSOAuthInfo ssoAtuhInfo) {

        // Returns true when the info is unusable and false only when authFlg is exactly "0" and ut
        // is non-empty. Each failing case writes its reason to the log file before returning true.
        String msg = null;
        if (null != ssoAtuhInfo) {
            if (!"0".equals(ssoAtuhInfo.getAuthFlg())) {
                msg = "ssoAuthInfo error: authFlg isn't 0";
            } else if (TextUtils.isEmpty(ssoAtuhInfo.getUt())) {
                msg = "ssoAuthInfo error: ut is null";
            } else {
                // Only the usable case leaves here, which skips the log write.
                return false;
            }
        } else {
            msg = "ssoAuthInfo error: data is null";
        }
        WriteLogToFileMF.saveLogToFile(msg);

        return true;
    }

    private boolean checkUploadInfo(SSOUploadInfo ssoUploadInfo) {

        if (null == ssoUploadInfo) {
            WriteLogToFileMF.saveLogToFile("ssoAuthInfo error: data is null");
        }

        return true;
    }

    private boolean shouldEnableUserJs() {
        // For these types openWebPage sets userJs to true; every other type gets false.
        return type == 4098 ||
                type == 4101 ||
                type == 1 ||
                type == 4096 ||
                type == 4128;
    }

    /**
     * 是否为无需认证、直接打开的类型
     */
    private boolean isSpecialType() {
        // openWebPage also gives this type a fixed title.
        return 4114 == type;//教育部特殊处理
    }

    private void loadStudentAfterAuth() {
        // Student path: a response without a ut posts a failure and stops; otherwise student info
        // is loaded from cache or network before the page opens.
        fetchAuthInfo(new Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo ssoAuthInfo) {
                if (null == ssoAuthInfo || TextUtils.isEmpty(ssoAuthInfo.getUt())) {
                    notifyLoadFailure();
                    return;
                }
                Listener<StudentInfo> studentInfoListener = new Listener<StudentInfo>() {
                    @Override
                    public void onResponse(StudentInfo obj) {
                        // The StudentInfo argument is not read here; openWebPage builds its Bundle
                        // only from type and extraBundle.
                        openWebPage();
                    }
                };
                // Failures of the student lookup go to the shared errorListener and surface as a
                // failed OpenPageEvent.
                fetchStudentInfo(studentInfoListener, errorListener);
            }
        }, errorListener);
    }

    private StudentInfo getCachedStudentInfo() {
        return CacheManager.getStuInfo();
    }

    private UserBuyInfo getCachedUserBuyInfo() {
        try {
            String jsonValue = PreferencesUtils.getString(context, user.getUserId() + "byinfo");
            if (!TextUtils.isEmpty(jsonValue)) {
                UserBuyInfo userBuyInfo = GsonUtil.fromJson(jsonValue, UserBuyInfo.class);
                if (null != userBuyInfo) {
                    return userBuyInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void loadAuthAndOpen() {
        // Teacher path: only a usable ut is required before opening, and no student lookup is
        // made.
        fetchAuthInfo(new Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo ssoAuthInfo) {
                if (null == ssoAuthInfo || TextUtils.isEmpty(ssoAuthInfo.getUt())) {
                    notifyLoadFailure();
                    return;
                }
                openWebPage();

            }
        }, errorListener);
    }

    private void openWebPage() {
        // Posts a successful event and leaves the actual opening to subscribers. For non-zero
        // types the Bundle holds url, mType and userJs, plus a title for two types; for type 0 it
        // is extraBundle.
        Bundle data = null;
        if (type != 0) {
            String url = buildWebUrl();
            data = new Bundle();
            data.putString("url", url);
            data.putInt("mType", type);
            if (isSpecialType()) {
                data.putString("title", "教育部信息化杂志社");
            }
            data.putBoolean("userJs", shouldEnableUserJs());
            if (type == 4118) {
                // Only this type and the special type carry a title key.
                data.putString("title", "龙源期刊");
            }
        } else {
            data = extraBundle;
        }
        OpenPageEvent event = new OpenPageEvent(data);
        event.success = true;
        EventBus.getDefault().post(event);
    }

    private String buildWebUrl() {
        return new CourseLinkBuilder().build(context, type);
    }

    private void notifyLoadFailure() {
        // Wraps a localized string in a VolleyError and sends it through errorListener, so
        // subscribers see a load failure the same way as a network failure.
        errorListener.onErrorResponse(new VolleyError(context.getString(R.string.load_res_faiulre_tip)));
    }

    private void loadTeacherPage() {
        loadAuthAndOpen();
    }

    public void open() {
        // The special type posts at once with no network call. Teachers need auth only, and
        // everyone else goes through auth and student info. Either way the result arrives later as
        // an OpenPageEvent.
        if (isSpecialType()) {
            openWebPage();
            return;
        }
        if (user.isTeacher()) {
            loadTeacherPage();
        } else {
            loadStudentAfterAuth();
        }
    }

    public void openPublicWebPage(Context context) {
        // Uses the given context and skips auth and the EventBus: it starts the public web
        // activity directly with the URL built for type 4117.
        Intent intent = new Intent(context, UXinPublicWebActivity.class);
        String url = new CourseLinkBuilder().build(context, 4117);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 上传文件
     *
     * @param params          表单密钥对
     * @param files           上传文件的附件名称和文件
     */
    public void uploadFile(Context context, Map<String, String> params, Map<String, File> files, Listener<String> successListener, ErrorListener errorListener) {
        // A missing user is reported through the caller's listener. Upload-info failures go to
        // the same error listener.
        if (null == user) {
            errorListener.onErrorResponse(new VolleyError("缺少用户信息"));
            return;
        }
        uploadFileWithAuth(context, params, files, successListener, errorListener, null, errorListener);
    }

    public void uploadFileWithAuth(final Context context, final Map<String, String> params, final Map<String, File> files, final Listener<String> successListener
            , final ErrorListener errorListener, Listener<SSOUploadInfo> uploadInfoListener, ErrorListener uploadError) {
        // Cached credentials are used when they carry a ut. Otherwise fresh ones are fetched and
        // saved first, then the same upload steps run.
        SSOUploadInfo uploadInfo = getUploadInfo();
        if (null != uploadInfo && !TextUtils.isEmpty(uploadInfo.getUt())) {
            // Upload type is "1" when form params are given and "2" when params is null, so a
            // files-only call sends "2". The value is written into the info and read back from it
            // for the upload.
            String type = "1";
            if (params == null) {
                type = "2";
            }
            uploadInfo.setUpload_type(type);
            try {
                // A VolleyError thrown here is printed and passed to errorListener.
                FileUploader.upload(params, files, uploadInfo.getUt(), ProcessUtil.getUser(context).getUserId(), uploadInfo.getUpload_type(), successListener, errorListener);
            } catch (VolleyError e) {
                e.printStackTrace();
                if (null != errorListener) {
                    errorListener.onErrorResponse(e);
                }
            }
        } else {
            LogUtil.d("未检查到cookie缓存,重新获取cookie信息");
            // Failures of this fetch go to uploadError, while upload failures go to errorListener.
            // The fetched info is cached first, so later uploads take the cached branch.
            SchoolApi.loadUploadInfo(new Listener<SSOUploadInfo>() {
                @Override
                public void onResponse(SSOUploadInfo object) {
                    //cookie保存
                    saveUploadInfo(object);
                    //上传文件
                    try {
                        String type = "1";
                        if (params == null) {
                            type = "2";
                        }
                        object.setUpload_type(type);
                        // The user id is read again from ProcessUtil and not from the user field.
                        FileUploader.upload(params, files, object.getUt(), ProcessUtil.getUser(context).getUserId(), object.getUpload_type(), successListener, errorListener);
                    } catch (VolleyError e) {
                        e.printStackTrace();
                        if (null != errorListener) {
                            errorListener.onErrorResponse(e);
                        }
                    }
                }
            }, uploadError);
        }
    }

    public void checkNotifyBuy(Listener<UserBuyInfo> listener) {
        // Returns silently without calling the listener when there is no user or no purchase
        // notice is needed.
        if (null == user) {
            return;
        }
        if (!isNotifyBuyNeeded()) {
            return;
        }
        StudentInfo studentInfo = getCachedStudentInfo();
        // Falls back to "" when no student is cached; otherwise the cached studyStageCode is
        // passed as the semester code.
        String semesterCode = "";
        if (null != studentInfo) {
            semesterCode = studentInfo.studyStageCode;
        }
        fetchUserBuyInfo(semesterCode, listener);
    }

    public void fetchStudentInfo(Listener<StudentInfo> listener, ErrorListener errorListener) {
        // On a cache hit the listener runs synchronously before this method returns. On a miss,
        // SchoolApi is queried and the listener runs later.
        StudentInfo studentInfo = getCachedStudentInfo();

        if (null != studentInfo)
        {
            LogUtil.d("检查到学生信息缓存");
            if (null != listener) {
                listener.onResponse(studentInfo);
            }
        } else {
            LogUtil.d("未检查到学生信息缓存,重新获取学生信息");
            Listener<StudentInfo> wrapperListener = new Listener<StudentInfo>() {
                @Override
                public void onResponse(StudentInfo studentInfo) {
                    if (null != studentInfo) {
                        int result = studentInfo.getResult();
                        // Only a result of 1 or more counts as found. A null info or a lower
                        // result opens the web page directly when a listener was given, and skips
                        // the listener.
                        if (result >= 1) {
                            // Only a non-empty student number updates the caches. An empty one
                            // posts a failure, but the listener below still runs in both cases.
                            String studentCode = studentInfo.studentNumber;
                            if (!TextUtils.isEmpty(studentCode)) {
                                // 更新学生信息缓存
                                saveStudentInfo(studentInfo);
                                // Cleared before saving so the store holds just this student's
                                // single card and not cards from earlier data.
                                LocalUserStore.getInstance().clear(context);

                                List<CardInfoBean> cardInfo = new ArrayList<CardInfoBean>();
                                CardInfoBean cardInfoBean = new CardInfoBean();
                                cardInfoBean.setCardId(studentInfo.patCard);
                                // For example, patCard "380555" gives type 1, while "123" gives 2.
                                // A null card also gives 2, because isEmpty is checked before
                                // startsWith.
                                int cardtype = 1;
                                // 380开头的卡类型为1，其余为2
                                if (TextUtils.isEmpty(studentInfo.patCard) || !studentInfo.patCard.startsWith("380")) {
                                    cardtype = 2;
                                } else {
                                    cardtype = 1;
                                }
                                cardInfoBean.setCardName(studentInfo.realName);
                                cardInfoBean.setCardType(cardtype);
                                // The contact number is stored as the card's student mobile;
                                // updateConcatNumber later updates it in the other stores.
                                cardInfoBean.setStuMobile(studentInfo.concatNumber);
                                cardInfoBean.setStuCode(studentInfo.studentNumber);
                                cardInfo.add(cardInfoBean);
                                LocalUserStore.getInstance().saveCardInfos(context, cardInfo);

                            } else {
                                // 加载失败
                                notifyLoadFailure();
                            }
                            if (null != listener) {
                                listener.onResponse(studentInfo);
                            }
                            return;
                        }
                    }
                    if (null != listener) {
                        openWebPage();
                    }
                }
            };
            String userName = "";
            // Students resolve their register name through RegisterNameResolver; other users send
            // their own register name.
            if (user.isStudent()) {
                userName = new RegisterNameResolver(context).resolve();
            } else {
                userName = user.getRegisterName();
            }
            SchoolApi.loadStudentInfo(context, userName, wrapperListener, errorListener);
        }
    }

    public void saveAuthInfo(SSOAuthInfo data) {
        CacheManager.setAuthorInfo(data);
    }

    public void saveUploadInfo(SSOUploadInfo data) {
        CacheManager.setUploadInfo(data);
    }

    public void updateConcatNumber(String orderPhone) {
        // Writes the new phone to up to three stores: the cached student (memory and persistent),
        // the cached card info, and the first LocalUserStore user. A store that is empty is
        // skipped.
        StudentInfo studentInfo = getCachedStudentInfo();
        if (null != studentInfo) {
            studentInfo.concatNumber = orderPhone;
            saveStudentInfo(studentInfo);
        }

        StudentCardInfo studentCardInfo = CacheManager.getStudentCardInfo();
        if (null != studentCardInfo) {
            studentCardInfo.setMobile(orderPhone);
            CacheManager.setStudentCardInfo(studentCardInfo);
        }
        ArrayList<PingAnTongUserTable> userList = LocalUserStore.getInstance().getUsers(context);

        if (null != userList && userList.size() > 0) {
            // Only the first stored user is updated.
            userList.get(0).setStumobile(orderPhone);
            LocalUserStore.getInstance().saveUser(context, userList.get(0));
        }

    }


    public void updateNotifyBuy(boolean value) {
        if (null != user) {
            // Does nothing without a user. The flag is persisted through ProcessUtil and not
            // written to the user field here.
            ProcessUtil.updateNotifyBuy(context, value);
        }
    }

    public void reloadStudentInfo() {
        // The student cache is cleared even for teachers or when there is no user. Only
        // non-teachers refetch, with no callbacks, so the result just refills the caches.
        clearStuInfo();
        if (null == user || user.isTeacher()) {  // 学生下载学生信息
            return;
        }
        fetchStudentInfo(null, null);
    }

    public void openExpansionPage(Context context) {
        // Works like openPublicWebPage but builds the URL for type 4131 and adds a fixed title.
        Intent intent = new Intent(context, UXinPublicWebActivity.class);
        intent.putExtra("title", "拓展提升");
        String url = new CourseLinkBuilder().build(context, 4131);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public void fetchAuthInfo(final Listener<SSOAuthInfo> listener, ErrorListener errorListener) {
        // A cached ut is answered synchronously. On a miss the server response is checked, and
        // unusable info triggers the force-exit broadcast instead of any callback.
        SSOAuthInfo authInfo = getAuthInfo();

        if (null != authInfo && !TextUtils.isEmpty(authInfo.getUt()))
        {
            LogUtil.d("检查到cookie缓存");
            if (null != listener) {
                listener.onResponse(authInfo);
            }
        } else {
            LogUtil.d("未检查到cookie缓存,重新获取cookie信息");
            SchoolApi.loadAuthInfo(new Listener<SSOAuthInfo>() {
                @Override
                public void onResponse(SSOAuthInfo object) {
                    if (checkAuthInfo(object)) {
                        // Neither the listener nor errorListener runs here, so open() posts no
                        // OpenPageEvent on this path.
                        ActivityStackManager.getInstance().sendForceExitBroadcast(context);
                    } else {
                        saveAuthInfo(object);
                        if (null != listener) {
                            listener.onResponse(object);
                        }
                    }
                }
            }, errorListener);
        }
    }

    public void refreshAuthInfo(final Listener<SSOAuthInfo> listener, ErrorListener errorListener) {
        // Always clears the cache and goes to the network. If the request fails, the auth cache
        // stays cleared.
        clearAuthInfo();
        LogUtil.d("未检查到cookie缓存,重新获取cookie信息");
        SchoolApi.loadAuthInfo(new Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo object) {

                if (checkAuthInfo(object)) {
                    ActivityStackManager.getInstance().sendForceExitBroadcast(context);
                } else {
                    saveAuthInfo(object);
                    if (null != listener) {
                        listener.onResponse(object);
                    }
                }
            }
        }, errorListener);
    }

    public boolean isNotifyBuyNeeded() {
        return null != user && user.needNotifyBuy();
    }

    public void resetAuthInfo() {
        // Refetches only when a user exists, with no callbacks, so the result only refills the
        // cache.
        clearAuthInfo();
        if (null != user) {
            fetchAuthInfo(null, null);
        }
    }

    public void fetchSchoolClasses(final Listener<List<SSOClassInfo>> listener, ErrorListener errorListener) {
        Listener<List<SSOClassInfo>> listener2 = new Listener<List<SSOClassInfo>>() {

            @Override
            public void onResponse(List<SSOClassInfo> object) {

                // A null list leaves the cache untouched. Otherwise the classes are attached to
                // the cached auth info and saved again, and the caller gets the list in both
                // cases.
                if (null != object) {
                    SSOAuthInfo authorInfo = getAuthInfo();
                    if (null != authorInfo) {
                        authorInfo.schoolClasses = object;
                    }
                    saveAuthInfo(authorInfo);
                }
                if (null != listener) {
                    listener.onResponse(object);
                }
            }
        };
        SchoolApi.loadSchoolClasses(context, listener2, errorListener);
    }

    public void openTeachingManager() {
        // Non-teachers whose cached cardType is 2 or 5 go straight to a location activity with no
        // auth step. Without cached student info the type stays 0 and the auth path below runs.
        if (!user.isTeacher()) {//不是老师
            StudentInfo stuInfo = CacheManager.getStuInfo();
            int type = 0;
            if (stuInfo != null) {
                type = Integer.valueOf(stuInfo.cardType);
            }
            if (type == 2) {
                Intent intent = new Intent();
                intent.setClass(context, GDLbsActivity.class);
                context.startActivity(intent);
                return;
            } else if (type == 5) {
                Intent intent = new Intent();
                intent.setClass(context, AGDLbsActivity.class);
                context.startActivity(intent);
                return;
            }
        }
        // The URL mode is 1 for teachers and 4 for others, and userJs is always true. Unlike
        // open(), the activity is started directly rather than through an event.
        fetchAuthInfo(new Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo response) {
                Bundle data = new Bundle();
                String url;
                if (user.isTeacher())
                    url = TeachingManagerUtil.requestUrl(context, 1, null);
                else
                    url = TeachingManagerUtil.requestUrl(context, 4, null);
                data.putString("url", url);
                data.putBoolean("userJs", true);
                Intent intent = new Intent(context, UXinPublicWebActivity.class);
                intent.putExtras(data);
                context.startActivity(intent);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures here dismiss the shared progress dialog and show a toast instead of
                // posting an OpenPageEvent.
                DialogUtil.getInstance().dismissProgressDialog();
                ErrorMessageHelper messageHelper = new ErrorMessageHelper();
                String errorMessage = messageHelper.getErrorMessage(context, error);
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public SSOAuthInfo getAuthInfo() {
        return CacheManager.getAuthorInfo();
    }

    public SSOUploadInfo getUploadInfo() {
        return CacheManager.getUploadInfo();
    }

    public void clearAuthInfo() {
        CacheManager.clearAuthorInfo();
    }

    public void clearStuInfo() {
        CacheManager.clearStuInfo();
    }

    public String getUtServices() {
        // Returns the full "ut_services=..." string. With no user, the key has no id prefix.
        return PreferencesUtils.getString(context, (user == null ? "" : user.getUserId()) + "ut_services");
    }


}
