/*
 * Shows a server-supplied grid of teaching apps in two sections and routes each tap to a screen, a
 * web page or single sign-on. onCreate builds the views and then requests the icon list; the first
 * data group fills the top grid and the second fills the bottom grid. Both groups pass through
 * applyAppStates, which sets each item's enabled flag from states stored by the local DBO. When
 * the DBO says an update is due, onResume runs background tasks that save red-dot states and
 * grants and then redraw both grids. EventBus is registered in onResume and unregistered in
 * onPause, so onEvent only receives page-open and PC events while the activity is in the
 * foreground; it shares the UPNPManagerUtil connection state with the click handlers.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.adapter.AdvertPagerAdapter;
import com.obteria.macyandlarry.adapter.TeachingAppSimpleAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.cloudfolder.CloudFolderActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PPTControlActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PhotoSharedActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.api.UserApi;
import com.obteria.macyandlarry.api.parent.ParentFriendNewsApi;
import com.obteria.macyandlarry.business.AppManager;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.config.AppCodeConfig;
import com.obteria.macyandlarry.database.AdvertisingDao;
import com.obteria.macyandlarry.database.JiaoXueYingYongDBO;
import com.obteria.macyandlarry.entity.AdvertisingInfo;
import com.obteria.macyandlarry.entity.AppItemState;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.model.ListItem;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.SystemUtil;
import com.obteria.macyandlarry.util.TeachingManagerUtil;
import com.obteria.macyandlarry.util.UPNPManagerUtil;
import com.obteria.macyandlarry.util.WifiHostBiz;
import com.ecom.TrackingReporter;
import com.valrivel.http.HttpResult;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.register.cache.DomainCache;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachingApplistActivity extends BaseActivity
{

    /**
     * Filled from the first data group. It stays null until the first successful response; a
     * refreshAdapters call before then makes applyAppStates throw inside its own try block, so
     * that section is skipped.
     */
    private List<ListItem> topApps;// 上层应用list

    /**
     * Filled from the second data group; setParentFriendFlag searches it for the item with code
     * 4114.
     */
    private List<ListItem> bottomApps;//底层应用list

    private List<ListItem> allApps;

    private GridView topGrid;// 上层应用格子

    private GridView bottomGrid;// 底层应用格子

    private GridView thirdGrid;


    private TeachingAppSimpleAdapter topAdapter;//上层适配器

    private TeachingAppSimpleAdapter bottomAdapter;// 底层适配器

    private TeachingAppSimpleAdapter thirdAdapter;

    private TextView topTitleView;// 上层应用标题

    private TextView bottomTitleView;//底层应用标题

    private LinearLayout topContainer;

    private AdvertPagerAdapter advertAdapter;

    // 底层整体View
    private LinearLayout bottomContainer;

    private User currentUser;

    private Context context;

    private AdvertisingInfo advertisingInfo;

    /**
     * Created in onCreate before any click can happen; checkAppPermission uses it for every tap in
     * either grid.
     */
    JiaoXueYingYongDBO appDbo;

    private AdvertisingDao advertisingDao;

    /**
     * Latest parent-circle news id taken from the server in handleNewsId; it is written to
     * preferences again when one of the single-sign-on apps is opened.
     */
    private String newsId;

    private Intent pendingIntent;

    /**
     * The confirm button starts the given screen even though no teaching machine is connected, per
     * the prompt's "start pairing" wording; cancel and dismiss only close the dialog.
     */
    private void showConnectPrompt(final Intent intent)
    {
        showAlertDialogWithButtons("提示", "照片共享/PPT控制需与教学机配合使用，请先开启教学机，点击确定开始配对！", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                startActivity(intent);
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }, new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });
    }


    /**
     * Both grids follow the same order: check the grant first, then dispatch by the item's code in
     * handleAppClick.
     */
    protected AdapterView.OnItemClickListener topItemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ListItem item = (ListItem)topAdapter.getItem(position);
            if (!checkAppPermission(item)) {
                return;
            }
            handleAppClick(item);
        }
    };

    protected AdapterView.OnItemClickListener bottomItemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ListItem item = (ListItem)bottomAdapter.getItem(position);
            if (!checkAppPermission(item)) {// 应用权限判断
                return;
            }
            handleAppClick(item);// 处理应用点击
        }
    };

    /**
     * Returns true when the DBO has no no-grant tip for the title; otherwise shows that tip with a
     * button to the order page and returns false so the click goes no further.
     */
    private boolean checkAppPermission(ListItem item)
    {

        // This write of noUpdateSign for the item's code runs before the grant check, so it
        // happens even when the tap is then refused.
        appDbo.updateCode(item.getCount(), new AppItemState().noUpdateSign);
        // 获取权限提示
        String noGrantTip = appDbo.getNoGrantTip(this, item.getTitle());
        if (noGrantTip.length() > 0) {
            // Read before the dialog is built and captured by the button listener; the order page
            // URL is the domain's TMS URL plus the my_order_pay_url string.
            final Domain domain = DomainCache.getInstance().getDomain(getContext());
            new AlertDialog.Builder(getContext()).setTitle(R.string.alert_dialog_title).setMessage(noGrantTip).setNegativeButton(R.string.alert_dialog_ok, null).setPositiveButton(R.string.learn_more_xueba_taocan, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Bundle data = new Bundle();
                    String url = domain.getTms_url() + getString(R.string.my_order_pay_url);
                    data.putString("title", getString(R.string.xiaoxixiangxi));
                    data.putString("url", url);
                    // The page is opened with mType 4121, the same code that applyAppStates skips.
                    data.putInt("mType", 4121);
                    launchActivity(UXinPublicWebActivity.class, data);
                }
            }).show();
            return false;
        }

        return true;
    }

    /**
     * Order matters: the user and the DBO are set and initViews creates the adapters and
     * containers before the request, because the response callback writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        currentUser = ProcessUtil.getUser(context);
        // A null user is only logged. The later code that reads currentUser checks it for null
        // in parseBottomApps and onResume.
        appDbo = new JiaoXueYingYongDBO();
        // A null user is only logged; parseBottomApps and onResume both check for it before
        // reading it.
        if (currentUser == null) {
            LogUtil.e("User is null.");
        }
        setContentView(R.layout.act_teacher_applist);
        initViews();
        showProgressDialog2("请稍等，加载中...");
        String url = AppManager.getUserInfoJson(this);
        // The request carries the user JSON from AppManager and the domain parameter from
        // getDomainUrlParam.
        UserApi.listIcons(this, url, getDomainUrlParam(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {
                    // The dialog is dismissed before parsing, so it closes even if the JSON then
                    // fails to parse.
                    dismissProgressDialog2();
                    JSONObject jobj = new JSONObject(response);
                    if (jobj != null) {
                        int code = jobj.optInt("code");
                        // Only code 200 is parsed. Index 0 of data feeds the top grid and index 1
                        // feeds the bottom grid; any further groups are ignored. With a single
                        // group the bottom grid is never parsed, and the parent-circle check never
                        // runs.
                        if (code == 200) {
                            JSONObject tmp = null;

                            JSONArray dataArr = jobj.getJSONArray("data");
                            if (null != dataArr && dataArr.length() > 0) {
                                for (int i = 0; i < dataArr.length(); i++) {
                                    if (i == 0) {
                                        // 第一组数据，显示上部分的应用
                                        tmp = dataArr.getJSONObject(i);
                                        parseTopApps(tmp);
                                    }
                                    else
                                        if (i == 1) {
                                            // 第二组数据，显示底部的应用
                                            tmp = dataArr.getJSONObject(i);
                                            parseBottomApps(tmp);
                                        }
                                }
                            }
                        }
                        else {
                            // 出错提示语
                            String msg = jobj.optString("msg");
                            // optString returns an empty string rather than null when msg is
                            // missing, so a toast is shown for every non-200 code.
                            if (null != msg) {
                                showToast(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network error only closes the dialog; both grids keep whatever state the
                // layout gave them.
                dismissProgressDialog2();
            }
        });

        // 记录界面PV
        TrackingReporter.trackPageView(this, "__VCOM_ANALYTICS_PV", "ecom_application_page", "", "", TeachingApplistActivity.class.getName(), "智学助手");
    }

    /**
     * Prefers the domain's stored url_json. If it is blank, the whole Domain object is serialised
     * with Gson; with no cached domain an empty string is sent.
     */
    private String getDomainUrlParam()
    {
        Domain domain = DomainCache.getInstance().getDomain(this);// 获取域名信息
        if (null != domain) {
            if (!StringUtil.isBlank(domain.getUrl_json())) {
                return domain.getUrl_json();
            }
            else {
                Gson gson = new Gson();
                return gson.toJson(domain);
            }
        }
        return "";
    }

    /**
     * The list is cleared rather than replaced, so a repeated response does not append duplicates.
     * Any parse failure, such as a missing icons array, is printed and leaves the list cleared and
     * the views as they were.
     */
    private void parseTopApps(JSONObject jObject)
    {
        try {

            // 获取上面数据
            if (topApps == null) {
                topApps = new ArrayList<ListItem>();
            }
            else {
                topApps.clear();
            }

            // optString gives an empty string for a missing title, so the title view is still
            // shown, just with empty text.
            String title = jObject.optString("title");

            JSONArray iconsJArray = jObject.getJSONArray("icons");
            ListItem item = null;
            if (null != iconsJArray && iconsJArray.length() > 0) {
                for (int i = 0; i < iconsJArray.length(); i++) {
                    JSONObject jobj = iconsJArray.getJSONObject(i);
                    if (jobj != null) {
                        // 应用名称
                        String iconName = jobj.optString("iconName");
                        // 应用图片url
                        String fileUrl = jobj.optString("fileUrl");
                        // 应用访问地址
                        String accessUrl = jobj.optString("accessUrl");
                        // 应用背景色
                        String bgColor = jobj.optString("bgColor");
                        // 标题色
                        String nameSColor = jobj.optString("nameSColor");
                        // 字符名
                        String iconNameS = jobj.optString("iconNameS");

                        // The code derived from iconName is stored as the item's count;
                        // handleAppClick, applyAppStates and setParentFriendFlag all key on it.
                        item = new ListItem(iconName, fileUrl, AppCodeConfig.getCodeFromName(iconName), bgColor, nameSColor, iconNameS, accessUrl);
                        topApps.add(item);
                    }
                }
            }
            // 应用显示状态
            applyAppStates(topApps);
            if (null != topApps && topApps.size() > 0) {
                topAdapter.setItems(topApps);
                topAdapter.notifyDataSetChanged();

                if (title != null) {
                    topTitleView.setText(title);
                    topTitleView.setVisibility(View.VISIBLE);
                }

                topContainer.setVisibility(View.VISIBLE);
            }
            else {
                topTitleView.setVisibility(View.GONE);
                topContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors parseTopApps for the bottom section and then starts the parent-circle check.
     */
    private void parseBottomApps(JSONObject jObject)
    {
        try {

            // 获取底部数据
            if (bottomApps == null) {
                bottomApps = new ArrayList<ListItem>();
            }
            else {
                bottomApps.clear();
            }

            String title = jObject.optString("title");

            JSONArray iconsJArray = jObject.getJSONArray("icons");
            ListItem item = null;
            if (null != iconsJArray && iconsJArray.length() > 0) {
                for (int i = 0; i < iconsJArray.length(); i++) {
                    JSONObject jobj = iconsJArray.getJSONObject(i);
                    if (jobj != null) {
                        // 应用名称
                        String iconName = jobj.optString("iconName");
                        // 应用图片url
                        String fileUrl = jobj.optString("fileUrl");
                        // 应用访问地址
                        String accessUrl = jobj.optString("accessUrl");
                        // 应用背景色
                        String bgColor = jobj.optString("bgColor");
                        // 标题色
                        String nameSColor = jobj.optString("nameSColor");
                        // 字符名
                        String iconNameS = jobj.optString("iconNameS");

                        item = new ListItem(iconName, fileUrl, AppCodeConfig.getCodeFromName(iconName), bgColor, nameSColor, iconNameS, accessUrl);
                        bottomApps.add(item);
                    }
                }
            }
            applyAppStates(bottomApps);// 应用显示状态
            if (null != bottomApps && bottomApps.size() > 0) {
                bottomAdapter.setItems(bottomApps);
                bottomAdapter.notifyDataSetChanged();

                if (title != null) {
                    bottomTitleView.setText(title);
                    bottomTitleView.setVisibility(View.VISIBLE);
                }
                bottomContainer.setVisibility(View.VISIBLE);
            }
            else {
                bottomTitleView.setVisibility(View.GONE);
                bottomContainer.setVisibility(View.GONE);
            }

            // 非教师用户检查家长圈是否有新消息
            if (null != currentUser && !currentUser.isTeacher()) {
                checkParentFriendUpdate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the enabled flag of the first item with code 4114 as its "new" marker. A later
     * applyAppStates pass over bottomApps overwrites it from the stored state.
     */
    private void setParentFriendFlag(boolean isNew)
    {
        for (ListItem item : bottomApps) {
            if (item.getCount() == 4114) {
                item.setEnabled(isNew);
                break;
            }
        }

        // 更新底部应用adapter
        bottomAdapter.setItems(bottomApps);
    }

    // 处理应用点击，打开相应的应用
    private void handleAppClick(ListItem item)
    {

        // Every tap is tracked first, including taps that end in a prompt or do nothing.
        TrackingReporter.trackButtonClick(this, "__VCOM_ANALYTICS_CLICK", "ecom_application_moudle", item.getTitle(), "", "", TeachingApplistActivity.class.getName(), "智学助手");

        Intent intent;
        UserSessionManager sessionManager;
        // Branches that set intent break to startActivity at the end; branches that handle the tap
        // themselves return.
        switch (item.getCount()) {
            // 教师推荐
            case 11:
                intent = new Intent(this, TeacherRecommand.class);
                intent.putExtra("message_type", 11);
                break;
            case 4096:
            case 4098:
            case 4101:
            case 4103:
            case 4104:
            case 4112:
            case 4114:
                // Storing the id here marks it as seen. Example: stored "100", server "105" sets
                // newsId "105" and the flag; opening any of these seven apps stores "105", so the
                // next check compares "105" to "105", gets 0 and clears the flag.
                if (!TextUtils.isEmpty(newsId)) {
                    // 再次缓存家长圈消息id
                    PreferencesUtils.putString(context, "parent_friend_newsid", newsId);
                }

                showProgressDialog3(R.string.waiting);
                // Returns without startActivity; what opens next is left to the UserSessionManager
                // opened with this code.
                sessionManager = new UserSessionManager(getContext(), item.getCount());
                sessionManager.open();// 单点登录
                return;
            case 4115: {
                Bundle data = new Bundle();
                // The URL comes from TeachingManagerUtil.requestUrl with mode 2 and no extra
                // argument.
                data.putString("url", TeachingManagerUtil.requestUrl(TeachingApplistActivity.this, 2, null));
                launchActivity(UXinPublicWebActivity.class, data);
                return;
            }
            // 云文件夹
            case 4133:
                intent = new Intent(this, CloudFolderActivity.class);
                break;
            // 照片共享
            case 4134:
                intent = new Intent(this, PhotoSharedActivity.class);
                // With no teaching machine connected, the user is asked first, and the screen
                // opens only from the dialog's confirm button.
                if (!UPNPManagerUtil.getIntance().isConnected()) {
                    showConnectPrompt(intent);
                    return;
                }
                break;
            // 移动热点设置
            case 4135:
                // Resolves to one of two system tether-settings components; if neither exists, a
                // toast points the user to the settings menu.
                intent = findTetherIntent();
                if (intent == null) {
                    showToast("未找到wifi热点设置类包，请进入设置->无线和网络->更多查找移动热点");
                    return;
                }
                break;
            // PPT控制
            case 4136:
                intent = new Intent(this, PPTControlActivity.class);
                if (!UPNPManagerUtil.getIntance().isConnected()) {
                    showConnectPrompt(intent);
                    return;
                }
                break;
            // 专家推荐
            case 4151:
                intent = new Intent(this, ExpertRecommend.class);
                intent.putExtra("message_type", 5);
                break;
            // The event carries the item's description as the URL, and onEvent, registered while
            // the activity is resumed, opens it. There is no break, so control falls into default
            // and an 8192 item also starts single sign-on.
            case 8192: {
                // 通过事件打开网页
                Bundle data1 = new Bundle();
                data1.putString("url", item.getDescription());
                data1.putInt("mType", item.getCount());
                OpenPageEvent event = new OpenPageEvent(data1);
                event.success = true;
                EventBus.getDefault().post(event);
            }
            // 继续执行单点登录
            default:
                // A code of 0 does nothing beyond the tracking call.
                if (item.getCount() != 0) {
                    showProgressDialog3(R.string.waiting);
                    sessionManager = new UserSessionManager(getContext(), item.getCount());
                    sessionManager.open();// 单点登录
                }
                return;
        }// end switch-case
        // Reached only by branches that broke out with a non-null intent.
        startActivity(intent);
    }

    /**
     * 根据本地数据库中的应用状态设置应用的显示状态
     *
     * @param appitems
     */
    private void applyAppStates(List<ListItem> appitems)
    {
        // Rules per item: code 4121 is left untouched; no stored state disables the item; a stored
        // code of 1 disables it; any other code enables it. Example: states {2, 1, none} give
        // enabled {true, false, false}. An exception part way stops the loop, and only earlier
        // items have been updated.
        try {

            JiaoXueYingYongDBO appDBO = new JiaoXueYingYongDBO();
            for (int i = 0; i < appitems.size(); i++) {
                ListItem appitem = appitems.get(i);
                if (appitem.getCount() == 4121)
                    continue;
                AppItemState appItemState = appDBO.queryAppItemState(appitem.getCount());

                if (appItemState == null) {
                    ((ListItem)appitems.get(i)).setEnabled(false);
                }
                else if (appItemState.getCode() != 1) {
                    ((ListItem)appitems.get(i)).setEnabled(true);
                }
                else {
                    ((ListItem)appitems.get(i)).setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates both adapters here, so the parse methods and refreshAdapters can rely on them once
     * onCreate has run.
     */
    private void initViews()
    {
        ((TextView)this.findViewById(com.valrivel.qrcode.R.id.title)).setText("易学助手");

        topTitleView = (TextView)findViewById(R.id.tv_app_title1);
        bottomTitleView = (TextView)findViewById(R.id.tv_app_title2);

        topContainer = (LinearLayout)this.findViewById(R.id.ll_application_main);
        bottomContainer = (LinearLayout)this.findViewById(R.id.ll_application_submain);

        topGrid = (GridView)findViewById(R.id.applist_layout);
        topGrid.setOnItemClickListener(topItemClickListener);
        // 创建上部分应用的Adapter
        topAdapter = new TeachingAppSimpleAdapter(context);
        // 创建底部应用的Adapter
        bottomAdapter = new TeachingAppSimpleAdapter(context);
        // Both grids use three columns and share the same click flow, differing only in which
        // adapter they read.
        topGrid.setNumColumns(3);
        topGrid.setAdapter(topAdapter);

        bottomGrid = (GridView)findViewById(R.id.applist_layout2);
        bottomGrid.setNumColumns(3);
        bottomGrid.setOnItemClickListener(bottomItemClickListener);
        bottomGrid.setAdapter(bottomAdapter);
    }

    /**
     * The explicit component, not the action string, picks the target. The main settings package
     * is tried first, then a wifi sub-package, and null is returned when neither resolves.
     */
    private Intent findTetherIntent()
    {
        Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
        ComponentName componetName = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(componetName);
        if (SystemUtil.isIntentAvailable(context, intent)) {
            return intent;
        }
        intent.setComponent(new ComponentName("com.android.settings.wifi", "com.android.settings.wifi.TetherSettings"));
        if (SystemUtil.isIntentAvailable(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Reapplies stored states to both lists and redraws them; called after either background task
     * saves data and from reloadData.
     */
    private void refreshAdapters()
    {

        applyAppStates(topApps);
        if (topAdapter != null) {
            topAdapter.notifyDataSetChanged();
        }

        applyAppStates(bottomApps);
        if (bottomAdapter != null) {
            bottomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches red-dot data for teachers only, saves it as app states and redraws the grids.
     * Success is set only when getRedDot returns without throwing.
     */
    private class HwMsgSyncTask extends FixedAsyncTask
    {

        public HwMsgSyncTask()
        {

        }

        protected HttpResult queryInBackground(String... params)
        {
            HttpResult httpResult = new HttpResult();
            try {

                JiaoXueYingYongDBO dbo = new JiaoXueYingYongDBO();

                String responseData = dbo.getRedDot(TeachingApplistActivity.this);
                httpResult.setData(responseData);
                httpResult.setSuccess(true);
                return httpResult;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return httpResult;
        }

        protected void onResult(HttpResult result)
        {

            try {
                if (result.isSuccess()) {
                    // 解析数据
                    com.google.gson.reflect.TypeToken<List<AppItemState>> gson_type = new TypeToken<List<AppItemState>>()
                    {
                    };

                    JSONObject jsonobj = new JSONObject(result.getData());
                    String jsonstr = jsonobj.getString("hw_msgs");
                    // The payload must be a JSON object whose hw_msgs field holds an AppItemState
                    // array; a missing field throws and leaves the stored states unchanged.
                    List<AppItemState> list = (List<AppItemState>)GsonUtil.fromJson(jsonstr, gson_type.getType());
                    JiaoXueYingYongDBO dbo = new JiaoXueYingYongDBO();
                    // 保存应用状态
                    dbo.saveAppItemStates(list);
                    // 应用状态刷界面
                    refreshAdapters();
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // onResume executes the task with a String array, so the array it receives can be cast
            // to String[].
            return queryInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onResult((HttpResult)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

    }

    /**
     * Fetches app grants, saves them through its own DBO instance and redraws the grids; that
     * instance is used from both the background and the UI-thread callbacks.
     */
    private class AppStateQueryTask extends FixedAsyncTask
    {
        JiaoXueYingYongDBO dbo = new JiaoXueYingYongDBO();

        public AppStateQueryTask()
        {

        }

        protected HttpResult queryInBackground(String... params)
        {
            HttpResult httpResult = new HttpResult();
            try {
                // getGrant may throw VolleyError or another exception; either leaves success
                // false, so onResult saves nothing.
                String responseData = dbo.getGrant(TeachingApplistActivity.this);// 获取权限
                httpResult.setData(responseData);
                httpResult.setSuccess(true);
                return httpResult;
            } catch (VolleyError e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return httpResult;
        }

        protected void onResult(HttpResult result)
        {

            try {
                // Empty grant data is not saved, so the permissions stored earlier stay in force;
                // null data throws and is caught here.
                if (result.isSuccess() && result.getData().length() > 0) {
                    dbo.savePermission(TeachingApplistActivity.this, result.getData());// 保存应用权限
                    refreshAdapters();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return queryInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onResult((HttpResult)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    private void checkParentFriendUpdate()
    {
        // No error listener is given, so a failed request leaves the 4114 flag as applyAppStates
        // set it.
        ParentFriendNewsApi.requestNewsId(context, new Response.Listener<String>()
        {

            @Override
            public void onResponse(String responses)
            {
                handleNewsId(responses);

            }
        }, null);
    }

    private String getUserToken()
    {
        SSOAuthInfo sSOAuthInfo = CacheManager.getAuthorInfo();
        if (sSOAuthInfo != null && !TextUtils.isEmpty(sSOAuthInfo.getUt())) {
            return sSOAuthInfo.getUt();
        }
        else {
            return null;
        }
    }

    /**
     * An empty response is only logged. With no stored id or "0", the response becomes the
     * baseline and the flag is cleared. Otherwise the ids are compared as strings: stored "105",
     * server "107" gives a positive result and sets the flag; an equal or smaller id clears it.
     */
    private void handleNewsId(String response1)
    {
        LogUtil.i("response: " + response1);
        String lastNewsId ;
        if (!TextUtils.isEmpty(response1)) {
            lastNewsId = PreferencesUtils.getString(context, "parent_friend_newsid", "0");
            LogUtil.i("oldNewsId: " + lastNewsId);
            // The first id is saved at once, so only ids that arrive later can set the flag.
            if (TextUtils.isEmpty(lastNewsId) || lastNewsId.equals("0")) {
                // not set current flag
                newsId = response1;
                setParentFriendFlag(false);

                // update cache
                PreferencesUtils.putString(context, "parent_friend_newsid", newsId);
                LogUtil.i("show parent-friend new flag.");
            }
            else {
                // 根据id大小，来进行比较显示new
                if (response1.compareTo(lastNewsId) > 0) {
                    // show new flag
                    newsId = response1;
                    setParentFriendFlag(true);
                }
                else {
                    setParentFriendFlag(false);
                }
            }
        }
        else {
            LogUtil.e("judgeParentFriendUpdate result is null.");
        }
    }

    /**
     * Stops and logs out of the shared UPNP manager only if it is still running when the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (UPNPManagerUtil.getIntance().isRunning) {
            UPNPManagerUtil.getIntance().stop();
            UPNPManagerUtil.getIntance().logout();
        }
    }

    /**
     * 界面回到前台时，按需获取最新的应用权限并更新应用的显示状态
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        JiaoXueYingYongDBO dbo = new JiaoXueYingYongDBO();
        // Both tasks run only when the DBO says an update is due. Red-dot sync also needs the
        // user's type to match the teacher role; getNotNullStr keeps a null type from throwing.
        if (dbo.isUpdateDue(this)) {
            if (currentUser != null && com.valrivel.common.utils.StringUtil.getNotNullStr(currentUser.getType()).equals(Init.getInstance().getRoleTeacher())) {
                new HwMsgSyncTask().execute(new String[0]);
            }
            new AppStateQueryTask().execute(new String[0]);
        }
        // Paired with the unregister call in onPause, so each resume is matched by one pause.
        EventBus.getDefault().register(this);
    }

    /**
     * Unregistering here balances the register call in onResume, so the activity is never
     * registered twice.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    // 监听WIFI热点状态变化
    @Override
    protected void onWifiApStateChanged(int wifiState)
    {
        // Stops the UPNP manager only when all three hold: the state value is 0, the hotspot is
        // off and the manager is running.
        if (wifiState == 0 && !new WifiHostBiz(context).isWifiApEnabled() && UPNPManagerUtil.getIntance().isRunning) {
            UPNPManagerUtil.getIntance().stop();
        }
    }

    // 监听WIFI开关
    @Override
    protected void onWifiStateChanged(boolean enabled)
    {
        // Turning wifi off stops a running UPNP manager; turning it on restarts nothing.
        if (!enabled) {
            if (UPNPManagerUtil.getIntance().isRunning) {
                UPNPManagerUtil.getIntance().stop();
            }
        }
    }

    /**
     * After the base reload, stored states are reapplied to both grids.
     */
    @Override
    protected void reloadData()
    {
        super.reloadData();
        refreshAdapters();
    }

    /**
     * Handles every posted object type. Only OpenPageEvent and PCEventEntity are acted on; others
     * are ignored.
     */
    public void onEvent(Object obj)
    {
        if (obj instanceof OpenPageEvent) {
            OpenPageEvent evt = (OpenPageEvent)obj;
            // Dismisses dialog 2, then opens the page only when the event succeeded and carries
            // data; otherwise a non-empty message is shown as a toast.
            dismissProgressDialog2();
            if (evt.success && null != evt.data) {
                launchActivity(UXinPublicWebActivity.class, evt.data);
                return;
            }
            if (!TextUtils.isEmpty(evt.message)) {
                showToast(evt.message);
            }
        }
        else
            if (obj instanceof PCEventEntity) {
                PCEventEntity em = (PCEventEntity)obj;
                switch (em.getType()) {
                    case 3:
                        // Marks the link down only when the event's data equals the UUID of the
                        // connected machine; an event for another machine is ignored.
                        if (((String)em.getData()).equals(UPNPManagerUtil.getIntance().getConnectedUUID())) {
                            UPNPManagerUtil.getIntance().setConnected(false);
                        }
                        break;
                    case 5:
                        // A code of 0 leaves the connection state as it is.
                        if (em.getCode() == 0)
                            return;
                        UPNPManagerUtil.getIntance().setConnected(false);
                        break;
                    case 8:
                    	UPNPManagerUtil.getIntance().stop();
                    break;
                }
            }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key code 4 is Back. It sends the user to the home screen instead, and since super is not
        // called the activity is not finished and stays in its task.
        if (keyCode == 4) {
            // 返回键回到桌面
            Intent i = new Intent();
            i.setAction("android.intent.action.MAIN");
            i.addCategory("android.intent.category.HOME");
            startActivity(i);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
