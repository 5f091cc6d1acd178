/*
 * Runs the teacher's homework home screen, which has four cards: preview, offline, online and
 * extension. Each card is first filled from JSON or text cached in preferences and then reloaded
 * from the network on every resume. Tapping a card or its send button opens a send screen, a
 * history screen or a UserSessionManager page, chosen by whether that card's expand layout is
 * visible. Offline homework goes through HomeworkPresenter: refreshHomework starts a guarded
 * subscription, onHomeworkListLoaded passes each item to updateHomework, and onDataChanged renders
 * and caches whatever currentHomework last held. Two broadcast receivers, a ChatListLoader for tab
 * badges and an EventBus registration that lasts from onResume to onPause supply the remaining
 * updates.
 */
package com.obteria.macyandlarry.activity.homework;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.TrackingReporter;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.TitleBarMenu;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.activity.messages.BJQActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.activity.notice.PerformSendActivity;
import com.obteria.macyandlarry.business.event.ClassCircleLoader;
import com.obteria.macyandlarry.business.event.TopicListener;
import com.obteria.macyandlarry.business.homework.teacher.list.HomeworkModel;
import com.obteria.macyandlarry.business.homework.teacher.list.HomeworkPresenter;
import com.obteria.macyandlarry.business.homework.teacher.list.HomeworkPresenterView;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.database.AppNewStateDao;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.HWOnlineNewContent;
import com.obteria.macyandlarry.entity.HWPreviewContent;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.ResourcesFromPC;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.loader.ChatListLoader;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.message.HomeworkMessageApi;
import com.obteria.macyandlarry.receiver.NetStateReceiver;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.Utils;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import rx.Subscription;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives Object and must cast it to
 * the message list itself.
 */
public class HWListOfTeacherActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks, TopicListener, HomeworkPresenterView {

    /**
     * Set to this at the start of onCreate. The preference, network and toast calls in the
     * callbacks below read it, so it is null until onCreate runs.
     */
    private Context context;
    /**
     * 标题栏菜单(右上角按钮)
     */
    private TitleBarMenu titleBarMenu;
    /**
     * Built at the end of initViews. refreshHomework dereferences it, so nothing may call
     * refreshHomework before initViews has run.
     */
    private HomeworkPresenter homeworkPresenter;
    /**
     * Fixed to 9 in initViews and passed both to HomeworkModel and to every loadHomework call. It
     * matches the message_type the offline card sends to its history screen.
     */
    private int messageType;
    /**
     * Null-checked by netStateReceiver because a broadcast could arrive before initViews assigns
     * it.
     */
    private LinearLayout netTipLayout;

    /**
     * Each card has an empty layout and an expand layout. actionClickListener treats a GONE expand
     * layout as meaning the card has no content yet, so these visibilities also decide where a tap
     * goes.
     */
    private RelativeLayout yuxiEmptyLayout, yuxiExpandLayout, lixianEmptyLayout, lixianExpandLayout,onlineExpandLayout,onlineEmptyLayout;
    private RelativeLayout tuozhanEmptyLayout,tuozhanExpandLayout;
    private View yuxiView;
    private View lixianView;
    private View onlineView;
    private View tuozhanView;
    /**
     * Holds the last element of the most recent list given to onHomeworkListLoaded. onDataChanged
     * renders and caches this one item.
     */
    private HWContent currentHomework = null;
    /**
     * Stays non-null after a refresh ends. It blocks a new refresh only while it reports not
     * unsubscribed.
     */
    private Subscription refreshSubscription;

    private TextView yuxiContentText;// 预习作业文字
    private TextView yuxiStatisticsText;// 预习作业统计
    private TextView yuxiEmptyTipText;// 预习作业空提示文字
    private TextView lixianContentText;// 离线作业内容
    private TextView lixianStatisticsText;// 离线作业统计
    private TextView lixianAverageTimeText;// 离线作业平均时间
    private TextView lixianReplyText;// 离线作业回执
    private TextView lixianEmptyTipText;// 离线作业空提示文字
    private TextView onlineContentText;// 在线作业内容
    private TextView onlineStatisticsText;// 在线作业统计： 已提交0/发送数量0
    private TextView onlineAverageTimeText;// 在线作业内容：平均用时：0分钟
    private TextView onlineReplyText;
    private TextView onlineEmptyTipText;// 在线作业空提示文字
    private TextView tuozhanContentText;// 拓展提升
    private TextView tuozhanEmptyTipText;// 拓展提升空提示文字
    /**
     * Created at the end of restoreCachedData. onMessagesLoaded calls load on it, which is why
     * onCreate starts the message loader only after restoreCachedData.
     */
    private ClassCircleLoader classCircleLoader;
    /**
     * Points at the same view as R.id.tab_qj_tip and is assigned in initViews.
     */
    private TextView qjTipText;

