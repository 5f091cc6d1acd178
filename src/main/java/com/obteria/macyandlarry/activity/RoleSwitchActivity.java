/*
 * Switches the signed-in account to another linked account and then routes to the right screen.
 * onCreate reads the stored user into savedUser and signs off the analytics profile. If the intent
 * carries a Friend under "swith_role", it starts a login with that Friend's register name and
 * password. UserApi.login gets three callbacks: localUserProcessor persists the new user,
 * loginListener loads session and contact data, and loginErrorListener returns to SignInActivity.
 * After a successful login, a non-empty t_groupFriend table leads straight to MainActivity.
 * Otherwise syncContacts runs, and both of its outcomes open NavigateActivity for a first-time
 * role or MainActivity, then finish.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.ActivityStackManager;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.parser.AuthorInfoParser;
import com.obteria.macyandlarry.api.UserApi;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.umeng.analytics.MobclickAgent;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

/**
 * Shows only a waiting layout and a progress dialog; every successful or failed path ends by
 * opening another activity and calling finish.
 */
public class RoleSwitchActivity extends Activity{
    /**
     * Copied from the switch Friend before login starts, so localUserProcessor can put it on the
     * returned user.
     */
    private String password;
    /**
     * User stored before the switch, read in onCreate before handleIntentExtras so it is set when
     * localUserProcessor copies its domain.
     */
    private User savedUser;
    private Context context ;
    /**
     * Holds only the most recently shown dialog; dismissProgressDialog closes this one.
     */
    private ProgressDialog progressDialog;
    /**
     * Account being switched to; loginErrorListener reads its register name to prefill the sign-in
     * screen.
     */
    private Friend switchFriend;

