/*
 * Drives the sign-in screen: the user picks an area, the area is resolved to a Domain whose
 * endpoints are written into global configuration, the typed account is looked up to list its
 * linked roles, and the chosen role's register name is then signed in with the typed password. A
 * successful login is stored locally by userLocalProcessor and continued on the UI side by
 * userListener. Either of them may first require an authorization consent dialog, after which the
 * contact groups are loaded before the main or first-use navigation screen opens. Server errors
 * are checked for a password-change or suspension payload before a generic message is shown.
 * WeChat sign-in arrives as EventBus events, so the activity registers in onCreate and must
 * unregister in onDestroy. Fields such as currentDomain, selectedArea, selectedFriend, friendList
 * and currentUser are shared state filled by earlier steps and read by later ones.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.TrackingReporter;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.qrcode.ZbarActivity;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.parser.AuthorInfoParser;
import com.obteria.macyandlarry.api.UserApi;
import com.obteria.macyandlarry.api.wechat.WeChatShare;
import com.obteria.macyandlarry.business.FriendGrouper;
import com.obteria.macyandlarry.business.PushManager;
import com.obteria.macyandlarry.business.domain.AreaDomainCache;
import com.obteria.macyandlarry.business.event.WXAuthEvent;
import com.obteria.macyandlarry.business.event.WxLoginEvent;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DDNSPop;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.RelationAcountPop;
import com.obteria.macyandlarry.util.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.entity.SelectArea;

import java.util.List;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Sign in screen for users when launch application.
 */
public class SignInActivity extends BaseActivity {

    /**
     * The user returned by the latest login response; set in userListener and read again when the
     * contact groups finish loading, so it is null until a login has answered.
     */
    protected User currentUser;

    // -------------------------------------登陆用到的数据结构-----------------------------

    protected EditText accountInput;                            //登陆账号输入框

    protected EditText passwordInput;                           //登陆密码输入框

    /**
     * Static, so the list outlives the activity and is shared by every instance; the domain-list
     * requests fill it and the domain picker reads it by tap index.
     */
    public static List<Domain> domainList;                      //域名列表

    /**
     * Shared by the password-change and suspension dialogs; while it is non-null the existing
     * dialog is shown again instead of a new one being built, and each dialog button sets it back
     * to null.
     */
    AlertDialog messageDialog;

    /**
     * Request code that ties the area selection screen's result back to onActivityResult.
     */
    private static final int REQUEST_SELECT_AREA = 180531;
    private LinearLayout roleLayout;
    /**
     * Grouped linked accounts written by friendLocalProcessor when the account lookup is saved
     * locally; saveRelationInfo persists it only when it holds more than one entry.
     */
    private List<Friend> friendList;                            //关联账号列表
    /**
     * Area chosen by the user or restored from preferences; every login, registration and
     * password-reset path needs it first to resolve a Domain.
     */
    SelectArea selectedArea;
    /**
     * Set whenever a domain is applied; later steps read its sso, tms and api URLs, and
     * loginLocally stores it on the user.
     */
    private Domain currentDomain;                               //当前选择的域名
    private TextView areaText;

    /**
     * The role whose register name the submit button signs in with; set by the single-result
     * branch of the lookup or by a tap in the relation picker.
     */
    private Friend selectedFriend;
    // -------------------------------------登陆用到的数据结构-----------------------------

    private LocalProcessor<List<Friend>> friendLocalProcessor = new LocalProcessor<List<Friend>>() {
        @Override
        public void save2Local(Context context, List<Friend> dataList) {
            groupFriends(context, dataList);
        }

        public void groupFriends(Context context, List<Friend> friends) {
            FriendGrouper grouper = new FriendGrouper();
            friendList = grouper.group(friends);
        }
    };
    /**
     * UI-side result of the account lookup: the friends are grouped again here, and the count
     * decides whether to ask for a role, take the only one, or report a missing user.
     */
    private Response.Listener<List<Friend>> friendListener = new Response.Listener<List<Friend>>() {

        @Override
        public void onResponse(List<Friend> friends) {
            handleFriends(friends);
        }

        public void handleFriends(List<Friend> friends) {
            FriendGrouper grouper = new FriendGrouper();
            List<Friend> groupedFirends = grouper.group(friends);
            // More than one grouped account means the user must choose a role before submitting,
            // so the picker is shown.
            if (groupedFirends != null && groupedFirends.size() > 1) {
                dismissProgress();               //关闭进度条
                showRelationPicker(groupedFirends);  //提示选择关联账号
            } else if (groupedFirends != null && groupedFirends.size() == 1) {
                dismissProgress();
                Friend onlyFriend = groupedFirends.get(0);
                SignInActivity.this.selectedFriend = onlyFriend;
                saveStudentAccount(onlyFriend);
                String role = "";
                if (onlyFriend.isParent()) {
                    role = onlyFriend.getRealName() + " 家长";
                } else if (onlyFriend.isStudent()) {
                    role = onlyFriend.getRealName() + " 学生";
                } else if (onlyFriend.isTeacher()) {
                    role = onlyFriend.getRealName() + " 教师";
                }
                ((TextView) findViewById(R.id.tv_selected_role)).setText(role);
            } else {
                dismissProgress();
                showMessage("当前用户不存在!");
            }
        }
    };

