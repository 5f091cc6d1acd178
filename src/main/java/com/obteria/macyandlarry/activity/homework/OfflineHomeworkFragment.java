/*
 * Shows a pull-to-refresh list of homework items for the message type passed in the arguments,
 * with an empty-state picture when the list has no items. onCreate reads the arguments and builds
 * the presenter, and onCreateView binds the views. Loading then runs through the presenter, which
 * fills the shared list wrapper and reports back through the HWLoadCallback and HWRefreshCallback
 * methods below. A clicked item is kept in selectedContent so that, on resume, only that item is
 * reloaded instead of the whole list. EventBus is registered only while the page is visible, so
 * OpenPageEvent results are handled only then.
 */
package com.obteria.macyandlarry.activity.homework;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseFragment;
import com.obteria.macyandlarry.adapter.HWHistoryAdapter;
import com.obteria.macyandlarry.adapter.listener.HWHistoryListener;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.homework.list.history.HWListParams;
import com.obteria.macyandlarry.business.homework.list.contract.HWListPresenter;
import com.obteria.macyandlarry.business.homework.list.contract.HWLoadCallback;
import com.obteria.macyandlarry.business.homework.update.contract.HWRefreshCallback;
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
 * Acts as its own pull-to-refresh listener and as the presenter's load and refresh callback, so
 * every loading result comes back to the methods below.
 */
public class OfflineHomeworkFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ListView>, HWLoadCallback, HWRefreshCallback {

    ImageView goExperienceImage;
    ImageView emptyImage;
    private HWHistoryAdapter adapter;

    private PullToRefreshListView pullRefreshList;
    private ListView listView;
    private RelativeLayout contentLayout;
    private RelativeLayout loadingLayout;
    /**
     * Holds the loaded items; the presenter's refresh, loadMore and reload calls all receive this
     * same wrapper and fill list.items, which the empty-view check and the end-of-list toast then
     * read.
     */
    private CircleListWapper<HWContent> list = new CircleListWapper<HWContent>();

    private int messageType;

    private HWListPresenter presenter;
    private AudioPlayUtil audioPlayer;
    /**
     * Subscription of the request in flight; while it is not unsubscribed, loadData refuses to
     * start another one.
     */
    private Subscription requestTask;
    /**
     * 当前点击的选项
     */
    private HWContent selectedContent = null;
    /**
     * 是否第一次加载
     */
    boolean firstLoad = false;
    /**
     * Current user, read in onCreate; its domain's CMS URL is the prefix of the empty-state link.
     */
    private User user;

