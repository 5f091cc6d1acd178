/*
 * Shows a fixed list of homework entry points and opens the matching screen when a row is tapped.
 * The rows come from HomeworkLinkProvider. Three sources run LoadHomeworkTask: pulling the list
 * down, a reloadData call, and the homework.reloadBroadcast broadcast. The task calls
 * HomeworkInfoFetcher in the background, then rebuilds the list through initListView and ends the
 * refresh indicator. The broadcast receiver lives from onCreate to onDestroy, while EventBus
 * delivery to onEvent is active only between onResume and onPause.
 */
package com.obteria.macyandlarry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter2.HomeworkLinkAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.homework.HWHistoryActivity;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.homework.HomeworkInfoFetcher;
import com.obteria.macyandlarry.business.homework.HomeworkLinkProvider;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.ZuoYeLink;
import com.obteria.macyandlarry.service.analytics.ActivityRegistry;
import com.obteria.macyandlarry.util.UPNPManagerUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.http.HttpResult;

import de.greenrobot.event.EventBus;

public class ZuoYeLinkActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * A new adapter replaces this one each time initListView runs.
     */
    private HomeworkLinkAdapter adapter;
    private PullToRefreshListView listView;

    private User user;

    private void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.zuoye_list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(this);
        ListView list = listView.getRefreshableView();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // With both flags false, images keep loading while the list scrolls or flings.
        list.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, null));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ZuoYeLink zuoyeLink = (ZuoYeLink) parent.getItemAtPosition(position);
                // The tapped row is identified by its left picture resource id, parsed back to an
                // int. Rows that match none of the four drawables do nothing.
                if (StringUtil.parseInt(zuoyeLink.getLeftPicResId()) == R.drawable.s_work_wszy) {// 网上作业
                    Bundle bundle = new Bundle();
                    // 网上作业 提交记录
                    bundle.putInt("message_type", 18);
                    bundle.putString("title", "网上作业");
                    openActivity(HWHistoryActivity.class, bundle);
                } else if (StringUtil.parseInt(zuoyeLink.getLeftPicResId()) == R.drawable.s_work_lxzy) {// 离线作业
                    Bundle bundle = new Bundle();
                    // 离线作业 提交记录
                    bundle.putInt("message_type", 9);
                    bundle.putString("title", "离线作业");
                    openActivity(HWHistoryActivity.class, bundle);
                } else if (StringUtil.parseInt(zuoyeLink.getLeftPicResId()) == R.drawable.s_work_dx) {
                    new UserSessionManager(getActivity(), 4129).open();
                } else if (StringUtil.parseInt(zuoyeLink.getLeftPicResId()) == R.drawable.s_work_tj) {// 推荐
                    Intent intentTJ = new Intent(ZuoYeLinkActivity.this, TeacherRecommand.class);
                    intentTJ.putExtra("message_type", 11);
                    startActivity(intentTJ);
                }
            }
        });
        adapter = new HomeworkLinkAdapter(this);

        // The rows always come from HomeworkLinkProvider; the task's result is never used to fill
        // them.
        adapter.setData(HomeworkLinkProvider.getInstance().buildHomeworkLinks());
        list.setAdapter(adapter);
    }

    private void initContent() {
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources().getString(R.string.zuoye));
        super.initTitleBar();
        initListView();
        // Starts the first fetch right after the list is built.
        new LoadHomeworkTask().execute(new String[0]);
    }

    @Override
    protected void reloadData() {
        new LoadHomeworkTask().execute(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_zuoye_link);
        initContent();
        // The receiver stays registered until onDestroy, so a reload broadcast refreshes the list
        // even while this screen is paused.
        registerReceiver(refreshReceiver, new IntentFilter("homework.reloadBroadcast"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Called by EventBus only while the activity is registered, that is between onResume and
     * onPause.
     */
    public void onEvent(Object eventData) {

        if (eventData instanceof OpenPageEvent) {
            OpenPageEvent e = (OpenPageEvent) eventData;
            // The loading indicator is hidden whether the page opens or not. A failure without a
            // message shows nothing else.
            hideLoading();
            if (e.success && e.data != null) {
                // mType is added to the event's own bundle before it is passed to the web
                // activity.
                e.data.putInt("mType", 4121);
                openActivity(UXinPublicWebActivity.class, e.data);
            } else if (!TextUtils.isEmpty(e.message)) {
                showToast(e.message);
            }
        } else if (eventData instanceof PCEventEntity) {
            PCEventEntity e = (PCEventEntity) eventData;
            switch (e.getType()) {
                case 3:
                    String uuid = (String) e.getData();
                    // The connected flag is cleared only when the event's uuid equals the
                    // currently connected one.
                    if (uuid.equals(UPNPManagerUtil.getIntance().getConnectedUUID())) {
                        UPNPManagerUtil.getIntance().setConnected(false);
                    }
                    break;
                case 5:
                    // A code of 0 leaves the connection state unchanged; any other code marks it
                    // disconnected.
                    if (e.getCode() == 0) {
                        return;
                    }
                    UPNPManagerUtil.getIntance().setConnected(false);
                    break;
                case 8:
                    UPNPManagerUtil.getIntance().stop();
                    break;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadHomeworkTask().execute(new String[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ActivityRegistry registration is repeated on every resume. The adapter is then told to
        // redraw its rows.
        ActivityRegistry.getInstance().register(this);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBus.getDefault().register(this);
    }

    private class LoadHomeworkTask extends FixedAsyncTask {

        /**
         * The fetch result is not kept and this always returns null, so updateList receives null.
         * Fetch errors are only printed.
         */
        protected HttpResult requestHomework(String... arg0) {
            try {
                new HomeworkInfoFetcher().fetchHomeworkInfos(0, "", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void updateList(HttpResult result) {
            try {
                // Calls initListView again, which creates a new adapter and listeners from
                // HomeworkLinkProvider. onRefreshComplete then ends the pull-to-refresh indicator.
                initListView();
                listView.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Adapts the generic doInBackground to requestHomework's varargs; every caller passes
            // an empty String array.
            return requestHomework((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateList((HttpResult) result);
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts its own task, so several can run at once.
            new LoadHomeworkTask().execute(new String[0]);
        }
    };

}