    /**
     * Success path of the contact-group download started by updateFromServer; it marks the update
     * as done and moves on to the next screen.
     */
    protected Response.Listener<Void> updateListener = new Response.Listener<Void>() {

        // Saves the refreshed profile that is requested after the groups arrive.
        private LocalProcessor<User> userProcessor = new LocalProcessor<User>() {
            @Override
            public void save2Local(Context context, User user) {
                updateUserLocal(context, user);
            }

            public void updateUserLocal(Context context, User user) {
                ProcessUtil.updateUser(context, user);
            }
        };

        @Override
        public void onResponse(Void updated) {
            handleUpdate(updated);
        }

        public void handleUpdate(Void updated) {
            // close progress bar
            dismissProgress();

            // 更新数据成功，则记录更新成功标记
            currentUser.setFlag_of_updating("false");
            // The flag is stored as the text "false" in the local user record, so the record shows
            // the contact update finished; the error path in updateFromServer writes "true"
            // instead.
            ProcessUtil.updateUser(getContext(), currentUser);

            //更新StudentInfo
            ContactApi.loadUserProfile(getContext(), null, null, userProcessor);
            // The profile reload runs through userProcessor. If the activity is already closing
            // nothing more opens; otherwise a role whose first-use preference is still true gets
            // NavigateActivity with the role type, and every other case gets MainActivity.
            if (isFinishing())
                return;
            // 登录进去
            if (currentUser != null && isFirstUse(currentUser.getType())) {
                Bundle bundle = new Bundle();
                bundle.putString("type", currentUser.getType());
                openActivityWithExtras(NavigateActivity.class, bundle);
            } else
                openActivity(MainActivity.class);
            // Finishing removes the sign-in screen once the next screen is launched.
            finish();
        }
    };


    /**
     * Stores the student number under a key built from the user id, e.g. id 42 gives
     * "42student_account"; an empty number writes nothing, so any older value stays.
     */
    private void saveStudentAccount(Friend onlyFriend) {
        if (!TextUtils.isEmpty(onlyFriend.getStudent_number())) {
            PreferencesUtils.putString(SignInActivity.this, onlyFriend.getUserId() + "student_account", onlyFriend.getStudent_number());
        }
    }

    /**
     * Writes the signed-in user to local storage; called from userLocalProcessor when no consent
     * is needed, or from the consent dialog's agree button before finishSignIn.
     */
    private void loginLocally(User mUserLogin) {
        // The password comes from the input box, not the server response, so it matches what was
        // typed in this session.
        mUserLogin.setPassword(passwordInput.getText().toString().trim());
        // Runs after the password is set just above, because updateRelationAccount copies it into
        // the matching saved linked account.
        updateRelationAccount(mUserLogin);
        LogUtil.i("登录用户名:" + mUserLogin.getRegisterName() + "当前进程:" + android.os.Process.myPid());
        mUserLogin.setDomain(currentDomain);
        // Reads friendList, which the earlier account lookup filled; when that list is null the
        // relation record is left untouched.
        saveRelationInfo(mUserLogin);
        // the database is the signed-in user's: one opened again after a sign-out (by late work) is another's
        AppDatabase.getInstance(getContext()).releaseInstance(getContext());
        ProcessUtil.addUser(getContext(), mUserLogin);

        // 缓存用户名，方便下次登录。
        saveLoginName(accountInput.getText().toString().trim());
    }

    /**
     * UI-side handler for both password and key logins; it chooses between the consent dialog and
     * finishing the sign-in, the same choice userLocalProcessor makes for the local save.
     */
    protected Response.Listener<User> userListener = new Response.Listener<User>() {

        @Override
        public void onResponse(User user) {
            handleUser(user);
        }

        public void handleUser(User user) {
            if (!isFinishing())
                dismissProgress();
            currentUser = user;

            // A non-empty yjt_response carries SSO authorization info; when it asks for consent
            // ("1"), both the local login and finishSignIn wait for the dialog's agree button.
            if (currentUser != null && !TextUtils.isEmpty(currentUser.getYjt_response())) {
                try {
                    AuthorInfoParser parser = new AuthorInfoParser();
                    SSOAuthInfo authorInfo = parser.parse(currentUser.getYjt_response());
                    //判断是否需要弹出授权提示
                    if ("1".equals(authorInfo.getInfoAllowUseNeed())) {
                        showUserAgreeDialog(user, authorInfo);
                        return;
                    }
                    finishSignIn(user, authorInfo);
                } catch (Exception e) {
                    // A parse failure is only logged; the return below then leaves the user on the
                    // sign-in screen with no further step.
                    LogUtil.e("yjt_resonse parser fail.");
                }
                return;
            }
            // Without authorization info, the session's stored auth data is reset before the
            // sign-in continues.
            clearAccountCache();
            finishSignIn(user, null);
        }

    };

    /**
     * Runs when the login response is saved locally; it logs the user in locally unless the
     * authorization info requires consent, in which case the consent dialog does it later.
     */
    protected LocalProcessor<User> userLocalProcessor = new LocalProcessor<User>() {
        @Override
        public void save2Local(Context context, User dataObject) {
            processUser(context, dataObject);
        }

        public void processUser(Context context, User dataObject) {
            try {
                // A null user does nothing, and a blank yjt_response counts as needing no consent.
                if (dataObject != null && !StringUtil.isBlank(dataObject.getYjt_response())) {
                    AuthorInfoParser parser = new AuthorInfoParser();
                    SSOAuthInfo authorInfo = parser.parse(dataObject.getYjt_response());
                    //判断是否需要弹出授权提示
                    if (!"1".equals(authorInfo.getInfoAllowUseNeed())) {
                        //如果不需要弹出提示，则将用户本地登录
                        loginLocally(dataObject);
                    }
                } else if (dataObject != null) {
                    loginLocally(dataObject);
                }
            } catch (Exception e) {
                // Any failure here, including a parse error, is only logged.
                LogUtil.e("crash in SignInActivity:userLocalProcessor");
            }

        }
    };