    /**
     * Set by loginListener and read later by updateListener and the sync error listener.
     */
    protected User currentUser;
    protected Response.Listener<User> loginListener = new Response.Listener<User>() {
        @Override
        public void onResponse(User response) {
            // 匹配登录友盟账号
            MobclickAgent.onProfileSignIn(response.getRegisterName());
            currentUser = response;
            ProcessUtil.updateUser(getActivityContext(), currentUser);
            // With a yjt_response, author info is parsed into CacheManager; without one, auth info
            // is reset through UserSessionManager instead.
            if(!TextUtils.isEmpty(currentUser.getYjt_response())) {
                try {
                    // Parse failures are only logged, so a bad payload does not stop the switch.
                    CacheManager.setAuthorInfo(new AuthorInfoParser().parse(currentUser.getYjt_response()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("yjt_resonse parser fail.");
                }
            }else {
                loadSessionData();
            }
            // Student info is reloaded in both branches above.
            loadContactData();
            dismissProgressDialog();

            // 如果已经更新过联系人，直接进入主界面；如果还从未更新过，显示更新联系人
            if (isDatabaseReady()) {
                // 进入主界面
                openActivity(MainActivity.class);
                // Only this branch finishes here; on the sync path the sync callbacks call finish.
                finish();
            } else {
                syncContacts();
            }
        }
    };

    /**
     * Success callback of ContactApi.loadGroups: marks the sync done, refreshes the profile and
     * routes onward.
     */
    protected Response.Listener<Void> updateListener = new Response.Listener<Void>() {

        // Saves the profile loaded after sync through ProcessUtil.updateUser; unlike
        // localUserProcessor it sets no password or domain.
        private LocalProcessor<User> userProcessor = new LocalProcessor<User>() {

            public void saveLocalUser(Context context, User user) {
                // 更新配置表中的当前用户
                ProcessUtil.updateUser(context, user);
            }

            @Override
            public void save2Local(Context context, User data) {
                // 更新配置表中的当前用户
                saveLocalUser(context, data);
            }
        };

        @Override
        public void onResponse(Void response) {
            dismissProgressDialog();
            // "false" marks that contacts were synced; the sync error path stores "true" instead.
            currentUser.setFlag_of_updating("false");
            ProcessUtil.updateUser(getActivityContext(), currentUser);
            ContactApi.loadUserProfile(getActivityContext(), null, null, userProcessor);
            // isFirstUse defaults to true, so a role with no stored flag is sent to
            // NavigateActivity with its type.
            if (currentUser != null && isFirstUse(currentUser.getType())) {
                Bundle bundle = new Bundle();
                bundle.putString("type", currentUser.getType());
                openActivity(NavigateActivity.class, bundle);
            } else {
                openActivity(MainActivity.class);
            }
            finish();
        }
    };
    /**
     * Given to UserApi.login to persist the logged-in user locally.
     */
    protected LocalProcessor<User> localUserProcessor = new LocalProcessor<User>() {

        public void saveLocalUser(Context context,User user) {
            user.setPassword(password);
            // Runs after the password is set, because saveRelationAccount copies
            // user.getPassword() into the matching relation entry.
            saveRelationAccount(user);
            LogUtil.i("登录用户名:" +user.getRegisterName() + "当前进程:" + (android.os.Process.myPid()));
            // The new user keeps the domain of the user that was signed in before the switch.
            user.setDomain(savedUser.getDomain());


            ProcessUtil.addUser(getActivityContext(), user);




        }

        @Override
        public void save2Local(Context context, User data) {
            saveLocalUser(context, data);
        }

        // Updates the stored relation-account list for this mobile and register name. Empty JSON
        // returns at once, and lists of zero or one entry are left as they are. Parse errors are
        // printed and ignored. Example: [A, B, C] with the current user matching B becomes [A, C,
        // B], with B's pwd replaced, written back under "relation_account_info".
        private void saveRelationAccount(User currentUser) {
            String relationAccountJson = AttachmentOpener.getRelationAccountInfo(getActivityContext(), currentUser.getMobile(), currentUser.getRegisterName());
            // 关联帐号信息含有密码，不输出其内容
            System.out.println("changeRole");
            if (TextUtils.isEmpty(relationAccountJson)) {
                return;
            }
            TypeToken<List<Friend>> typeToken = new TypeToken<List<Friend>>() {
            };
            try {
                List<Friend> mAccountList = GsonUtil.fromJson(relationAccountJson, typeToken);
                if (mAccountList != null && mAccountList.size()>1) {
                    // 検索
                    for (int i = 0; i < mAccountList.size(); i++) {
                        Friend friend = mAccountList.get(i);
                        if (isSameAccount(currentUser, friend)) {
                            // 同じアカウント
                            friend.setPwd(currentUser.getPassword());
                            // 最後に格納
                            mAccountList.remove(friend);
                            mAccountList.add(friend);
                            PreferencesUtils.putString(getActivityContext(), "relation_account_info", GsonUtil.toJson(mAccountList));
                            // Stops the loop right after the list was changed and saved.
                            break;
                        }
                    }
                }
            } catch (DataParseError de) {
                de.printStackTrace();
            }
        }
    };

    /**
     * On login failure, shows the error and opens SignInActivity with the message and the switch
     * account's register name, then finishes.
     */
    protected Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            dismissProgressDialog();
            String message = new ErrorMessageHelper().getErrorMessage(getActivityContext(), error);
            showToast(message);
            Bundle bundle = new Bundle();
            bundle.putString("error_msg", message);
            bundle.putString("user_name", switchFriend.getRegisterName());
            openActivity(SignInActivity.class, bundle);

            finish();
        }
    };
    /**
     * Accounts match by userId only; a null user never matches.
     */
    private boolean isSameAccount(User currentUser, Friend f) {
        if(currentUser == null){
            return false;
        }
        return f.getUserId().equals(currentUser.getUserId());
    }
    /**
     * Resets stored auth info; used only when the login response has no yjt_response.
     */
    private void loadSessionData() {
        UserSessionManager userSessionManager = new UserSessionManager(this.getActivityContext());
        userSessionManager.resetAuthInfo();
    }
    private void saveLoginName(String loginName) {
        PreferencesUtils.putString(this, "login_name", loginName);
    }

    /**
     * Reloads student info through UserSessionManager.
     */
    private void loadContactData() {
        UserSessionManager userSessionManager = new UserSessionManager(this.getActivityContext());
        userSessionManager.reloadStudentInfo();
    }

