package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.TrackingReporter;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.ActivityStackManager;
import com.obteria.macyandlarry.activity.homework.HWListOfTeacherActivity;
import com.obteria.macyandlarry.activity.homework.HomeWorkActivity;
import com.obteria.macyandlarry.activity.messages.AssessmentActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.business.SchoolNoBusiness;
import com.obteria.macyandlarry.business.PushManager;
import com.obteria.macyandlarry.business.SessionTracker;
import com.obteria.macyandlarry.business.event.ContactsSyncStateEvent;
import com.obteria.macyandlarry.business.version.VersionChecker;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.UserBuyInfo;
import com.obteria.macyandlarry.entity.UxinVersion;
import com.obteria.macyandlarry.fragment.ConfirmDialog;
import com.obteria.macyandlarry.loader.MainLoader;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.service.StartMsgPushService;
import com.obteria.macyandlarry.service.analytics.ActivityRegistry;
import com.obteria.macyandlarry.service.analytics.Analytics;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.NotificationsUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.widget.MyRadioGroup;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.HttpResult;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.http.listener.LocalProcessor;
import com.obteria.macyandlarry.util.DensityUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.activity.SelectCityActivity;
import com.valrivel.register.activity.SelectClassActivity;
import com.valrivel.register.activity.SelectSchoolActivity;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.entity.AcountInfo2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class MainActivity extends TabActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Titles double as tab tags: setupTabs registers each tab under its title and the radio
     * listener switches by tag, so the order must match tabClasses and the radio cases, index 0 to
     * 3.
     */
    private static String[] tabTitles = {"学习中心", "智学助手", "消息", "我的"};
    /**
     * Static and filled in onCreate before setupTabs runs; every slot must be set by then, or
     * getTabIntent builds an Intent with no target class.
     */
    private static Class<?>[] tabClasses = new Class[4];
    private final String tag = MainActivity.class.getSimpleName();
    /**
     * One request code is shared by the city, school and class screens; onActivityResult tells
     * them apart only by the "selected" extra.
     */
    private static final Integer requestCode = 1229;
    AlertDialog completeInfoDialog;
    private TabHost tabHost;
    private MyRadioGroup tabRadioGroup;
    private MessageDao dbHelper;
    private int[] messageTypes = new int[]{6, 7, 9};
    private PendingIntent pendingIntent;
    private Context context;
    private UserSessionManager tipSettings;

    /**
     * The index must be within 0..3 and the slot already filled from onCreate.
     */
    private Intent getTabIntent(int index) {
        return new Intent(MainActivity.this, tabClasses[index]);
    }

    /**
     * Only the first missing piece is requested, checked in the order area, school, class. Each
     * screen comes back through onActivityResult. When all three are present, nothing is launched.
     */
    private void completeSsoInfo(SSOAuthInfo authInfo) {
        if (authInfo.getAreaInfo() == null) {
            Intent selectCityIntent = new Intent(this, SelectCityActivity.class);
            selectCityIntent.putExtra("isFromSetting", true);
            startActivityForResult(selectCityIntent, requestCode);
            return;
        }
        if (StringUtil.isEmpty(authInfo.getSchoolId())) {
            Intent intent = new Intent(this, SelectSchoolActivity.class);
            // Area info is non-null here because of the first check.
            intent.putExtra("areaId", authInfo.getAreaInfo().areaId);
            intent.putExtra("isFromSetting", true);
            startActivityForResult(intent, requestCode);
            return;
        }
        if ((authInfo.schoolClasses == null) || authInfo.schoolClasses.size() == 0) {
            Intent classIntent = new Intent(this, SelectClassActivity.class);
            classIntent.putExtra("school_id", authInfo.getSchoolId());
            classIntent.putExtra("isFromSetting", true);
            startActivityForResult(classIntent, requestCode);
            return;
        }
    }

    /**
     * A fixed loader id lets initLoader reuse an existing loader instead of starting a second one;
     * the counts arrive in onLoadFinished.
     */
    private void initLoader2() {
        final int LOADER_TAB_TIP_ID = 0;
        getLoaderManager().initLoader(LOADER_TAB_TIP_ID, null, this);
    }

    private void placeholder() {

    }

    /**
     * 设置tabs
     */
    private void setupTabs() {
        RadioButton main_tab_zy = (RadioButton) this.findViewById(R.id.main_tab_zy);
        Drawable drawable = getResources().getDrawable(R.drawable.tab_item_homework);
        // setCompoundDrawables draws with the bounds set here, so the icon size comes from these
        // dp values converted to pixels, not from the image's own size.
        drawable.setBounds(0, 0, DensityUtil.dip2px(this, 22), DensityUtil.dip2px(this, 20));
        main_tab_zy.setCompoundDrawables(null, drawable, null, null);

        RadioButton main_tab_edu_app = (RadioButton) this.findViewById(R.id.main_tab_edu_app);
        drawable = getResources().getDrawable(R.drawable.tab_item_trade);
        drawable.setBounds(0, 0, DensityUtil.dip2px(this, 22), DensityUtil.dip2px(this, 20));
        main_tab_edu_app.setCompoundDrawables(null, drawable, null, null);


        RadioButton main_tab_chat = (RadioButton) this.findViewById(R.id.main_tab_chat);
        drawable = getResources().getDrawable(R.drawable.tab_item_chat);
        drawable.setBounds(0, 0, DensityUtil.dip2px(this, 22), DensityUtil.dip2px(this, 20));
        main_tab_chat.setCompoundDrawables(null, drawable, null, null);

        RadioButton main_tab_me = (RadioButton) this.findViewById(R.id.main_tab_me);
        drawable = getResources().getDrawable(R.drawable.tab_item_settings);
        // The settings icon is 19dp wide, while the other three are 22dp.
        drawable.setBounds(0, 0, DensityUtil.dip2px(this, 19), DensityUtil.dip2px(this, 20));
        main_tab_me.setCompoundDrawables(null, drawable, null, null);

        tabHost = getTabHost();
        for (int i = 0, len = tabClasses.length; i < len; i++) {
            TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i])
                    .setIndicator(tabTitles[i])
                    .setContent(getTabIntent(i));
            tabHost.addTab(spec);
        }

        tabRadioGroup = (MyRadioGroup) findViewById(R.id.main_radiogroup);
        // Each radio id is tracked first, then mapped to the tab tag at the same index in
        // tabTitles.
        tabRadioGroup.setOnCheckedChangeListener(new MyRadioGroup.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.main_tab_zy:

                        TrackingReporter.trackButtonClick(MainActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_main_tab", "首页", "", "", MainActivity.class.getName(), "首页");


                        tabHost.setCurrentTabByTag(tabTitles[0]);
                        break;
                    case R.id.main_tab_edu_app:
                        TrackingReporter.trackButtonClick(MainActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_zhixuezhushou_tab", "智学助手", "", "", MainActivity.class.getName(), "智学助手");
                        tabHost.setCurrentTabByTag(tabTitles[1]);
                        break;
                    case R.id.main_tab_chat:
                        TrackingReporter.trackButtonClick(MainActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_chat_tab", "聊天", "", "", MainActivity.class.getName(), "聊天");
                        tabHost.setCurrentTabByTag(tabTitles[2]);
                        break;
                    case R.id.main_tab_me:
                        TrackingReporter.trackButtonClick(MainActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_my_tab", "我的", "", "", MainActivity.class.getName(), "我的");
                        tabHost.setCurrentTabByTag(tabTitles[3]);
                        break;
                    default:
                        break;
                }

            }
        });
        // 默认选中第一个tab
        ((RadioButton) tabRadioGroup.findViewById(R.id.main_tab_zy)).toggle();

        // The receiver is registered before the broadcast below so that this first "showtabtip" is
        // received. It must be unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("showtabtip");
        this.registerReceiver(tabTipReceiver, intentFilter);
        // This broadcast carries no "checkedId", so the receiver reads 0 and changes no tab.
        Intent intent = new Intent("showtabtip");
        intent.putExtra("info", "main_tab_chat");
        this.sendBroadcast(intent);

    }

    /**
     * 更新账号角色信息
     */
    private void refreshAccountInfo() {
        try {
            AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(this);
            // Teachers go through orderEdu first, and the cache is cleared only on a non-null
            // reply; on error the cache stays. Other roles, and no cached account, clear right
            // away.
            if (accountInfo != null && accountInfo.getRole() == AcountInfo2.RoleDefine.teacher) {// 角色,老师
                RegisterApi.orderEdu(this, new Response.Listener<CodeMessage>() {
                    @Override
                    public void onResponse(CodeMessage codeMessage) {
                        if (codeMessage != null) {
                            ActivityStack.getInstance().clearCache(MainActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            } else {
                ActivityStack.getInstance().clearCache(this);
            }
        } catch (Exception e) {
            // Any failure reading the account is only logged, and onCreate continues.
            e.printStackTrace();
        }
    }

    /**
     * 同步通讯录
     */
    private void syncUserData() {
        // The progress dialog stays until loadGroups reports success or failure. Both callbacks
        // dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("正在更新通讯录,请稍后...");
        progressDialog.show();

        // This user snapshot is taken before the request, and both callbacks write it back with
        // only the flag changed.
        final  User user = ProcessUtil.getUser(context);
        Response.Listener<Void> ls = new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // The flag is stored as the string "false" on success and "true" on failure.
                user.setFlag_of_updating("false");
                ProcessUtil.updateUser(context, user);
                ContactApi.loadUserProfile(context, null, null, new LocalProcessor<User>() {
                    @Override
                    public void save2Local(Context context, User resObj) {
                        ProcessUtil.updateUser(context, resObj);
                    }
                });
                // This dismisses without waiting for the profile reload started above.
                progressDialog.dismiss();
            }

        };
        ContactApi.loadGroups(context, ls, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                user.setFlag_of_updating("true");
                ProcessUtil.updateUser(context, user);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No result data, for example when the user backs out, only closes the dialog and skips
        // the sync.
        if (data == null) {
            if (this.completeInfoDialog != null) {
                this.completeInfoDialog.dismiss();
            }
            return;
        }
        // This assumes non-null data always carries extras. Only a confirmed selection blanks ut
        // on the cached auth info and resyncs contacts.
        if ((requestCode == MainActivity.requestCode) && data.getExtras().getBoolean("selected", false)) {
            if (this.completeInfoDialog != null) {
                this.completeInfoDialog.dismiss();
            }
            SSOAuthInfo authInfo = CacheManager.getAuthorInfo();
            if (authInfo != null) {
                authInfo.setUt("");
                CacheManager.setAuthorInfo(authInfo);
            }
            syncUserData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        if (ProcessUtil.getUser(this) == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
        } else {
            for (int i = 0; i < tabClasses.length; i++) {

                // Tab 0 depends on the role: the teacher homework list or the homework links. The
                // static array is rewritten on every create, so a changed role is picked up.
                if (ProcessUtil.getUser(this).getType().equals(Init.getInstance().getRoleTeacher())) {
                    tabClasses[0] = HWListOfTeacherActivity.class;
                } else {
                    tabClasses[0] = ZuoYeLinkActivity.class;
                }

                tabClasses[1] = TeachingApplistActivity.class;
                tabClasses[2] = ChatListActivity.class;
                tabClasses[3] = SettingActivity.class;
            }
            // The layout is chosen by isTeacher(), a different test from the type comparison
            // above.
            setContentView(ProcessUtil.getUser(this).isTeacher() ? R.layout.act_main_tab_teacher : R.layout.act_main_tab);
            dbHelper = new MessageDao();
            setupTabs();
            ActivityStackManager.getInstance().addActivity(this);
            Analytics.getInstance().trackPage(this, "主页");
            Intent pushService = new Intent(this, StartMsgPushService.class);
            startService(pushService);
        }

        //预加载通讯录数据
        new PreloadDataTask().execute(new Void[0]);
        //拉取SnSchool档案
        new SchoolListSyncTask().execute(new String[0]);
        new VersionChecker().checkUpdate(this);
        EventBus.getDefault().register(this);
        // The purchase check's tip comes back to tabTipReceiver, whose checkbox uses tipSettings.
        tipSettings = new UserSessionManager(this);
        tipSettings.checkNotifyBuy(new Response.Listener<UserBuyInfo>() {
            @Override
            public void onResponse(UserBuyInfo info) {
                if (info != null && info.getDetail().length() > 0) {
                    sendBroadcast(new Intent("showtabtip").putExtra("info", "dinggou_tongzhi_tip").putExtra("msg", info.getDetail()));
                }
            }
        });
        initLoader2();
        refreshAccountInfo();
        NotificationsUtils.checkNotification(this);
    }

    @Override
    public Loader<List<Long>> onCreateLoader(int id, Bundle args) {
        // MainLoader yields the List<Long> that updateTabTips expects.
        Loader<List<Long>> loader = new MainLoader(this);
        return loader;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if setupTabs never registered the
        // receiver, as on the sign-in path. The catch absorbs it.
        try {
            super.onDestroy();
            unregisterReceiver(tabTipReceiver);
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEvent(UxinVersion uxinVersion) {
        // The dialog appears only when the payload reports a newer version.
        if (uxinVersion.hasNewVersion) {
            showUpdateDialog(uxinVersion);
        }
    }

    public void onEvent(Object object) {
        // Contact sync state events reach this catch-all handler but are ignored here.
        if (object instanceof ContactsSyncStateEvent) {
            return;
        }

        if (object instanceof SSOAuthInfo) {
            final SSOAuthInfo authInfo = (SSOAuthInfo) object;
            // The dialog is built once and cannot be cancelled. Its button keeps the authInfo of
            // the event that built it, and later events only show it again.
            if (completeInfoDialog == null) {
                completeInfoDialog = new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT).setTitle(R.string.welcom_tip).setMessage(R.string.complete_sso_info_tip).setPositiveButton(R.string.complete_sso_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completeSsoInfo(authInfo);
                    }
                }).setCancelable(false).show();
            }
            this.completeInfoDialog.show();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateTabTips(loader, (List<Long>) data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Message message = (Message) bundle.getSerializable("message");
            if ((null != message)) {
                Intent messageIntent = null;
                // Types 14 and 4116 open nothing. 6 and 12 open notices, 7 opens homework, 20
                // opens the assessment, 5 opens the expert page and 11 opens the teacher
                // recommendation. Every other type opens the chat, with the sender passed as
                // "receiver_id".
                switch (StringUtil.parseInt(message.message_type)) {
                    case 14:
                    case 4116:// 不跳转
                        break;
                    case 6:
                    case 12:
                        messageIntent = new Intent(MainActivity.this, NoticesActivity.class);
                        break;
                    case 7:// 布置作业
                        messageIntent = new Intent(this, HomeWorkActivity.class);
                        messageIntent.putExtra("receiver_id", message.receiver_id);
                        break;
                    case 20://答题评价
                        messageIntent = new Intent(MainActivity.this, AssessmentActivity.class);
                        break;
                    case 5://专家详情
                        messageIntent = new Intent(MainActivity.this, ExpertRecommend.class);
                        break;
                    case 11://同步教学老师推荐
                        messageIntent = new Intent(MainActivity.this, TeacherRecommand.class);
                        break;
                    default:
                        messageIntent = new Intent(this, ChatDetailActivity.class);
                        messageIntent.putExtra("group_id", message.group_id);
                        messageIntent.putExtra("receiver_id", message.sender_id);
                        break;
                }
                if (null != messageIntent) {
                    // Every target gets the raw message_type string.
                    messageIntent.putExtra("message_type", message.message_type);
                    startActivity(messageIntent);
                }
            } else {
                // Resource ids are never 0, so 0 means no tab request. A non-zero id is broadcast
                // and handled by tabTipReceiver.
                int id = bundle.getInt("checkedId", 0);
                if (id != 0) {
                    AttachmentOpener.broadcastTabChecked(this, id);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        // Failures in tracking, session refresh or push restore are logged so that resuming the
        // activity does not crash.
        try {
            super.onResume();
            ActivityRegistry.getInstance().onResume(this);
            SessionTracker.refresh();
            PushManager.getInstance().restore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * The loader must deliver exactly three counts in the order chat, edu app, message. Null or
     * any other size leaves the badges unchanged.
     */
    public void updateTabTips(Loader<List<Long>> loader, List<Long> list) {
        if (list == null) {
            return;
        }
        if (list.size() != 3) {
            return;
        }
        Long chatCount = list.get(0);
        Long eduAppCount = list.get(1);
        Long msgCount = list.get(2);
        TextView tab_tip = (TextView) tabRadioGroup.findViewById(R.id.main_tab_chat_tip);
        if (chatCount > 0) {
            tab_tip.setVisibility(View.VISIBLE);
            // For example, 42 shows "42" and 150 shows "99+".
            tab_tip.setText(chatCount > 99 ? "99+" : chatCount + "");
        } else {// 不显示提示了
            tab_tip.setVisibility(View.GONE);
        }

        TextView tab_tip_edu_app = (TextView) tabRadioGroup.findViewById(R.id.main_tab_app_tip);
        if (eduAppCount > 0) {
            // The edu app badge is shown with no text, whatever the count.
            tab_tip_edu_app.setText("");
            tab_tip_edu_app.setVisibility(View.VISIBLE);
        } else {// 不显示提示了
            tab_tip_edu_app.setVisibility(View.GONE);
        }

        if (chatCount == 0 && eduAppCount > 0) {

        }
    }

    private BroadcastReceiver tabTipReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every "showtabtip" sender must include extras, because getExtras() is dereferenced
            // directly.
            if ("dinggou_tongzhi_tip".equals(intent.getExtras().getString("info"))) {
                final Dialog dialog = DialogUtil.getInstance().createNotitleCustoDialogInWindowCenter(context, R.layout.act_register_wenxintishi, Gravity.CENTER, 1);
                TextView showinfo = (TextView) dialog.findViewById(R.id.showinfo);
                showinfo.setText(intent.getExtras().getString("msg"));

                Button lijidenglu = (Button) dialog.findViewById(R.id.lijidenglu);
                lijidenglu.setText("确定");
                lijidenglu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                CheckBox cb_tip_never = (CheckBox) dialog.findViewById(R.id.cb_tip_never);
                cb_tip_never.setVisibility(View.VISIBLE);
                cb_tip_never.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking "never" stores false, the inverse of the box state.
                        tipSettings.updateNotifyBuy(!isChecked);
                    }
                });

                dialog.show();

            }

            // This runs for every broadcast, including the dialog case above. A missing
            // "checkedId" reads as 0 and is skipped.
            int checkedId = intent.getExtras().getInt("checkedId");
            if (checkedId != 0) {
                RadioButton radioButton = (RadioButton) MainActivity.this.findViewById(checkedId);
                if (radioButton != null && !radioButton.isActivated())
                    radioButton.toggle();
            }

        }
    };

    public void showUpdateDialog(final UxinVersion version) {

        // When force update is on, the negative label is blank instead of 以后再说. Request code 101
        // must match the check in the callback.
        ConfirmDialog confirmDialog = new ConfirmDialog(
                MainActivity.this, "温馨提示", "发现新版本", "立即更新",
                version.isIs_force_update_switch() ? "" : "以后再说", 101, new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onDialogResult(ConfirmDialog dialog, int which, boolean isOk) {
                if (which == 101) {
                    if (isOk) {
                        TrackingReporter.trackButtonClick(MainActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_update_comfirm", "立即更新", "", "", MainActivity.class.getName(), "易教");
                        Intent intent = new Intent(MainActivity.this, VersionUpdateDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("uxinVersion", version);
                        intent.putExtras(bundle);
                        MainActivity.this.startActivity(intent);
                    } else {
                        TrackingReporter.trackButtonClick(MainActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_update_cancel", "以后再说", "", "", MainActivity.class.getName(), "易教");
                    }
                    // Both choices close the dialog after tracking.
                    dialog.dismiss();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * 拉取关注的学校号并保存到本地
     */
    private class SchoolListSyncTask extends FixedAsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected HttpResult fetchSchoolList(String... args) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                // The user id goes through desUserId before it is sent.
                map.put("userId", Init.getInstance().desUserId(ProcessUtil.getUser(MainActivity.this).getUserId()));
                String url = new BaseApi().getUrl(MainActivity.this, R.string.url_schoolno_getAllAttentionSchoolNo);
                HttpResult result = HttpRequester.getInstance().request(MainActivity.this, url, map,
                        AppConstants.DEFAULT_TIMEOUT_MS);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void saveSchoolList(HttpResult result) {
            try {
                // Only code 1 replaces the stored list. A null result from a failed fetch throws
                // here and is caught, so the table is left unchanged.
                if (result.getCode() == 1) {
                    List<SnSchool> list = new ArrayList<SnSchool>();
                    JSONArray jon = new JSONArray(result.getData());
                    list = SchoolNoBusiness.getInstance().parseSchools(jon);
                    // The table is emptied first, so the stored list mirrors the latest reply with
                    // no duplicates.
                    AppDatabase.getInstance(MainActivity.this).sqlExecSQL("delete from snschool");
                    AppDatabase.getInstance(MainActivity.this).insert(SnSchool.class, list);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because onCreate passes new String[0], so the varargs array is a
            // String[] at runtime.
            return fetchSchoolList((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            saveSchoolList((HttpResult) o);
        }
    }

    /**
     * 预加载通讯录数据
     */
    private class PreloadDataTask extends FixedAsyncTask {

        protected Node loadPreloadData(Void... args) {
            try {
                Node node = FriendsRepository.getInstance().loadRootNode(getApplicationContext());
                return node;
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.e("预加通讯录载数据失败");
            return null;
        }

        protected void onPreloadDone(Node node) {
            if (null != node) {
                LogUtil.i("预加通讯录载数据成功");
            } else {
                LogUtil.e("预加通讯录载数据失败");
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because onCreate passes new Void[0].
            return loadPreloadData((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPreloadDone((Node) o);
        }
    }


}