    /**
     * Login error handler: the password-change dialog is tried first, then the suspension dialog,
     * and only when neither matches is the helper's generic message shown.
     */
    protected Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            dismissProgress();
            if (!showModifyPwdDialog(error)) {
                if (!showChargeDialog(error)) {
                    ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
                    String message = errorMessageHelper.getErrorMessage(getContext(), error);
                    showMessage(message);
                }
            }
        }
    };

    /**
     * 用户登录成功后后续处理
     *
     * @param user           用户对象
     * @param authorInfoNew 授权信息
     */
    private void finishSignIn(User user, SSOAuthInfo authorInfoNew) {
        //友盟统计用户标识
        MobclickAgent.onProfileSignIn(user.getRegisterName());
        // currentUser was set by userListener before either call path reaches here, so it is the
        // same user that was passed in.
        ProcessUtil.updateUser(getContext(), currentUser);

        //更新登录用户的authorInfo信息
        if (authorInfoNew != null) {
            // Cached only when present; a null argument keeps whatever info the cache already
            // holds.
            CacheManager.setAuthorInfo(authorInfoNew);
        }
        //更新用户账号相关缓存
        refreshAccountCache();
        // 检查是否有通讯录数据
        if (hasFriendGroupData()) {
            // With contact groups already stored, the refresh runs while the main screen opens at
            // once; when the refresh answers, its callbacks see isFinishing, store the update flag
            // and open nothing more.
            updateFromServer();
            // 进入主页面跳转
            openActivity(MainActivity.class);
            finish();
        } else {//立即获取好友
            // With no stored groups the screen stays; updateListener or the refresh error handler
            // opens the next screen when the download ends.
            updateFromServer();
        }
    }

    /**
     * Looks the account up using the typed text as a mobile number; friendLocalProcessor and
     * friendListener then group the result.
     */
    private void requestLogin(String account) {
        showProgress(R.string.waiting);
        //用户手机号来获取
        UserApi.findUserByMobile(getContext(), account, friendListener, getDefaultErrorListener(), friendLocalProcessor);
    }

    private void showRelationPicker(final List<Friend> friends) {
        // The soft keyboard for the account box is hidden before the popup opens.
        AttachmentOpener.hideSoftInput(getContext(), accountInput);
        final RelationAcountPop actionPop = new RelationAcountPop();
        actionPop.setConfimListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionPop.dismiss();
                // Each option view carries its list index as its tag, which picks the Friend from
                // the same list that was passed to the popup.
                int tag = (Integer) v.getTag();
                selectedFriend = friends.get(tag);
                String role = "";
                if (selectedFriend.isParent()) {
                    role = selectedFriend.getRealName() + " 家长";
                } else if (selectedFriend.isStudent()) {
                    role = selectedFriend.getRealName() + " 学生";
                } else if (selectedFriend.isTeacher()) {
                    role = selectedFriend.getRealName() + " 教师";
                }
                ((TextView) findViewById(R.id.tv_selected_role)).setText(role);
                saveStudentAccount(selectedFriend);
            }
        });
        actionPop.showActionWindow(findViewById(R.id.layout_sign_in), getContext(), friends);
    }

    /**
     * @param isNormalLogin 用户是否正常登录，还是自动登录
     * @param mCurrenDomain 应用到的域名
     */
    private void loadDomainAndLogin(boolean isNormalLogin, Domain mCurrenDomain) {
        // Stored before applying, because later steps such as the dialogs and loginLocally read
        // currentDomain.
        this.currentDomain = mCurrenDomain;
        applyDomainConfig(mCurrenDomain);
        //监听登录
        if (isNormalLogin) {
            // A normal login here only looks up the account's roles; the real sign-in waits for
            // the submit button.
            loginWithInput();
        } else {
            // Startup restore tries the intent's auto-login extras instead.
            autoLogin();
        }
    }

    /**
     * 显示登陆时修改密码提示框
     */
    private boolean showModifyPwdDialog(VolleyError error) {
        // Expects the error message to be JSON with an error object whose extra field is itself a
        // JSON string; any other shape throws, lands in the catch, and the method returns false.
        try {
            JSONObject errorObj = new JSONObject(error.getMessage()).getJSONObject("error");
            JSONObject extra = new JSONObject(errorObj.getString("extra"));
            // authFlg "100" selects the password-change prompt; any other value falls through to
            // false.
            if ("100".equals(extra.optString("authFlg"))) {
                String tips = getString(R.string.tip);
                String message = extra.optString("authInfo");
                final String tmpToken = extra.optString("tmpToken");
                if (messageDialog == null) {
                    messageDialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT).setTitle(tips).setMessage(message).setPositiveButton(R.string.modify_pwd,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The change page lives on the domain's tms host and gets the
                                    // temporary token as a query parameter; without both an area
                                    // and a domain only a hint is shown.
                                    if (selectedArea != null && currentDomain != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", currentDomain.getTms_url() + "/tms/ucUser/uxinModifyUserPwd.do?tmpToken=" + tmpToken);
                                        openActivityWithExtras(UXinPublicWebActivity.class, bundle);
                                    } else {
                                        showToast(R.string.select_area_tip);
                                    }
                                    dialog.dismiss();
                                    messageDialog = null;
                                }
                            }).setNeutralButton(R.string.tv_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            messageDialog = null;
                        }
                    }).create();
                }
                // The dialog is not shown on a closing activity, but true is still returned so no
                // generic message follows.
                if (!isFinishing()) {
                    messageDialog.show();
                }
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("crash in showSimplePwdDialog");
        }
        return false;
    }

    /**
     * back是否与联系人列表中登陆者是同一人
     */
    private boolean isSameUser(User back, Friend item) {
        // Compares user ids; a null user never matches.
        return back != null && item.getUserId().equals(back.getUserId());
    }

    /**
     * 修改当前应用域名配置信息
     */
    private void applyDomainConfig(Domain selectedDomain) {
        // Writes the domain's API, long-poll and download URLs into static fields, so every later
        // request in the process uses this domain.
        Init.SERVICEIP = selectedDomain.getApi_url();
        Init.SERVICE_CHANGELIANJIE_IP = selectedDomain.getLp_url();
        Init.DOWNLOAD_URL = selectedDomain.getDownload_url();
        // The domain's own JSON is stored on it before caching, so the cached copy carries its
        // full set of URLs.
        selectedDomain.setUrl_json(new Gson().toJson(selectedDomain));
        DomainCache.getInstance().saveDomain(getContext(), selectedDomain);
        PreferencesUtils.putString(getContext(), "area_name", selectedDomain.getAreaName());
        PreferencesUtils.putString(getContext(), "host_api", Init.SERVICEIP);
        // Stamps the push update-time key with the current time each time a domain is applied.
        PreferencesUtils.putLong(getContext(), PushManager.getInstance().getUpdateTimeKey(), System.currentTimeMillis());
    }

    //根据账号更新密码
    private void updateRelationAccount(User user) {
        // Reads the saved linked-account record for this mobile and register name; an empty record
        // means there is nothing to update.
        String relationsRecord = AttachmentOpener.getRelationAccountInfo(getContext(), user.getMobile(), user.getRegisterName());
        if (TextUtils.isEmpty(relationsRecord)) return;
        TypeToken<List<Friend>> type = new TypeToken<List<Friend>>() {
        };
        List<Friend> accountInfos = null;
        try {
            accountInfos = GsonUtil.fromJson(relationsRecord, type);
        } catch (DataParseError dataParseError) {
            dataParseError.printStackTrace();
        }
        // Unparsable JSON, or a record with one account or fewer, leaves the stored record
        // unchanged.
        if (accountInfos == null || accountInfos.size() <= 1) return;
        for (int i = 0; i < accountInfos.size(); i++) {
            Friend friend = accountInfos.get(i);
            // The matching account gets the new password and moves to the end, so with entries A,
            // B, C and B matching the saved order becomes A, C, B; the method returns right after,
            // so the removal never disturbs later loop steps.
            if (isSameUser(user, friend)) {
                friend.setPwd(user.getPassword());
                accountInfos.remove(friend);
                accountInfos.add(friend);    //刷新本地记录时后来居上
                PreferencesUtils.putString(getContext(), "relation_account_info", GsonUtil.toJson(accountInfos));
                return;
            }
        }

    }

    /**
     * Consent dialog; countDownTimer disables its positive button until the countdown ends.
     */
    AlertDialog agreeDialog;

    /**
     * 用户同意授权信息弹框
     */
    private void showUserAgreeDialog(final User user, final SSOAuthInfo authorInfo) {
        try {
            String tips = getString(R.string.user_info_agree_title);
            // A blank consent tip gives an empty message.
            String message = StringUtil.isBlank(authorInfo.getInfoAllowUseNeedTip()) ? "" : authorInfo.getInfoAllowUseNeedTip();
            agreeDialog = null;
            if (agreeDialog == null) {
                agreeDialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT).setTitle(tips).setMessage(message).setPositiveButton(R.string.user_info_agree,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The consent call needs a domain for its SSO host; without one a
                                // hint is shown and the sign-in does not continue.
                                if (currentDomain == null) {
                                    showToast(R.string.select_area_tip);
                                    return;
                                }
                                // Reports consent to the SSO host with the ut value, then performs
                                // the local login that userLocalProcessor held back, and finishes
                                // the sign-in.
                                UserApi.updateUserState(getContext(), currentDomain.getSso_url(), authorInfo.getUt());
                                loginLocally(user);
                                finishSignIn(user, authorInfo);
                            }
                        }).create();
                // A touch outside the dialog does not close it.
                agreeDialog.setCanceledOnTouchOutside(false);
            }
            if (!isFinishing()) {
                agreeDialog.show();
                // The countdown starts together with the dialog, so the agree button stays locked
                // for the first six seconds.
                countDownTimer.start();
            }
        } catch (Exception e) {
            LogUtil.e("crash in showInfoNeedDialog");
        }
    }


    /**
     * Kept so a previous picker can be dismissed before a new one opens.
     */
    private DDNSPop domainPop;

    /**
     * 显示域名选择框
     */
    @Deprecated
    private void showDomainPicker(final boolean isNormalLogin) {
        AttachmentOpener.hideSoftInput(getContext(), accountInput);
        if (domainPop != null) {
            domainPop.dismiss();
        }
        domainPop = new DDNSPop();
        domainPop.setConfimListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tapped view's tag is the index into the static domainList; the chosen domain
                // is applied, then either the account lookup or the forgot-password page follows.
                int index = (Integer) v.getTag();
                domainList.get(index);
                domainPop.dismiss();
                currentDomain = domainList.get(index);
                applyDomainConfig(currentDomain);
                if (isNormalLogin) {
                    loginWithInput();
                } else {
                    openForgetPwdPage();
                }
            }
        });
        domainPop.showActionWindow(findViewById(R.id.layout_sign_in),
                getContext(), domainList);
    }

    /**
     * 显示停机信息
     */
    private boolean showChargeDialog(VolleyError error) {
        // Same error payload format as the password-change check; authFlg "84" selects the
        // suspension dialog, which carries a payment link.
        try {
            JSONObject errorObj = new JSONObject(error.getMessage()).getJSONObject("error");
            JSONObject extra = new JSONObject(errorObj.getString("extra"));
            if ("84".equals(extra.optString("authFlg"))) {
                String tips = getString(R.string.tip);
                String message = extra.optString("authInfo");
                final String payUrl = extra.optString("phonePayUrl");
                if (messageDialog == null) {
                    messageDialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT).setTitle(tips).setMessage(message).setPositiveButton(R.string.go_to_charge,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The shared dialog reference is cleared before launching, so
                                    // the next error builds a fresh dialog.
                                    dialog.dismiss();
                                    messageDialog = null;
                                    try {
                                        Intent action = new Intent();
                                        action.setAction("android.intent.action.VIEW");
                                        Uri content_url = Uri.parse(payUrl);
                                        action.setData(content_url);
                                        // Starts an external viewer only when some activity can
                                        // handle the URL; if none can, nothing opens.
                                        if (action.resolveActivity(getPackageManager()) != null) {
                                            startActivity(action);
                                        }
                                    } catch (Exception e) {
                                        // An exception while parsing or launching falls back to
                                        // the in-app web page with the same link.
                                        Intent intent = new Intent(getContext(), UXinPublicWebActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", getString(R.string.detail_title));
                                        bundle.putString("url", payUrl);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                }
                            }).setNeutralButton(R.string.zhi_dao_le, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            messageDialog = null;
                        }
                    }).create();
                }
                if (!isFinishing()) {
                    messageDialog.show();
                }
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("crash in showSuspendedDialog");

        }
        return false;
    }

    /**
     * 是否为第一次进入到某个角色
     */
    private boolean isFirstUse(String role) {
        // Teachers and everyone else use separate preference keys, both defaulting to true, so a
        // role never recorded counts as first use.
        boolean isFirstUse = false;
        if (Init.getInstance().getRoleTeacher().equals(role)) {
            isFirstUse = PreferencesUtils.getBoolean(getContext(), "is_frist_teacher_use", true);
        } else {
            isFirstUse = PreferencesUtils.getBoolean(getContext(), "is_frist_parent_use", true);
        }
        return isFirstUse;
    }

    /**
     * 保存关联账号信息
     */
    private void saveRelationInfo(User mUserLogin) {
        // More than one linked account is saved as JSON; exactly one or none clears the record to
        // empty, and a null list leaves it as it was.
        if (friendList != null && friendList.size() > 1) {
            PreferencesUtils.putString(getContext(), "relation_account_info", GsonUtil.toJson(friendList));
        } else {

            if (friendList != null && friendList.size() <= 1) {
                PreferencesUtils.putString(getContext(), "relation_account_info", "");
            }
        }

    }

    //---------------------------------获取域名列表相关代码-------------------------------

    /**
     * 根据区域获取域名并登录
     *
     * @param isNormalLogin 是否正常登录
     */
    private void fetchDomainAndLogin(final boolean isNormalLogin) {
        // Without an area this returns quietly, unlike the password-reset path, which shows a
        // hint.
        if (selectedArea == null) {
            return;
        }
        // A domain cached for this area is used at once; otherwise it is fetched, and the area
        // name is shown while waiting.
        if (AreaDomainCache.getInstance().hasDomain(selectedArea)) {
            Domain domain = AreaDomainCache.getInstance().getDomain(selectedArea);
            loadDomainAndLogin(isNormalLogin, domain);
        } else {
            showProgressText("获取信息，请稍后...");
            areaText.setText(this.selectedArea.getName());
            UserApi.getDomainById(this.selectedArea.getId(), this, new Response.Listener<Domain>() {
                @Override
                public void onResponse(Domain domain) {
                    handleDomain(domain);
                }

                public void handleDomain(Domain domain) {
                    dismissProgress();
                    // A null domain ends the flow after the progress bar is closed.
                    if (domain == null)
                        return;
                    loadDomainAndLogin(isNormalLogin, domain);
                }
            }, getDefaultErrorListener());
        }
    }

    /**
     * 获取域名，然后打开找回密码页面
     */
    private void fetchDomainForForgetPwd() {
        if (selectedArea == null) {
            showToast(R.string.select_area_tip);
            return;
        }

        // Domain resolution works as in fetchDomainAndLogin, but ends in the forgot-password page
        // instead of a login.
        if (AreaDomainCache.getInstance().hasDomain(selectedArea)) {
            Domain domain = AreaDomainCache.getInstance().getDomain(selectedArea);
            applyDomain(domain);
        } else {
            //直接调用单个获取接口
            UserApi.getDomainById(this.selectedArea.getId(), this, new Response.Listener<Domain>() {
                @Override
                public void onResponse(Domain domain) {
                    handleDomain(domain);
                }

                public void handleDomain(Domain domain) {
                    if (domain == null)
                        return;
                    applyDomain(domain);
                }
            }, getDefaultErrorListener());
        }
    }

    /**
     * 应用域名并打开找回密码页面
     */
    private void applyDomain(Domain domain) {
        currentDomain = domain;
        applyDomainConfig(currentDomain);
        openForgetPwdPage();
    }

    /**
     * 获取到域名后打开微信登录的流程
     */
    private void openWeixinLoginFlow(final String access_token, final String openid) {
        // Without an area the WeChat flow stops silently.
        if (selectedArea != null) {
            if (AreaDomainCache.getInstance().hasDomain(selectedArea)) {
                Domain currentDomain = AreaDomainCache.getInstance().getDomain(selectedArea);
                openWeixinLogin(currentDomain, access_token, openid);
            } else {
                //直接调用单个获取接口
                UserApi.getDomainById(selectedArea.getId(), this, new Response.Listener<Domain>() {
                    @Override
                    public void onResponse(Domain domain) {
                        handleDomain(domain);
                    }

                    public void handleDomain(Domain domain) {
                        if (domain == null)
                            return;
                        SignInActivity.this.openWeixinLogin(domain, access_token, openid);
                    }
                }, getDefaultErrorListener());
            }
        }
    }


    //---------------------------------获取域名列表相关代码-------------------------------


    /**
     * 自动登录验证处理
     */
    private void autoLogin() {
        try {
            //跳转应用自动获取参数自动登录
            Bundle bundle = getIntent().getExtras();
            // Auto-login happens only when the autologin extra is "1"; the input fields are then
            // filled from the user_name and user_password extras. A missing extras bundle throws
            // into the empty catch, and the screen stays as it was.
            String ls = StringUtil.getNotNullStr(bundle.getString("autologin"));
            if (ls.equals("1")) {
                accountInput.setText(bundle.getString("user_name"));
                passwordInput.setText(bundle.getString("user_password"));
                // currentDomain was set by loadDomainAndLogin just before, so this applies the
                // same domain again.
                applyDomainConfig(currentDomain);
                loginWithInput();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 保证域名，如果没有，则获取
     */
    @Deprecated
    private void ensureDomainsThenPick() {
        // Domains are fetched when absent; otherwise the picker opens directly.
        if (hasNoDomains())
            fetchDomainsThenPick();
        else
            pickDomain();
    }

    /**
     * 保存登陆账号信息
     */
    private void saveLoginName(String loginName) {
        PreferencesUtils.putString(SignInActivity.this, "login_name", loginName);
    }

    /**
     * 获取微信token
     */
    private void requestWeixinToken(String code) {
        // Exchanges the WeChat authorization code for a token; the reply is JSON, and an errcode
        // field or any parse failure shows the failure toast.
        UserApi.getWechatAccessToken(this, code, new Response.Listener<String>() {
            @Override
            public void onResponse(String token) {
                handleToken(token);
            }

            public void handleToken(String token) {
                try {
                    JSONObject json = new JSONObject(token);
                    if (json.has("errcode")) {
                        showToast(R.string.wx_login_failure);
                    } else {
                        String openid = json.getString("openid");
                        String access_token = json.getString("access_token");
                        openWeixinLoginFlow(access_token, openid);
                    }
                } catch (Exception e) {
                    showToast(R.string.wx_login_failure);
                }
            }
        }, getDefaultErrorListener());
    }

    /**
     * 打开找回密码网页
     */
    private void openForgetPwdPage() {
        // Built from currentDomain, so a domain must be applied first; both callers apply one
        // before calling this.
        String url = currentDomain.getTms_url() + "/tms/ucUser/forgetPwdUxin.do";
        Intent intent = new Intent(this, UXinPublicWebActivity.class);
        intent.putExtra("url", url);
        //标明在其他应用中使用
        intent.putExtra("isOtherApp", true);
        startActivity(intent);
    }

    /**
     * 显示选择域名对话框
     */
    @Deprecated
    private void pickDomain() {
        showDomainPicker(true);
    }

    /**
     * 使用账号和密码登陆
     */
    private void loginWithInput() {
        // Only the account text is sent here; the password is used later by loginWithPassword.
        requestLogin(accountInput.getText().toString());
    }

    /**
     * 是否没有域名
     */
    @Deprecated
    private boolean hasNoDomains() {
        return domainList == null || domainList.size() == 0;
    }

    /**
     * 获取域名列表并缓存
     */
    @Deprecated
    private void loadDomains() {
        // Fills the static domainList without an error listener, so a failed request leaves the
        // list as it was.
        UserApi.getDomains(getContext(), new Response.Listener<List<Domain>>() {
            @Override
            public void onResponse(List<Domain> domains) {
                handleDomains(domains);
            }

            public void handleDomains(List<Domain> domains) {
                domainList = domains;
            }
        }, null);


    }

    /**
     * 获取域名列表
     */
    @Deprecated
    private void fetchDomainsThenPick() {
        // A list that is already present, even an empty one, is shown at once; only null triggers
        // a fetch.
        if (domainList != null) {// 已有域名，就直接显示
            pickDomain();
        } else {// 访问网络获取域名
            showProgressDialog("提示", "正在获取域名列表...");
            UserApi.getDomains(getContext(), new Response.Listener<List<Domain>>() {
                @Override
                public void onResponse(List<Domain> domains) {
                    handleDomains(domains);
                }

                public void handleDomains(List<Domain> domains) {
                    dismissProgress();
                    domainList = domains;
                    pickDomain();
                }
            }, getDefaultErrorListener());

        }
    }

    /**
     * EventBus delivers WeChat authorization results here because the activity registered in
     * onCreate; errCode 0 with a non-blank code starts the token exchange, and any other errCode
     * shows the event's message.
     */
    public void onEvent(WXAuthEvent event) {
        if (event.errCode == 0) {
            if (!StringUtil.isBlank(event.code))
                requestWeixinToken(event.code);
        } else {
            showMessage(event.errMessage);
        }
    }

    /**
     * Login key from the WeChat web flow; both name and key must be non-blank, and then the
     * password login's listeners handle the result, with an empty password argument.
     */
    public void onEvent(WxLoginEvent event) {
        if (!StringUtil.isBlank(event.loginName) && !StringUtil.isBlank(event.loginKey)) {
            showProgressText("登录中，请稍后");
            UserApi.loginByKey(getContext(), event.loginName, "", event.loginKey, userListener, errorListener, userLocalProcessor);
        }
    }

    /**
     * 打开相应域名上的微信登陆界面
     */
    private void openWeixinLogin(Domain domain, String access_token, String openid) {
        // 修改当前域名
        currentDomain = domain;
        // Switches the global endpoints to this domain before the web page loads, so later calls
        // use the WeChat user's area.
        applyDomainConfig(currentDomain);//修改当前应用配置
        String tms_url = currentDomain.getSso_url();
        String wx_login_path = getString(R.string.sso_wx_login_url);
        String areaCode = currentDomain.getAreaCode();
        Intent intent = new Intent();
        intent.putExtra("title", getString(R.string.wei_xin_login_title));
        intent.setClass(getContext(), UXinPublicWebActivity.class);
        // The page URL joins the SSO host and a path resource, with the token, openid and area
        // code as query parameters.
        intent.putExtra("url", tms_url + wx_login_path + "?token=" + access_token + "&openid=" + openid + "&areacode=" + areaCode);
        startActivity(intent);
    }

    /**
     * 清除缓存的用户账号信息
     */
    private void clearAccountCache() {
        // Each call creates a new session manager on the application context; resetAuthInfo clears
        // the stored auth data.
        UserSessionManager userSessionManager = new UserSessionManager(getApplicationContext());
        userSessionManager.resetAuthInfo();
    }

    /**
     * 登陆成功后调用，请求用户后台信息更新缓存
     */
    private void refreshAccountCache() {
        UserSessionManager userSessionManager = new UserSessionManager(getApplicationContext());
        // Asks a new session manager to reload the student info after sign-in.
        userSessionManager.reloadStudentInfo();
    }

    /**
     * Downloads the contact groups; both outcomes store the update flag and open the next screen
     * unless the activity is finishing.
     */
    protected void updateFromServer() {
        showProgressText("正在更新通讯录,请稍后...");
        ContactApi.loadGroups(getContext(), updateListener, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                String message = "无数据或服务不可达";
                // Network-level errors get the helper's specific text; all other errors keep the
                // default no-data message.
                if ((error instanceof NetworkError) || (error instanceof NoConnectionError)) {
                    ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
                    String msg = errorMessageHelper.getErrorMessage(getContext(), error);
                    message = msg;
                }
                showMessage(message);

                // 更新数据失败，则记录更新失败标记
                currentUser.setFlag_of_updating("true");
                // Storing "true" marks the contact update as failed in the local user record.
                ProcessUtil.updateUser(getContext(), currentUser);
                // Picks the next screen the same way as the success path: the first use of a role
                // opens NavigateActivity with the role type, and every other case opens
                // MainActivity.
                if (isFinishing())
                    return;
                if (currentUser != null && isFirstUse(currentUser.getType())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", currentUser.getType());
                    openActivityWithExtras(NavigateActivity.class, bundle);
                } else
                    openActivity(MainActivity.class);
                finish();
            }
        });
    }

    /**
     * 调用服务器接口登陆
     *
     * @param userName 用户帐号
     * @param password 用户密码
     */
    protected void loginWithPassword(String userName, String password) {
        // userLocalProcessor stores the user, userListener continues on the UI thread, and
        // errorListener handles failures.
        showProgress(R.string.logining_tip);
        UserApi.login(getContext(), userName, password, userListener, errorListener, userLocalProcessor);
    }


    /**
     * Six-second countdown with one-second ticks for the consent button; each tick shows whole
     * seconds left by integer division, e.g. 5999 ms left shows 5, and onFinish restores the
     * button.
     */
    CountDownTimer countDownTimer = new CountDownTimer(6 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // The button is looked up on every tick because the dialog may not have created it
            // yet; a null dialog or button skips that tick.
            if (agreeDialog != null) {
                Button btnAgree = agreeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btnAgree != null) {
                    btnAgree.setEnabled(false);
                    String countStr = String.valueOf((millisUntilFinished / 1000L));
                    btnAgree.setText(String.format(getString(R.string.user_info_agree_format), countStr));
                }
            }
        }

        @Override
        public void onFinish() {
            if (agreeDialog != null) {
                Button btnAgree = agreeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btnAgree != null) {
                    btnAgree.setEnabled(true);
                    btnAgree.setText(R.string.user_info_agree);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the area-selection result is handled; its result extra holds the area as JSON.
        switch (requestCode) {
            case REQUEST_SELECT_AREA:
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        Gson gson = new Gson();
                        selectedArea = gson.fromJson(data.getStringExtra("result"), SelectArea.class);
                        areaText.setText(this.selectedArea.getName());
                        // Persisted so onCreate can restore it next time; choosing an area here
                        // does not resolve its domain yet.
                        PreferencesUtils.putString(getContext(), "select_area_key", gson.toJson(selectedArea));
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }
                }
                break;
        }
    }

    /**
     * Any row in the group-friend table counts as stored contacts; a database error counts as
     * none.
     */
    protected boolean hasFriendGroupData() {
        String sql = "select * from t_groupFriend limit 1";
        try {
            AppDatabase db = AppDatabase.getInstance(this);
            boolean hasFriendData = db.hasResults(sql);
            return hasFriendData;
        } catch (Exception e) {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ecom_login_layout);
        TrackingReporter.trackPageView(this, "__VCOM_ANALYTICS_PV", "ecom_signin_page", "", "", SignInActivity.class.getName(), "登录");
        // set up views and listeners
        accountInput = (EditText) this.findViewById(R.id.uname);
        passwordInput = (EditText) this.findViewById(R.id.pword);
        areaText = (TextView) findViewById(R.id.tv_selected_area);
        // The saved login name is the default, but an extras bundle replaces it with its user_name
        // even when that extra is missing, which leaves the field empty.
        String user_name = PreferencesUtils.getString(this, "login_name");
        //获取用户名数据
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            user_name = bundle.getString("user_name");
            String error_msg = bundle.getString("error_msg");
            String ls = StringUtil.getNotNullStr(error_msg);
            // A non-empty error_msg extra is shown when the screen opens.
            if (ls.length() > 0) {
                showMessage(error_msg);
            }
        }
        if (user_name != null && user_name.trim().length() > 0) {
            accountInput.setText(user_name);
            // Puts the cursor at the end of the prefilled name.
            accountInput.setSelection(user_name.length());
        } else {
            accountInput.setText("");
        }

        roleLayout = (LinearLayout) findViewById(R.id.ll_select_role);
        roleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SignInActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_role", "角色", "", "", SignInActivity.class.getName(), "登录");
                String name = StringUtil.getNotNullStr(accountInput.getText().toString());
                String pwd = StringUtil.getNotNullStr(passwordInput.getText().toString());
                // The role lookup needs both fields and an area before the domain is resolved and
                // the account is looked up.
                if (name.equals("") || pwd.equals("")) {//没有填写账号密码不能点击
                    showToast(R.string.empty_account);
                    return;
                }
                if (selectedArea == null) {
                    showToast(R.string.select_area_tip);
                    return;
                }
                //根据区域获取域名
                fetchDomainAndLogin(true);
            }
        });

        //按钮事件监听
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SignInActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_login", "登录", "", "", SignInActivity.class.getName(), "登录");
                String name = StringUtil.getNotNullStr(accountInput.getText().toString());
                String pwd = StringUtil.getNotNullStr(passwordInput.getText().toString());
                if (name.equals("") || pwd.equals("")) {//没有填写账号密码不能点击
                    showToast(R.string.empty_account);
                    return;
                }
                if (selectedArea == null) {
                    showToast(R.string.select_area_tip);
                    return;
                }
                // Submit also needs a role from the role lookup; the login uses that role's
                // register name rather than the typed account.
                if (selectedFriend == null) {
                    showMessage("请先选择登录角色");
                    return;
                }
                loginWithPassword(selectedFriend.getRegisterName(), passwordInput.getText().toString().trim());
            }

        });
        //微信登录
        findViewById(R.id.ll_wechat_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SignInActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_wx_login", "微信登录", "", "", SignInActivity.class.getName(), "登录");
                if (selectedArea == null) {
                    showToast(R.string.select_area_tip);
                    return;
                }
                // Requests WeChat authorization; the result comes back later as a WXAuthEvent.
                WeChatShare.getInstance(getContext()).shareLogin();
            }

        });

        //手机一键注册
        findViewById(R.id.tv_phone_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SignInActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_register", "新用户注册", "", "", SignInActivity.class.getName(), "登录");
                // Debug builds use the debug registration URL resource.
                String url = BaseApi.getFirstUrl(getContext(), Init.isDebug ? R.string.phone_register_debug_url : R.string.phone_register_url);
                Intent intent = new Intent();
                intent.putExtra("url", url);
                intent.putExtra("webTitle", true);
                intent.setClass(getContext(), UXinPublicWebActivity.class);
                startActivity(intent);
            }
        });

        //学生卡、教育卡注册：先取所选区域的域名
        findViewById(R.id.tv_card_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedArea == null) {
                    showToast(R.string.select_area_tip);
                    return;
                }
                // This path always fetches the domain and skips AreaDomainCache, then applies it
                // before routing to the registration role screen.
                UserApi.getDomainById(selectedArea.getId(), getContext(), new Response.Listener<Domain>() {
                    @Override
                    public void onResponse(Domain domain) {
                        if (domain == null)
                            return;
                        currentDomain = domain;
                        applyDomainConfig(domain);
                        RouteNavigator.navigate("/register/ChoseRoleActivity");
                    }
                }, getDefaultErrorListener());
            }
        });

        //扫描登陆
        findViewById(R.id.ll_scan_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SignInActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_scan_class_qrcode", "扫班级二维码登录", "", "", SignInActivity.class.getName(), "登录");
                Intent i = new Intent(getContext(), ZbarActivity.class);
                startActivity(i);
            }
        });

        // 忘记密码
        findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SignInActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_forget_pwd", "忘记密码", "", "", SignInActivity.class.getName(), "登录");
                fetchDomainForForgetPwd();
            }
        });

        //        查看密码
        CheckBox toggleBtn = (CheckBox) findViewById(R.id.toggle_show_pwd);
        toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {    //显示密码
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else { //隐藏密码
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation resets the cursor, so it is moved back to the end.
                passwordInput.setSelection(passwordInput.getText().toString().length()); //Set cursor to the end fo EditText
            }
        });
        //选择区域
        findViewById(R.id.ll_select_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SignInActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_region", "区域", "", "", SignInActivity.class.getName(), "登录");
                // The result arrives in onActivityResult under REQUEST_SELECT_AREA.
                RouteNavigator.navigateForResult(SignInActivity.this, "/register/SelectAreaActivity", REQUEST_SELECT_AREA);
            }
        });
        //加载已保存的区域
        String areaJson = PreferencesUtils.getString(getContext(), "select_area_key", "");
        // A saved area starts domain resolution in auto-login mode, which signs in only when the
        // launch extras ask for it.
        if (!StringUtil.isBlank(areaJson)) {
            Gson gson = new Gson();
            selectedArea = gson.fromJson(areaJson, SelectArea.class);
            fetchDomainAndLogin(false);
        }

        WeChatShare.getInstance(this);
        // Paired with the unregister in onDestroy; without that call the bus keeps a reference to
        // the finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (messageDialog != null)
            messageDialog = null;
        // Cancelling stops pending ticks from touching the consent dialog after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
