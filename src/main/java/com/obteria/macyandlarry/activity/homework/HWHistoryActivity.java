/*
 * Shows the current user's homework history in a pull-to-refresh list and routes each tap to the
 * right follow-up screen, depending on whether the user is a teacher or a parent and on the item's
 * message type. Loading goes through HWListPresenter, which fills the shared contentList and
 * reports back through the HWLoadCallback and HWRefreshCallback methods here, after which the
 * adapter is notified. selectedContent records the last item acted on, and onResume uses it to
 * refresh just that item, or to reload everything when it is null. That is also how the first load
 * happens, because it starts out null. A broadcast receiver and EventBus events start reloads and
 * open web pages from outside the list.
 */
package com.obteria.macyandlarry.activity.homework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.HWHistoryAdapter;
import com.obteria.macyandlarry.adapter.listener.HWHistoryListener;
import com.obteria.macyandlarry.business.homework.list.history.HWListParams;
import com.obteria.macyandlarry.business.homework.list.history.HWListPresenter;
import com.obteria.macyandlarry.business.homework.list.history.HWLoadCallback;
import com.obteria.macyandlarry.business.homework.item.update.HWRefreshCallback;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AudioPlayUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import rx.Subscription;

/**
 * 功能描述：作业历史记录
 */
public class HWHistoryActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>,
        HWLoadCallback, HWRefreshCallback {
    /**
     * Shared with the presenter, which fills it in place. The adapter is built over its items
     * list, so the list object must not be replaced, only cleared or changed.
     */
    private final CircleListWapper<HWContent> contentList = new CircleListWapper<>();
    // 是否为老师
    private boolean isTeacher = false;
    // 列表
    private HWHistoryAdapter adapter;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private int messageType;
    private String title;
    // 处理数据
    private HWListPresenter loader;
    private Subscription loadSubscription;
    /**
     * 空数据view
     */
    private RelativeLayout contentLayout;
    private TextView emptyText;
    private User currentUser;
    /**
     * Last item the user opened or acted on. A non-null value with a message_id means refresh only
     * that item on resume, and null means reload the whole list.
     */
    private HWContent selectedContent = null;
    // 音频播放处理
    private AudioPlayUtil audioPlayer;
    // 刷新操作监听
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Started from outside by the "homework.reloadBroadcast" action. It clears the list
            // and reloads it as a refresh.
            loadHomework(true, true);
        }
    };
    private HWHistoryListener itemListener = new HWHistoryListener() {
        @Override
        public void onAttachClicked(View v, View typeView, Integer position, Object dataSource) {
            final AttachDescription item = (AttachDescription) dataSource;
            switch (typeView.getId()) {
                // A voice attachment row plays the clip, using the animated icon inside the row as
                // the progress indicator.
                case R.id.ll_voice_layout: {
                    ImageButton imageButton = (ImageButton) typeView.findViewById(R.id.ib_voice_anim);
                    audioPlayer.configResource(R.drawable.sound_con3, R.drawable.animation_voice);
                    audioPlayer.playMusic(item.source_url, imageButton);
                    break;
                }
                // The image opener gets the view's tag and the tapped position so it can show the
                // right picture.
                case R.id.iv_send_notice_img: {
                    AttachmentOpener.openImageViewer(getActivityContext(), 0, v.getTag(), position);
                    selectedContent = new HWContent();
                    break;
                }
                case R.id.ib_send_notice_audio: {
                    audioPlayer.playMusic(item.source_url, (ImageButton) typeView);
                    break;
                }
            }
        }

        /**
         * 一键催交
         */
        @Override
        public void viewHomework(HWContent content) {
            // Only teachers can send reminders. Without contentStatus the reminder screen has no
            // submission data to list, so a toast is shown instead.
            if (isTeacher) {
                if (content == null || content.contentStatus == null) {
                    showToast(getString(R.string.toast_no_hw_statu));
                } else {
                    Intent intent = new Intent(HWHistoryActivity.this, HWRemindActivity.class);
                    intent.putExtra("title", "一键催交");
                    intent.putExtra("message", content);
                    startActivity(intent);
                    selectedContent = content;
                }
            }
        }

        @Override
        public void onItemClick(HWContent content) {
            try {
                Intent intent = null;
                if (isTeacher) { // 教师端作业，批改页面处理
                    // With zero submissions there is nothing to correct, so the method returns
                    // early and selectedContent stays as it was.
                    if (content.submit_num == 0) {
                        showToast(getString(R.string.toast_no_hw_submit));
                        return;
                    } else {
                        intent = new Intent(HWHistoryActivity.this, HWCircleActivity.class);
                        intent.putExtra("title", "批改作业");
                    }
                } else { // 家长端处理
                    // For parents, types 18 and 16 open web pages through the session manager and
                    // leave intent null. Every other type opens the submit screen or the view
                    // screen, depending on isSubmit().
                    if (content.getMessage_type() == 18) {
                        openHomeworkPage(content);
                    } else if (content.getMessage_type() == 16) {
                        openCorrectedHomeworkPage(content);
                    } else {
                        if (content.isSubmit()) {
                            // 已提交
                            intent = new Intent(HWHistoryActivity.this, HWCircleActivity.class);
                            intent.putExtra("title", "查看作业");
                        } else {
                            // 待提交
                            intent = new Intent(HWHistoryActivity.this, HWSubmitActivity.class);
                            intent.putExtra("title", "提交作业");
                        }
                    }
                }
                if (intent != null) {
                    intent.putExtra("message", content);
                    startActivity(intent);
                }
                // This is recorded even for the web-page routes, so on resume the matching
                // type-specific refresh updates this row.
                selectedContent = content;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * 查看作业页面
     */
    private void openHomeworkPage(HWContent content) {
        // attach_json holds the page URL, and without it there is nothing to open.
        if (content == null || TextUtils.isEmpty(content.attach_json)) {
            showToast("作业查看失败，请刷新后重试！");
            return;
        }
        /** 更新作业状态 */
        if (content.is_submit == 1) {
            new HwContentDao().updateReadStatusByBatch(content.batch_id, 1);
        }
        Bundle extra = new Bundle();
        extra.putString("url", content.attach_json);
        extra.putInt("mType", 4121);
        // The waiting dialog stays up until onEvent receives the OpenPageEvent and dismisses it.
        showWaitingDialog(R.string.waiting);
        UserSessionManager sessionManager = new UserSessionManager(getActivityContext(), extra);
        sessionManager.open();
    }

    /**
     * 查看作业页面（带提交与批改状态）
     */
    private void openCorrectedHomeworkPage(HWContent content) {
        if (content == null || TextUtils.isEmpty(content.attach_json)) {
            showToast("作业查看失败，请刷新后重试！");
            return;
        }
        /** 更新作业状态 */
        if (content.is_submit == 1) {
            new HwContentDao().updateReadStatusByBatch(content.batch_id, 1);
        }
        Bundle extra = new Bundle();
        String url = content.attach_json;
        // Turns is_correct into a 0/1 flag. For example, attach_json "u?id=5" with is_submit 1 and
        // is_correct 2 becomes "u?id=5&flag=1&ret=0".
        int ret = content.is_correct == 1 ? 1 : 0;
        extra.putString("url", url + "&flag=" + content.is_submit + "&ret=" + String.valueOf(ret));
        showWaitingDialog(R.string.waiting);
        UserSessionManager sessionManager = new UserSessionManager(getActivityContext(), extra);
        sessionManager.open();
    }

    /**
     * 重新加载列表作业
     */
    private void loadHomework(boolean isRefresh, boolean isLoadNew) {
        try {
            // If a load is still subscribed, the new request is dropped rather than queued, so a
            // pull made while a load is running does nothing.
            if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
                LogUtil.e("刷新任务正在进行，不再刷新");
                return;
            }
            // isLoadNew empties the list and updates the adapter right away, so stale rows vanish
            // before new data arrives.
            if (isLoadNew && contentList.items != null) {
                // 清空数据
                contentList.items.clear();
                adapter.notifyDataSetChanged();
            }
            // Teachers always use loadList. Parents use refreshList for a fresh load and loadList
            // for a load from the end.
            if (isTeacher) {
                loadSubscription = loader.loadList(isRefresh, contentList, messageType);
            } else if (isLoadNew) {
                loadSubscription = loader.refreshList(isRefresh, contentList, messageType);
            } else {
                loadSubscription = loader.loadList(isRefresh, contentList, messageType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新指定项
     */
    private void refreshSelectedItem() {
        // If selectedContent is set but has an empty message_id, neither branch runs and nothing
        // is refreshed.
        if (this.selectedContent != null && !TextUtils.isEmpty(this.selectedContent.message_id)) {
            List<HWContent> list = new ArrayList<>();
            list.add(this.selectedContent);
            // 更新已选择项数据
            if (selectedContent.getMessage_type() == 18) {
                // Each message type has its own refresh call on the presenter, matching the three
                // routes in onItemClick.
                loader.refreshHomeworkItems(contentList, list);
            } else if (selectedContent.getMessage_type() == 16) {
                loader.refreshCorrectionItems(contentList, list);
            } else {
                loader.refreshItems(contentList, list, true);
            }
        } else if (this.selectedContent == null) {
            // Happens on the first resume after onCreate, and after the send button has cleared
            // selectedContent.
            this.loadHomework(true, true);
        }
    }

    /**
     * Has to run before initToolbar, which reads title and messageType. Without extras,
     * messageType stays 0 and title stays null.
     */
    private void readIntent() {
        if (getIntent().getExtras() != null) {
            this.messageType = getIntent().getExtras().getInt("message_type");
            this.title = getIntent().getExtras().getString("title");
            clearNotification(messageType);
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        try {
            refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
            // BOTH enables pulls from the start and from the end, and onRefresh tells them apart.
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            refreshListView.setOnRefreshListener(this);
            listView = (ListView) refreshListView.getRefreshableView();
            TextView tv_header = (TextView) findViewById(R.id.tv_header);
            // Relies on initToolbar having already set isTeacher.
            if (isTeacher)
                tv_header.setText(R.string.hw_hint_ter);
            else
                tv_header.setText(R.string.hw_hint_par);
            // The adapter keeps contentList.items, so later changes show up after
            // notifyDataSetChanged.
            adapter = new HWHistoryAdapter(this, this.contentList.items, itemListener);
            listView.setAdapter(adapter);
            contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
            emptyText = (TextView) findViewById(R.id.tv_content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        // Sets isTeacher, which initViews needs later, and also creates loader and audioPlayer. So
        // this has to run before initViews and before any load.
        isTeacher = ProcessUtil.getUser(this).isTeacher();
        TextView title_tv = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
        title_tv.setText(title);
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.image_btn_left);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HWHistoryActivity.this.finish();
            }
        });
        if (isTeacher) {
            Button button = (Button) this.findViewById(R.id.btn_right);
            button.setText(R.string.homework_sending_title);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // For messageType 9 the native send screen opens with type 7. Otherwise a
                    // session page with mode 4121 is opened.
                    if (messageType == 9) {
                        Intent intent = new Intent(HWHistoryActivity.this, HWSendActivity.class)
                                .putExtra("message_type", 7)
                                .putExtra("title", "发作业");
                        startActivity(intent);
                    } else {
                        showWaitingDialog(R.string.waiting);
                        UserSessionManager sessionManager = new UserSessionManager(getActivityContext(), 4121);
                        sessionManager.open();
                    }
                    // Clearing the selection makes the next onResume reload the whole list, so the
                    // newly sent homework shows up.
                    selectedContent = null;
                }
            });
        }
        loader = new HWListPresenter(new HWListParams(this, messageType), this);
        currentUser = ProcessUtil.getUser(this);
        audioPlayer = new AudioPlayUtil(this);
    }

    private void updateEmptyView() {
        try {
            // Shows the empty-state layout with a role-specific message only when the list has no
            // items.
            if (contentList != null && contentList.items.size() == 0) {
                contentLayout.setVisibility(View.VISIBLE);
                if (currentUser.isTeacher())
                    emptyText.setText(R.string.hint_teacher_empty_hw);
                else
                    emptyText.setText(R.string.hint_parent_empty_hw);
            } else {
                contentLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadStart() {
        super.showTitleLoading();
    }

    @Override
    public void onLoadError(VolleyError error) {
        // Errors without a message only stop the refresh indicator.
        String errorMsg = error.getMessage();
        if (!TextUtils.isEmpty(errorMsg))
            showToast(errorMsg);
        if (refreshListView != null)
            refreshListView.onRefreshComplete();
    }

    @Override
    public void onTitleUpdate() {
        super.updateTitle(title);
    }

    @Override
    public void onDataLoaded(boolean isRefresh) {
        try {
            refreshListView.onRefreshComplete();
            // isRefresh reaches the presenter as the first argument of loadHomework. The "load
            // end" toast appears only for refresh loads that returned items.
            if (isRefresh && contentList != null && contentList.items.size() > 0)
                showToast(getResources().getString(R.string.hw_load_end));
            adapter.notifyDataSetChanged();
            updateEmptyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void reloadData() {
        // The base class's reload does a full clear and load that does not count as a refresh.
        this.loadHomework(false, true);
    }

    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClearData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hw_history);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        readIntent();
        initToolbar();
        initViews();
        registerReceiver(this.reloadReceiver, new IntentFilter("homework.reloadBroadcast"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(reloadReceiver);
    }

    /**
     * Runs only between onResume and onPause, because EventBus registration is tied to those two
     * callbacks.
     */
    public void onEvent(OpenPageEvent event) {
        dismissProgressDialog();
        // A successful result with data opens the web activity. A failure shows its message, if
        // there is one.
        if (event.success && event.data != null) {
            openActivity(UXinPublicWebActivity.class, event.data);
        } else if (!TextUtils.isEmpty(event.message)) {
            showToast(event.message);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Rather than updating in place, the activity clears the notification, finishes, and
        // restarts itself with the new intent.
        super.onNewIntent(intent);
        clearNotification(messageType);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        PullToRefreshBase.Mode currentMode = refreshView.getCurrentMode();
        switch (currentMode) {
            // A pull from the top clears and reloads the list. A pull from the bottom keeps the
            // existing rows and loads without clearing them.
            case PULL_FROM_START:
                this.loadHomework(false, true);
                break;
            case PULL_FROM_END:
                this.loadHomework(false, false);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes before registering with EventBus, which the earlier onPause unregistered.
        this.refreshSelectedItem();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Audio stops once the screen is no longer visible, so a clip does not keep playing in the
        // background.
        if (audioPlayer != null) {
            audioPlayer.stopMusic();
        }
    }
}