    /**
     * Leaves firstLoad out of the arguments, so onCreate reads false and onCreateView does not
     * load; the list is then filled by reloadSelected on resume or by a pull.
     */
    public static OfflineHomeworkFragment newInstance(int message_type, String title) {
        final OfflineHomeworkFragment fragment = new OfflineHomeworkFragment();
        Bundle args = new Bundle();
        args.putInt("message_type", message_type);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With firstLoad true, onCreateView starts a refresh right after binding the views.
     */
    public static OfflineHomeworkFragment newInstanceWithFirstLoad(int message_type, String title, boolean firstLoad) {
        final OfflineHomeworkFragment fragment = new OfflineHomeworkFragment();
        Bundle args = new Bundle();
        args.putInt("message_type", message_type);
        args.putString("title", title);
        args.putBoolean("firstLoad", firstLoad);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 列表数据项点击事件处理
     */
    private HWHistoryListener itemListener = new HWHistoryListener() {

        /**
         * 点击列表项时执行
         * @param content 当前点击的项
         */
        @Override
        public void onItemClick(HWContent content) {
            // Submitted items open the detail screen and unsubmitted ones the submit screen, each
            // with the item as the "message" extra; remembering the item lets reloadSelected
            // refresh just it on return.
            Intent intent;
            String title;
            if (content.isSubmit()) { //已经提交
                intent = new Intent(activity, HWCircleActivity.class); //进入作业详情
                title = "查看作业";
            } else {
                intent = new Intent(activity, HWSubmitActivity.class); // 进入作业提交
                title = "提交作业";
            }
            intent.putExtra("title", title);
            intent.putExtra("message", content);
            startActivity(intent);
            selectedContent = content;
        }


        /**
         * 列表项长按时执行
         * @param content 当前长按的项
         */
        @Override
        public void onItemLongClick(HWContent content) {

        }

        /**
         * 列表项附件点击时执行
         *
         * @param contentView 列表项视图
         * @param attachView  当前点击的附件按钮
         * @param position    当前点击的列表项位置
         * @param obj         当前点击附件项内容，具体内容取决附件类型
         */
        @Override
        public void onAttachClicked(View contentView, View attachView, Integer position, Object obj) {
            AttachDescription attch = (AttachDescription) obj;
            switch (attachView.getId()) {
                case R.id.iv_send_notice_img:
                    // After opening the image viewer, the selection becomes a fresh HWContent
                    // rather than null, so reloadSelected on return skips the whole-list reload;
                    // it reloads an item only if that object has a non-empty message_id.
                    AttachmentOpener.openImageViewer(getContext(), 0, contentView.getTag(), position);
                    selectedContent = new HWContent();
                    break;
                case R.id.ib_send_notice_audio:
                    audioPlayer.playMusic(attch.source_url, (ImageButton) attachView);
                    break;
                case R.id.ll_voice_layout:
                    ImageButton ib = (ImageButton) attachView.findViewById(R.id.ib_voice_anim);
                    // The voice layout's inner animated button gets its icon and animation
                    // configured before playing, unlike the plain audio button.
                    audioPlayer.configResource(R.drawable.sound_con3, R.drawable.animation_voice);
                    audioPlayer.playMusic(attch.source_url, ib);
                    break;
            }
        }
    };

    /**
     * view 初始化
     *
     * @param view
     */
    private void initViews(View view) {

        try {
            pullRefreshList = (PullToRefreshListView) view.findViewById(R.id.msg_list);
            // BOTH lets the list be pulled from the top to refresh and from the bottom to load the
            // next page; onRefresh tells the two apart by the current mode.
            pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
            pullRefreshList.setOnRefreshListener(this);
            listView = pullRefreshList.getRefreshableView();

            // The adapter is built only once over list.items and survives view recreation, being
            // rebound to each new ListView.
            if (null == adapter) {
                adapter = new HWHistoryAdapter(activity, list.items, itemListener);
            }
            listView.setAdapter(adapter);

            contentLayout = (RelativeLayout) view.findViewById(R.id.rl_content);
            loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_loading);

            emptyImage = (ImageView) view.findViewById(R.id.iv_empty_img);
            goExperienceImage = (ImageView) view.findViewById(R.id.go_experience_iv);
            goExperienceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.lixian_zuoye));
                    intent.setClass(getActivity(), UXinPublicWebActivity.class);
                    // The link is the user's CMS domain followed by a path from string resources;
                    // user must have been set in onCreate.
                    bundle.putString("url", user.getDomain().getCms_url() + getString(R.string.stu_empty_lxzy_url));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载列表数据，isPullUp 为 true 时清空列表后重新加载，否则加载下一页
     */
    private void loadData(boolean isFirst, boolean isPullUp) {
        try {
            // A running, not yet unsubscribed request blocks any new load, so a second pull while
            // one is loading is dropped.
            if (null != requestTask && !requestTask.isUnsubscribed()) {
                LogUtil.e("刷新任务正在进行，不再刷新");
                return;
            }
            // A refresh empties the screen at once before requesting; loadMore keeps the current
            // items so the next page is added to them.
            if (isPullUp && null != list.items) {
                list.items.clear();
                adapter.notifyDataSetChanged();
            }
            // Without a presenter nothing is requested, and requestTask keeps its previous value.
            if (null == presenter) return;
            requestTask = isPullUp
                    ? presenter.refresh(isFirst, list, messageType)
                    : presenter.loadMore(isFirst, list, messageType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEmptyView() {
        try {
            // A null wrapper counts as non-empty and keeps the list shown; only an empty item list
            // swaps in the placeholder picture.
            if (null == list || 0 != list.items.size()) {
                pullRefreshList.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            } else {
                emptyImage.setImageResource(R.drawable.tyimg_lxzy);
                pullRefreshList.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------点击后的全局缓存刷新-----------start------
    private synchronized void reloadSelected() {
        // isPageVisible comes from BaseFragment; while it is false, no reload of any kind happens.
        if (!isPageVisible) return; //非观察期屏幕，不刷新。
        // Three cases: a selection with a message_id reloads only that item, type 18 through
        // reloadHomeworkItems and any other type through reloadItems; no selection reloads the
        // whole list from scratch; a selection with an empty message_id does nothing.
        if (null != selectedContent && !TextUtils.isEmpty(selectedContent.message_id)) {
            List<HWContent> targets = new ArrayList<HWContent>();
            targets.add(selectedContent);
            if (selectedContent.getMessage_type() == 18) {
                presenter.reloadHomeworkItems(list, targets);
            } else {
                presenter.reloadItems(list, targets, true);
            }
        } else if (null == selectedContent) {
            loadData(true, true);
        }
    }

    //--------------------------------------点击后的全局缓存刷新-----------end------


    @Override
    public void showLoading() {
        if (null != loadingLayout) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (null != loadingLayout) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(boolean noMore) {
        try {
            // Ends the pull animation first, whatever the outcome.
            pullRefreshList.onRefreshComplete();
            // The end-of-list toast appears only when items exist; an empty result shows the
            // placeholder through updateEmptyView instead.
            if (noMore && null != list && list.items.size() > 0) {
                activity.showToast(getResources().getString(R.string.hw_load_end));
            }
            adapter.notifyDataSetChanged();
            updateEmptyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadError(VolleyError error) {
        // The error text is shown only when present; the pull indicator is stopped either way so
        // the list does not stay in its refreshing state.
        String msg = error.getMessage();
        if (!TextUtils.isEmpty(msg)) {
            activity.showToast(msg);
        }
        if (null != pullRefreshList) {
            pullRefreshList.onRefreshComplete();
        }
    }

    @Override
    public void onRetry() {
        reloadSelected();
    }

    @Override
    public void onSelectionCleared() {
        // Dropping the selection makes reloadSelected take its whole-list branch, provided the
        // page is visible.
        selectedContent = null;
        reloadSelected();
    }

    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReloadRequested() {
        // After reloading, the plain String "realod" is posted on the default EventBus for
        // subscribers of String events.
        reloadSelected();
        EventBus.getDefault().post("realod");
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        // Registration follows visibility, so onEvent runs only while this page is shown; hiding
        // the page also stops any audio being played.
        if (visible) {
            EventBus.getDefault().register(this);
            if (null != presenter) {
                presenter.onPageVisible(messageType);
            }
        } else {
            EventBus.getDefault().unregister(this);
            if (null != audioPlayer) {
                audioPlayer.stopMusic();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_hw_history, container, false);
        // The shared layout's header and hint are not used on this page.
        view.findViewById(R.id.header_layout).setVisibility(View.GONE);
        view.findViewById(R.id.ll_header_hint).setVisibility(View.GONE);
        initViews(view);
        // The first load passes isFirst false, while reloadSelected passes true; the presenter
        // decides what that flag changes.
        if (firstLoad) {
            loadData(false, true);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set through newInstance or newInstanceWithFirstLoad; a missing
        // firstLoad key reads as false.
        messageType = getArguments().getInt("message_type");
        firstLoad = getArguments().getBoolean("firstLoad");
        // The presenter is built with this page's messageType and reports back to this fragment.
        presenter = new HWListPresenter(new HWListParams(activity, messageType), this);
        user = ProcessUtil.getUser(activity);
        audioPlayer = new AudioPlayUtil(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from an opened item or screen runs reloadSelected, which refreshes the
        // selected item or the whole list.
        reloadSelected();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull from the top refreshes with a cleared list, a pull from the bottom loads the next
        // page, and any other mode is ignored.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_START:
                loadData(false, true);
                break;
            case PULL_FROM_END:
                loadData(false, false);
                break;
            default:

        }
    }

    /**
     * EventBus delivers OpenPageEvent here by the onEvent method name; events arriving while the
     * fragment is not resumed are ignored entirely, progress dialog included.
     */
    public void onEvent(OpenPageEvent event) {

        if (!isResumed()) {
            return;
        }
        activity.dismissProgressDialog2();
        // Success with data opens the web page with event.data; otherwise the event's message, if
        // any, is shown as a toast.
        if (event.success && null != event.data) {
            activity.launchActivity(UXinPublicWebActivity.class, event.data);
        } else if (!TextUtils.isEmpty(event.message)) {
            activity.showToast(event.message);
        }
    }
}