    /**
     * Registered in onCreate for the "homework.reloadBroadcast" action. It re-reads the tab badges
     * and asks for a remote offline refresh, which is dropped if one is still running.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTabTips();
            refreshHomework(true);
        }
    };
    /**
     * Registered in initViews and unregistered in onDestroy. Broadcasts with any other action are
     * ignored.
     */
    private BroadcastReceiver netStateReceiver = new NetStateReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (arg1.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtil.d("网络状态已经改变");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // A missing or unavailable active network shows the banner, and any usable one
                // hides it. For example, switching from Wi-Fi to mobile data keeps it hidden.
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    LogUtil.d("当前网络名称：" + activeNetInfo.getTypeName());
                    if (netTipLayout == null) {
                        return;
                    }
                    netTipLayout.setVisibility(View.GONE);
                } else {
                    LogUtil.d("没有可用网络");
                    if (netTipLayout == null) {
                        return;
                    }
                    netTipLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Builds a new menu on every tap and anchors it to the title bar. The field keeps the latest
     * one so onActivityResult can forward results to it.
     */
    public void showTitleBar(Activity mActivity) {
        titleBarMenu = new TitleBarMenu(mActivity, null);
        View anchorView = (View) mActivity.findViewById(com.valrivel.qrcode.R.id.title_bar);
        titleBarMenu.show(anchorView);
    }

    /**
     * Runs each time ChatListLoader delivers. The list itself is not read; the delivery only
     * triggers a recount of badges and a reload of the class circle.
     */
    public void onMessagesLoaded(Loader<List<Message>> loader, List<Message> data) {
        LogUtil.d("老师作业页面onLoadFinished:>>>>>>>>>");
        updateTabTips();
        classCircleLoader.load();
    }

    /**
     * Volley errors from the presenter are ignored, so the offline card keeps showing whatever it
     * had.
     */
    @Override
    public void onLoadError(VolleyError error) {

    }

    /**
     * Swaps the empty layout for the expand layout and shows the item name with the submit ratio.
     * preBean.getItem() must not be null.
     */
    private void showPreview(HWPreviewContent preBean) {
        yuxiEmptyLayout.setVisibility(View.GONE);
        yuxiExpandLayout.setVisibility(View.VISIBLE);
        yuxiContentText.setVisibility(View.VISIBLE);
        yuxiContentText.setText(preBean.getItem().getName());
        yuxiStatisticsText.setText(buildPreviewStatus(preBean));

    }

    /**
     * Splits the text into three ranges, [0,first), [first,st) and [st,end). The outer two take
     * the given color and the middle one takes a fixed green. For example, "已提交:3/10" with first=4
     * and st=5 colors only "3" green. The indices must satisfy 0 <= first <= st <= length.
     */
    @NonNull
    private SpannableString applyColorSpans(String text, int first, int st, int color) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, first, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4d9b7a")), first, st, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), st, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Builds the average-duration label for the online card. It returns null if building it
     * throws, which leaves the TextView empty.
     */
    private SpannableString buildAvgDurationText(HWOnlineNewContent online) {
        SpannableString spannableString = null;
        try {
            String prefix = "平均用时:";
            int first = prefix.length();
            String middle = "";
            // Values up to 60 are shown as seconds. For example, 45 gives "平均用时:45秒" with "45"
            // green over span 5..7.
            if (online.getAvgDuration() <= 60) {
                middle = String.valueOf(online.getAvgDuration());
                int st = first + middle.length();
                spannableString = applyColorSpans(prefix + middle + "秒", first, st, Color.parseColor("#666666"));
            } else {
                // Larger values become whole minutes by integer division. For example, 150 gives
                // "2", so the text is "平均用时:2分钟" with span 5..6.
                middle = String.valueOf(online.getAvgDuration() / 60);
                if (TextUtils.isEmpty(middle) || middle == "0") {
                    middle = "60";
                }
                int st = first + middle.length();
                spannableString = applyColorSpans(prefix + middle + "分钟", first, st, Color.parseColor("#666666"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }

    /**
     * Type 10 counts new-state rows through AppNewStateDao, and type 8 counts unread themes
     * through MessageThemeDao. Any positive count shows an empty red dot. INVISIBLE keeps the
     * dot's space in the layout, and any other type changes nothing.
     */
    private void updateTabTip(Integer type) {
        TextView redDot;
        if (type == 10) {
            redDot = (TextView) findViewById(R.id.tab_tongzhi_tip);
            long tzCount = new AppNewStateDao(this).getCodeByType(10);
            if (tzCount > 0) {
                redDot.setVisibility(View.VISIBLE);
                redDot.setText("");
            } else {
                redDot.setVisibility(View.INVISIBLE);
            }
        } else if (type == 8) {
            // R.id.tab_qj_tip is the same view as qjTipText, which onTopicChanged also toggles.
            // Whichever of the two runs last decides what is shown.
            redDot = (TextView) findViewById(R.id.tab_qj_tip);
            long tzCount = new MessageThemeDao().countUnreadByType(8);
            if (tzCount > 0) {
                redDot.setVisibility(View.VISIBLE);
                redDot.setText("");
            } else {
                redDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called with either the cached string or freshly extracted text. It hides the empty layout
     * and shows the text in the expand layout.
     */
    private void showTuozhanContent(String str) {
        tuozhanEmptyLayout.setVisibility(View.GONE);
        tuozhanContentText.setVisibility(View.VISIBLE);
        tuozhanContentText.setText(str);
        tuozhanExpandLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Colors the range from the first "布" through the first "置", inclusive, and leaves the rest in
     * gray. For example, "请布置作业" gives indexOf values 1 and 2, so span 1..3 is green.
     */
    private void setHighlightedText(String regex, TextView tv) {
        int beginIndex = regex.indexOf("布");
        int endIndex = regex.indexOf("置");
        int color = Color.parseColor("#959595");
        tv.setText(applyColorSpans(regex, beginIndex, endIndex + 1, color));
    }

    /**
     * For each card, either renders the cached value immediately or shows the empty layout and
     * starts that card's network load. onResume loads all four again right after, and a second
     * offline refresh is dropped while the first is still subscribed.
     */
    private void restoreCachedData() {
        final String json_bean_preview = PreferencesUtils.getString(context, "teacher_hw_preview_bean");
        final HWPreviewContent preBean = PreferencesUtils.parseJsonToBean(json_bean_preview, HWPreviewContent.class);

        final String json_bean_online = PreferencesUtils.getString(context, "teacher_hw_online_bean");
        final HWOnlineNewContent online = PreferencesUtils.parseJsonToBean(json_bean_online, HWOnlineNewContent.class);

        final String json_bean_offline = PreferencesUtils.getString(context, "teacher_hw_offline_newdata");
        final HWContent offbean = PreferencesUtils.parseJsonToBean(json_bean_offline, HWContent.class);
        // The extension card caches plain extracted text rather than JSON, so an empty string
        // counts as no cache.
        final String tzts = PreferencesUtils.getString(context, "teacher_tuozhantisheng_first");
        if (preBean == null) {
            yuxiEmptyLayout.setVisibility(View.VISIBLE);
            loadPreviewHw();
        } else {
            showPreview(preBean);
        }
        if (online == null) {
            onlineEmptyLayout.setVisibility(View.VISIBLE);
            loadOnlineData();
        } else {
            showOnlineContent(online);
        }
        if (offbean != null) {
            showLixianContent(offbean);

        } else {
            lixianEmptyLayout.setVisibility(View.VISIBLE);
            refreshHomework(true);
        }
        if (TextUtils.isEmpty(tzts)) {
            tuozhanEmptyLayout.setVisibility(View.VISIBLE);
            loadTuozhanData();
        } else {
            showTuozhanContent(tzts);
        }
        // Created here so it exists before initMessageLoader can deliver to onMessagesLoaded.
        classCircleLoader = new ClassCircleLoader(this);
    }

    /**
     * Falls back to the attachment hint when the homework text is empty. The average time appears
     * only once submit_num reaches total_num: 10/10 shows it, 9/10 hides it, and 0/0 also shows
     * it.
     */
    private void showLixianContent(HWContent offbean) {
        lixianEmptyLayout.setVisibility(View.GONE);
        lixianContentText.setVisibility(View.VISIBLE);
        lixianExpandLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(offbean.getText())) {
            lixianContentText.setText(offbean.getAttachHint());
        } else {
            lixianContentText.setText(offbean.getText());
        }
        lixianStatisticsText.setText(buildSubmitStatus(offbean));
        lixianReplyText.setText("查阅");
        if (offbean.submit_num >= offbean.total_num) {
            lixianAverageTimeText.setVisibility(View.VISIBLE);
            lixianAverageTimeText.setText(buildCostTimeText(offbean));
        } else {
            lixianAverageTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Uses loader id 0 with no arguments. LoaderManager reuses an existing loader with the same
     * id, so a recreated activity gets its callbacks reattached rather than a second loader.
     */
    private void initMessageLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Looks up every card view, wires both click listeners, registers netStateReceiver and creates
     * the presenter. restoreCachedData depends on all of this, so it must run first.
     */
    private void initViews() {
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(com.valrivel.common.R.string.app_name);

        ((TextView) findViewById(R.id.welcome_info)).setText(ProcessUtil
                .getUser(this).getRealName() + getString(R.string.welcome_info_teacher));
        netTipLayout = (LinearLayout) findViewById(R.id.ll_net_tip);
        netTipLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final Intent intent;
                // When Utils.hasGINGERBREAD_MR1() is true, the wireless settings action is used.
                // Otherwise an explicit WirelessSettings component in com.android.settings is
                // launched with ACTION_VIEW.
                if (Utils.hasGINGERBREAD_MR1()) {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                } else {
                    intent = new Intent();
                    final ComponentName cn = new ComponentName("com.android.settings",
                            "com.android.settings.WirelessSettings");
                    intent.setComponent(cn);
                    intent.setAction(Intent.ACTION_VIEW);
                }
                startActivity(intent);
            }
        });
        // The filter string equals ConnectivityManager.CONNECTIVITY_ACTION, which is the action
        // the receiver checks. onDestroy unregisters it.
        registerReceiver(netStateReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        ImageButton right_btn = (ImageButton) findViewById(R.id.image_btn_right);
        right_btn.setVisibility(View.VISIBLE);
        right_btn.setImageResource(R.drawable.ico_action);
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTitleBar(HWListOfTeacherActivity.this);
            }
        });

        qjTipText = (TextView)findViewById(R.id.tab_qj_tip);
        yuxiContentText = (TextView) findViewById(R.id.id_tv_yuxi_first_contant);
        yuxiStatisticsText = (TextView) findViewById(R.id.tv_yx_statistics);
        yuxiExpandLayout = (RelativeLayout) findViewById(R.id.rl_yx_expand_action);

        yuxiEmptyLayout = (RelativeLayout) findViewById(R.id.rl_yx_empty);
        yuxiEmptyTipText = (TextView) findViewById(R.id.tv_yx_empty_tip);

        lixianContentText = (TextView) findViewById(R.id.id_tv_lixian_first_contant);
        lixianStatisticsText = (TextView) findViewById(R.id.tv_lixian_statistics);
        lixianAverageTimeText = (TextView) findViewById(R.id.tv_lixian_average_time);//平均用时
        lixianReplyText = (TextView) findViewById(R.id.id_tv_lixian_reply);//回执
        lixianEmptyTipText = (TextView) findViewById(R.id.tv_lx_empty_tip);
        lixianEmptyLayout = (RelativeLayout) findViewById(R.id.rl_lx_empty);
        lixianExpandLayout = (RelativeLayout) findViewById(R.id.rl_lx_expand_action);


        onlineContentText = (TextView) findViewById(R.id.id_tv_online_first_contant);
        onlineStatisticsText = (TextView) findViewById(R.id.tv_online_statistics);
        onlineExpandLayout = (RelativeLayout) findViewById(R.id.rl_online_expand_action);
        onlineAverageTimeText = (TextView) findViewById(R.id.tv_online_average_time);
        //在线作业
        onlineEmptyLayout = (RelativeLayout) findViewById(R.id.rl_online_empty);
        onlineEmptyTipText = (TextView) findViewById(R.id.tv_online_empty_tip);
        //拓展提升
        tuozhanContentText = (TextView) findViewById(R.id.id_tv_tuozhan_first_contant);
        tuozhanEmptyLayout = (RelativeLayout) findViewById(R.id.rl_tzts_empty);
        tuozhanEmptyTipText = (TextView) findViewById(R.id.tv_txts_empty_tip);
        tuozhanExpandLayout = (RelativeLayout) findViewById(R.id.rl_txts_expand_action);

        findViewById(R.id.header_business_tongzhi).setOnClickListener(
                headerClickListener);
        findViewById(R.id.header_business_bjq).setOnClickListener(
                headerClickListener);
        findViewById(R.id.header_business_attendance).setOnClickListener(
                headerClickListener);
        findViewById(R.id.header_business_cpfk).setOnClickListener(
                headerClickListener);
        findViewById(R.id.id_rl_hw_yuxin).setOnClickListener(actionClickListener);
        findViewById(R.id.id_tv_yuxi_send).setOnClickListener(actionClickListener);
        findViewById(R.id.id_rl_hw_lixian).setOnClickListener(actionClickListener);
        findViewById(R.id.id_tv_lixian_send).setOnClickListener(actionClickListener);
        findViewById(R.id.id_rl_hw_online).setOnClickListener(actionClickListener);
        findViewById(R.id.id_tv_online_send).setOnClickListener(actionClickListener);
        findViewById(R.id.id_rl_tuozhantisheng).setOnClickListener(actionClickListener);
        findViewById(R.id.id_tv_tuozhan_send).setOnClickListener(actionClickListener);
        // Must be set before the presenter is built on the next line, since HomeworkModel receives
        // it in its constructor.
        this.messageType = 9;
        this.homeworkPresenter = new HomeworkPresenter(new HomeworkModel(this, messageType), this);
    }

    /**
     * Each header button first reports a tracking click and then opens its screen. The ids do not
     * follow the screens by name: header_business_attendance calls openBJQ, and
     * header_business_bjq opens LeaveHistoryActivity.
     */
    public View.OnClickListener headerClickListener = new View.OnClickListener() {

        // Scratch fields shared across clicks. Each branch that uses them reassigns both before
        // starting the activity.
        private String title;
        private Intent intent;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_business_attendance:
                    TrackingReporter.trackButtonClick(HWListOfTeacherActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_teacher_class_space","班级圈","", "", "com.obteria.macyandlarry.activity.homework.PHWMainActivity", "易教");
                    openBJQ();
                    break;
                case R.id.header_business_bjq:
                    TrackingReporter.trackButtonClick(HWListOfTeacherActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_pijia","批假","", "", "com.obteria.macyandlarry.activity.homework.PHWMainActivity", "易教");
                    Bundle args = new Bundle();
                    // The leave screen title depends on whether the current user is a teacher.
                    // message_type 19 goes with it.
                    String titleName = ProcessUtil.getUser(UxinApplication.getContext()).isTeacher() ? "批假" : "请假";
                    args.putString("title",titleName);
                    args.putInt("message_type", 19);
                    launchActivity(LeaveHistoryActivity.class, args);
                    break;
                case R.id.header_business_cpfk:
                    TrackingReporter.trackButtonClick(HWListOfTeacherActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_richengbiaoxian","日常表现","", "", "com.obteria.macyandlarry.activity.homework.PHWMainActivity", "易教");
                    title = "日常表现";
                    intent = new Intent(HWListOfTeacherActivity.this,
                            PerformSendActivity.class).putExtra("message_type", 4);
                    startActivity(intent.putExtra("title", title));
                    break;
                case R.id.header_business_tongzhi:
                    TrackingReporter.trackButtonClick(HWListOfTeacherActivity.this, "__VCOM_ANALYTICS_CLICK", "ecom_teacher_notification", "通知","", "", "com.obteria.macyandlarry.activity.homework.PHWMainActivity", "易教");
                    title = "通知";
                    intent = new Intent(HWListOfTeacherActivity.this,
                            NoticeHistoryActivity.class).putExtra(
                            "message_type", 10);
                    startActivity(intent.putExtra("title", title));
                    break;
            }
        }
    };

    /**
     * For card taps, a GONE expand layout sends the user to the compose or first page, and a
     * visible one to the history or list page. Only the offline branches build an Intent and fall
     * through to the shared extras at the end. Every other branch returns itself.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            Intent intent;
            Bundle bundle;
            UserSessionManager sessionManager;
            if (id == R.id.id_rl_hw_lixian) {
                // With no offline content, this falls through to HWSendActivity. With content, it
                // opens HWHistoryActivity with message_type 9 and returns.
                if (lixianExpandLayout.getVisibility() == View.GONE) {
                    intent = new Intent(HWListOfTeacherActivity.this,
                            HWSendActivity.class);
                } else {
                    bundle = new Bundle();
                    bundle.putInt("message_type", 9);
                    bundle.putString("title", "离线作业");
                    launchActivity(HWHistoryActivity.class, bundle);
                    return;
                }
            } else if (id == R.id.id_tv_lixian_send) {
                intent = new Intent(HWListOfTeacherActivity.this, HWSendActivity.class);
            } else if (id == R.id.id_rl_hw_yuxin) {
                // The empty preview card uses code 4111, the same code as the preview send button.
                // A filled card uses 4124.
                if (yuxiExpandLayout.getVisibility() == View.GONE) {
                    sessionManager = new UserSessionManager(getContext(), 4111);
                    sessionManager.open();
                } else {
                    sessionManager = new UserSessionManager(getContext(), 4124);
                    sessionManager.open();
                }
                return;
            } else if (id == R.id.id_tv_yuxi_send) {
                sessionManager = new UserSessionManager(getContext(), 4111);
                sessionManager.open();
                return;
            } else if (id == R.id.id_rl_hw_online) {
                // The online card opens code 4123 when empty, matching its send button, and 4121
                // when filled. Both branches share the single open() call below.
                if (onlineExpandLayout.getVisibility() == View.GONE) {
                    sessionManager = new UserSessionManager(getContext(), 4123);
                } else {
                    sessionManager = new UserSessionManager(getContext(), 4121);
                }
                sessionManager.open();
                return;
            } else if (id == R.id.id_tv_online_send) {
                sessionManager = new UserSessionManager(getContext(), 4123);
                sessionManager.open();
                return;
            } else if (id == R.id.id_rl_tuozhantisheng) {
                // A filled extension card uses openExpansionPage on a session manager built
                // without a code. An empty one uses code 4122, like its send button.
                if (tuozhanExpandLayout.getVisibility() == View.GONE) {
                    sessionManager = new UserSessionManager(getContext(), 4122);
                    sessionManager.open();
                } else {
                    sessionManager = new UserSessionManager(getContext());
                    sessionManager.openExpansionPage(getContext());
                }
                return;
            } else if (id == R.id.id_tv_tuozhan_send) {
                sessionManager = new UserSessionManager(getContext(), 4122);
                sessionManager.open();
                return;
            } else {
                return;
            }
            // Reached only from the empty offline card and the offline send button. Both get
            // message_type 7 and the compose title.
            intent.putExtra("message_type", 7).putExtra("title", "发作业");
            startActivity(intent);
        }
    };

    /**
     * Each call builds a new UserSessionManager just to open the teaching manager.
     */
    private void openPanel() {
        new UserSessionManager(this).openTeachingManager();
    }

    /**
     * The prefix has 4 characters. For example, submit 3 of total 10 gives "已提交:3/10" with "3"
     * green over span 4..5 and the rest gray. Both counts go through StringUtil.getNotNullStr.
     */
    private SpannableString buildSubmitStatus(HWContent hwContent) {
        String prefix = "已提交:";
        int first = prefix.length();
        String submitStr = StringUtil.getNotNullStr(hwContent.getSubmit_num());
        int st = first + submitStr.length();
        String content = prefix + submitStr + "/" + StringUtil.getNotNullStr(hwContent.getTotal_num());
        int color = Color.parseColor("#666666");
        return applyColorSpans(content, first, st, color);
    }

    /**
     * Refreshes only the notice dot (type 10) and the leave dot (type 8).
     */
    private void updateTabTips() {
        updateTabTip(10);
        updateTabTip(8);
    }

    /**
     * Shows a progress dialog and then fetches auth info. Both the success and error paths dismiss
     * the dialog. On success, BJQActivity receives the ut value as "cookie", the school classes
     * serialized to JSON and the head photo.
     */
    private void openBJQ() {
        DialogUtil.getInstance().showProgressDialog(getContext(),
                getContext().getResources().getString(R.string.loadingtip));
        Response.Listener<SSOAuthInfo> listener = new Response.Listener<SSOAuthInfo>() {
            @Override
            public void onResponse(SSOAuthInfo ssoAuthBean) {
                DialogUtil.getInstance().dismissProgressDialog();
                String mCookie = ssoAuthBean.getUt();
                Intent intent = new Intent(getContext(), BJQActivity.class);
                intent.putExtra("message_type", 10016);
                intent.putExtra("classInfo",
                        GsonUtil.toJson(ssoAuthBean.schoolClasses));
                intent.putExtra("cookie", mCookie);
                intent.putExtra("headPhoto", ssoAuthBean.headPhoto);
                startActivity(intent);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DialogUtil.getInstance().dismissProgressDialog();
                String errorMsg = new ErrorMessageHelper().getErrorMessage(getContext(), volleyError);
                Toast.makeText(getApplicationContext(), errorMsg,
                        Toast.LENGTH_LONG).show();
            }
        };

        new UserSessionManager(getContext()).fetchAuthInfo(listener,
                errorListener);
    }

    /**
     * Drops the call while an earlier subscription is still subscribed. isRemote is passed
     * unchanged to the presenter together with messageType.
     */
    private void refreshHomework(boolean isRemote) {
        if (refreshSubscription != null && !refreshSubscription.isUnsubscribed()) {
            LogUtil.e("刷新任务正在进行，不再刷新");
            return;
        }
        refreshSubscription = homeworkPresenter.loadHomework(isRemote, messageType);
    }

    /**
     * A cost_time of 0 is shown as 60. Other values are printed as minutes; for example, 12 gives
     * "平均用时:12分钟" with span 5..7. A thrown exception returns null.
     */
    private SpannableString buildCostTimeText(HWContent offbean) {
        SpannableString spannableString = null;
        try {
            String prefix = "平均用时:";
            int first = prefix.length();
            String middle;
            if (offbean.getCost_time() == 0) {
                middle = "60";
            } else {
                middle = Integer.toString(offbean.getCost_time());
            }
            int st = first + middle.length();
            spannableString = applyColorSpans(prefix + middle + "分钟", first, st, Color.parseColor("#666666"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }
    /**
     * The prefix ends with a space, so first is 5. For example, 2 of 30 gives span 5..6, and the
     * outer text is black instead of gray.
     */
    private SpannableString buildPreviewStatus(HWPreviewContent preBean) {
        String prefix = "已提交: ";
        int first = prefix.length();
        String submitStr = StringUtil.getNotNullStr(preBean.getFinishCount());
        int st = first + submitStr.length();
        String content = prefix + submitStr + "/" + StringUtil.getNotNullStr(preBean.getCount());
        int color = Color.parseColor("#000000");
        return applyColorSpans(content, first, st, color);
    }

    /**
     * Same layout as buildPreviewStatus: the prefix with its trailing space gives first=5, and the
     * outer text is gray.
     */
    private SpannableString buildOnlineSubmitText(HWOnlineNewContent onBean) {
        String prefix = "已提交: ";
        int first = prefix.length();
        String submitStr = StringUtil.getNotNullStr(onBean.getNumsubmitted());
        int st = first + submitStr.length();
        String content = prefix + submitStr + "/" + StringUtil.getNotNullStr(onBean.getTnumpublished());
        int color = Color.parseColor("#666666");
        return applyColorSpans(content, first, st, color);
    }

    /**
     * Syncs every element in turn, leaving currentHomework on the last one. An empty list changes
     * nothing, so a later onDataChanged renders the previous item.
     */
    @Override
    public void onHomeworkListLoaded(List<HWContent> message) {
        for (int i = 0; i < message.size(); i++) {
            currentHomework = message.get(i);
            syncHomework(currentHomework);
        }
    }

    /**
     * Resets the title to the app name.
     */
    @Override
    public void onTitleUpdate() {
        super.setTitleText(getResources().getString(com.valrivel.common.R.string.app_name));
    }

    /**
     * An item with a message_id goes to updateHomework as a one-element list. A null item triggers
     * another remote refresh, which is dropped while one is running. A non-null item with an empty
     * id is skipped.
     */
    private void syncHomework(HWContent message) {
        if (message!=null&&!TextUtils.isEmpty(message.message_id)) {
            List<HWContent> msgList = new ArrayList<HWContent>();
            msgList.add(message);
            homeworkPresenter.updateHomework(msgList, true);
        }else if(message==null){
            refreshHomework(true);
        }
    }

    /**
     * On success, caches the JSON under the key restoreCachedData reads and then renders it.
     * Errors are only logged, so the card keeps its current state.
     */
    private void loadPreviewData(String ut) {
        HomeworkMessageApi.loadHomeworkPreview(ut, getContext(),
                new Response.Listener<HWPreviewContent>() {

                    @Override
                    public void onResponse(HWPreviewContent preBean) {
                        PreferencesUtils.putString(context, "teacher_hw_preview_bean", PreferencesUtils.toJson(preBean));
                        showPreview(preBean);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("getPreviewHWData", "getPreviewHWData==onErrorResponse=================");
                    }
                });
    }

    /**
     * Uses the cached ut when there is one. Otherwise it fetches auth info first and loads with
     * the returned ut. An auth failure dismisses any progress dialog and shows a short toast.
     */
    private void loadPreviewHw() {
        if (getCachedUt() != null) {
            loadPreviewData(getCachedUt());
        } else {
            Response.Listener<SSOAuthInfo> authListener = new Response.Listener<SSOAuthInfo>() {

                @Override
                public void onResponse(SSOAuthInfo resData) {
                    loadPreviewData(resData.getUt());

                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // 隐藏提示框
                    DialogUtil.getInstance().dismissProgressDialog();
                    String errorMsg = new ErrorMessageHelper().getErrorMessage(context, volleyError);
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                }
            };

            UserSessionManager userSessionManager = new UserSessionManager(context);
            userSessionManager.fetchAuthInfo(authListener,
                    errorListener);
        }
    }

    /**
     * A null response is ignored, and errors are silent. Either way the card keeps its cached or
     * empty state.
     */
    private void loadOnlineData() {
        HomeworkMessageApi.loadOnlineHomework(context, new Response.Listener<HWOnlineNewContent>() {
            @Override
            public void onResponse(HWOnlineNewContent onBean) {
                if(onBean!=null){
                    PreferencesUtils.putString(context, "teacher_hw_online_bean", PreferencesUtils.toJson(onBean));
                    showOnlineContent(onBean);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * The average line is shown once submitted reaches published. For example, 0/0 and 5/5 show
     * it, while 4/5 hides it.
     */
    private void showOnlineContent(HWOnlineNewContent onBean) {
        onlineEmptyLayout.setVisibility(View.GONE);
        onlineContentText.setVisibility(View.VISIBLE);
        onlineExpandLayout.setVisibility(View.VISIBLE);
        onlineContentText.setText(onBean.getHomeworkName());
        onlineStatisticsText.setText(buildOnlineSubmitText(onBean));
        if (onBean.getNumsubmitted() >= onBean.getTnumpublished()) {
            onlineAverageTimeText.setVisibility(View.VISIBLE);
            onlineAverageTimeText.setText(buildAvgDurationText(onBean));
        } else {
            onlineAverageTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Uses only the first returned message. Its content is cached and shown, reduced to the link
     * text when it contains "</a>". Any exception during extraction is caught, leaving the card
     * unchanged.
     */
    private void loadTuozhanData() {
        HomeworkMessageApi.loadNoticeList(context, 1, 4, 1, new Response.Listener<ResourcesFromPC>() {
            @Override
            public void onResponse(ResourcesFromPC resourcesFromPC) {
                List<ResourcesFromPC.MessagesBean> messagesBeanList = resourcesFromPC.getMessages();
                if (messagesBeanList != null && messagesBeanList.size() > 0) {
                    try {

                        ResourcesFromPC.MessagesBean bean = messagesBeanList.get(0);
                        String str = bean.getContent();

                        // 取链接标签中的文字
                        if(str.contains("</a>")) {
                            // Takes the text between the first ">" and the first "</a>". For
                            // example, "<a href='x'>Title</a>" yields "Title".
                            int indexStart = str.indexOf(">");
                            int indexEnd = str.indexOf("</a>");
                            str = str.substring(indexStart + 1, indexEnd);
                        }
                        Log.i("getTZTSFromNet","获取拓展训练========="+bean.getContent());
                        Log.i("getTZTSFromNet-Str","Str========="+str);

                        PreferencesUtils.putString(context, "teacher_tuozhantisheng_first",str);
                        showTuozhanContent(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("getTZTSFromNet","THWApi.getTZTSHW==volleyError=========");

            }
        });
    }

    /**
     * Returns null when CacheManager has no auth info or its ut is empty, so callers treat empty
     * and missing alike.
     */
    private String getCachedUt() {
        SSOAuthInfo authBean = CacheManager.getAuthorInfo();
        if (authBean != null && !TextUtils.isEmpty(authBean.getUt())) {
            return authBean.getUt();
        }
        return null;
    }

    /**
     * The order matters. context is set first for the preference reads, initViews builds views and
     * the presenter before restoreCachedData uses them, restoreCachedData creates
     * classCircleLoader before the loader starts, and the reload receiver is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.act_hw_teacher);
        TrackingReporter.trackPageView(this, "__VCOM_ANALYTICS_PV", "ecom_main_teacher_page", "", "", HWListOfTeacherActivity.class.getName(),"易教");
        initViews();
        restoreCachedData();
        initMessageLoader();
        registerReceiver(reloadReceiver, new IntentFilter("homework.reloadBroadcast"));
    }

    /**
     * Ignores the id and arguments, since only loader 0 is ever started.
     */
    @Override
    public Loader<List<Message>> onCreateLoader(int arg0, Bundle arg1) {
        return new ChatListLoader(this);
    }

    /**
     * This is an unchecked cast. It relies on the only loader being ChatListLoader, which delivers
     * List<Message>.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onMessagesLoaded(loader, (List<Message>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Unregisters both receivers, the one registered in initViews and the one registered in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(netStateReceiver);
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onTopicChanged(Topic topic) {
        // Uses GONE, while updateTabTip uses INVISIBLE, so the surrounding layout may shift
        // depending on which ran last.
        if (topic.isnet) {
            qjTipText.setVisibility(View.VISIBLE);
            qjTipText.setText("");
        } else {
            qjTipText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataChanged() {
        // Renders currentHomework and caches it as JSON under the key that restoreCachedData reads
        // on the next start.
        showLixianContent(currentHomework);
        PreferencesUtils.putString(context, "teacher_hw_offline_newdata", PreferencesUtils.toJson(currentHomework));
    }

    @Override
    public void onRefresh() {
        // Shows the title-bar progress indicator while the presenter refreshes.
        super.showTitleProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The menu exists only after the action button has been tapped at least once.
        if (titleBarMenu != null) {
            titleBarMenu.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so onEvent is delivered only while the screen is in
        // the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen reloads all four cards and the student info, whether or not
        // the caches were just rendered in onCreate.
        refreshHomework(true);
        loadPreviewHw();
        loadOnlineData();
        loadTuozhanData();
        refreshBadges();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks RequestManager to cancel the requests tied to this activity when it leaves the
        // screen. onResume issues them again.
        RequestManager.cancelAll(this);
    }

    /**
     * Reloads student info through a new UserSessionManager each time the screen resumes.
     */
    private void refreshBadges() {
        UserSessionManager sessionManager = new UserSessionManager(this);
        sessionManager.reloadStudentInfo();
    }

    /**
     * A web open needs non-null data. Otherwise a non-empty message is shown, and if there is
     * neither, only the loading indicator is dismissed.
     */
    public void onEvent(OpenPageEvent event) {
        dismissLoading();
        if (event.success && event.data != null) {
            // event.data is handed to launchActivity as the launch arguments for the public web
            // screen.
            launchActivity(UXinPublicWebActivity.class, event.data);
        } else if (!TextUtils.isEmpty(event.message)) {
            showToast(event.message);
        }
    }

}