    /**
     * 当前用户是否首次使用此帐号登录
     */
    private boolean isFirstUse(String type) {
        // Only the teacher role from Init uses the teacher key; any other type, null included,
        // reads the parent key.
        if (Init.getInstance().getRoleTeacher().equals(type)) {
            return PreferencesUtils.getBoolean(getActivityContext(), "is_frist_teacher_use", true);
        }
        return PreferencesUtils.getBoolean(getActivityContext(), "is_frist_parent_use", true);
    }
    /**
     * Login starts only here: with no extras, or no Friend under the "swith_role" key as spelled,
     * the activity just stays on the waiting layout.
     */
    private void handleIntentExtras() {
        if(this.getIntent().getExtras() == null){return;}
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {

            switchFriend = (Friend) bundle.getSerializable("swith_role");
            if(switchFriend == null){return;}
            password = switchFriend.getPwd();
            showProgressDialog(R.string.waiting);
            // startLogin turns a null password into an empty string.
            startLogin(switchFriend.getRegisterName(),switchFriend.getPwd());
        }
    }
    /**
     * The int arguments of these overloads are string resource ids, and all of them end in the
     * three-argument version.
     */
    protected ProgressDialog showProgressDialog(int title, int message) {
        return showProgressDialog(getResources().getString(title), getResources().getString(message), null);
    }
    protected ProgressDialog showProgressDialog(int message) {
        return showProgressDialog(null, getResources().getString(message), null);
    }
    protected ProgressDialog showProgressDialog(String message) {
        return showProgressDialog(null, message, null);
    }
    protected ProgressDialog showProgressDialog(int title, String message) {
        return showProgressDialog(getResources().getString(title), message, null);
    }
    protected ProgressDialog showProgressDialog(String title, String message) {
        return showProgressDialog(title, message, null);
    }
    /**
     * Back can cancel the dialog, which then calls cancelListener, while a touch outside it does
     * nothing.
     */
    protected ProgressDialog showProgressDialog(String title, String message, DialogInterface.OnCancelListener cancelListener) {
        progressDialog = ProgressDialog.show(this,title, message, true, true);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
    /**
     * Can be called when no dialog exists or it is already closed.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    protected void startLogin(String loginName, String loginPassword) {
        String pwd = loginPassword == null ? "" : loginPassword;
        UserApi.login(getActivityContext(), loginName, pwd, loginListener, loginErrorListener, localUserProcessor);
    }
    /**
     * Shows a dialog and loads groups. The error path picks a message, marks the user as still
     * needing an update ("true"), and routes the same way as updateListener.
     */
    protected void syncContacts() {
        showProgressDialog("正在更新通讯录,请稍后...");
        // 載入通訊錄
        ContactApi.loadGroups(this.getActivityContext(), updateListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                String message;
                // Network errors get the helper's message; every other error shows a fixed no-data
                // text.
                if (error instanceof NetworkError || error instanceof NoConnectionError) {
                    message = new ErrorMessageHelper().getErrorMessage(getActivityContext(), error);
                } else {
                    message = "无数据或服务不可达";
                }
                showToast(message);
                currentUser.setFlag_of_updating("true");
                ProcessUtil.updateUser(getActivityContext(), currentUser);
                if (currentUser != null && isFirstUse(currentUser.getType())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", currentUser.getType());
                    openActivity(NavigateActivity.class, bundle);
                } else {
                    openActivity(MainActivity.class);
                }

                finish();
            }
        });
    }
    protected void showToastFromResource(int msgId) {
        showToast(this.getActivityContext().getString(msgId), Toast.LENGTH_SHORT);
    }
    protected void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }
    /**
     * Opens an explicit activity; extras are added only when a bundle is given.
     */
    protected void openActivity(Class<?> cls, Bundle bundle) {
        Intent i = new Intent(this, cls);
        if (bundle != null) {
            i.putExtras(bundle);
        }
        startActivity(i);
    }

    protected void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * 系统吐司
     *
     * @param message  信息
     * @param duration 显示时间
     */
    protected void showToast(String message, int duration) {
        Toast.makeText(this.getActivityContext(), message, duration).show();
    }

    protected void openAction(String action) {
        openAction(action, null);
    }

    /**
     * 跳转到指定的活动
     */
    protected void openAction(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * 判断数据是否已经存在数据库
     */
    protected boolean isDatabaseReady() {

        // Any exception counts as not ready, which leads the caller to run syncContacts.
        try {
            AppDatabase db = AppDatabase.getInstance(this);
            return db.hasResults("select * from t_groupFriend limit 1");
        } catch (Exception e) {
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.role_switch_waiting_layout);
        context = this;
        savedUser = ProcessUtil.getUser(context);

        // 切换身份，清除信息
        MobclickAgent.onProfileSignOff();
        ActivityStackManager.getInstance().addActivity(this);

        // Runs last, after savedUser and context are set, because it starts the login.
        handleIntentExtras();
    }
    protected boolean hasIntentExtra(String key) {
        // Returns false when there is no intent.
        if(this.getIntent() != null){
           return this.getIntent().hasExtra(key);
        }
        return false;
    }
    //获取当前Activity
    protected final Context getActivityContext() {
        // Anonymous listeners call this to get the activity as a Context.
        return this;
    }
    /**
     * Pause and resume report the analytics session for this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
