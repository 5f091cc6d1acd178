/*
 * Lists the locally saved chat groups of type CG in a pull-to-refresh list and opens a chat for
 * the tapped group. Each onResume and each pull starts a GroupLoadTask. The task queries t_group
 * in the background and, on completion, either fills the adapter through showGroups or hides the
 * list and shows the empty-state tip. The groups field is shared by every task run, so a failed
 * query hands back the list from the last successful one.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.GroupsAdapter;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.util.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.List;

public class FriendsWoDeQunZuActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener<ListView> {
	ListView listView;
	private GroupsAdapter groupAdapter;
	PullToRefreshListView refreshListView;
	/**
	 * Written by every GroupLoadTask; it stays null until a query succeeds.
	 */
	List<ArrayMap<String, String>> groups = null;

	private void showGroups(List<ArrayMap<String, String>> groups) {
		try {
			// Ends the pull-refresh state even when groups is null.
			refreshListView.onRefreshComplete();
			if (groups != null) {
				groupAdapter.setGroups(groups);
				groupAdapter.notifyDataSetChanged();
				// Selects the position just past the last group, which asks the list to show its
				// end.
				listView.setSelection(groups.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initViews() {
		// 消息列表
		refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 设置下拉刷新mode
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getRefreshableView();
		// Always-scroll transcript mode moves the list to the bottom when its data changes. The
		// scroll listener below switches it off while a refresh is running and back on afterwards.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// With both flags false, PauseOnScrollListener keeps images loading during scroll and
		// fling, and it forwards scroll events to the inner listener.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, false, new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.setTranscriptMode(refreshListView.isRefreshing() ? ListView.TRANSCRIPT_MODE_DISABLED
						: ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}

		}));
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so scrolling and item clicks behave
				// normally.
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				// getItemAtPosition goes through the list's own adapter, so any header row the
				// pull-to-refresh list adds is accounted for.
				ArrayMap<String, String> group = (ArrayMap<String, String>) adapterView
						.getItemAtPosition(position);
				Intent intent = new Intent(FriendsWoDeQunZuActivity.this,
						ChatDetailActivity.class);
				// The chat screen gets the group's g_id column under the group_id key.
				intent.putExtra("group_id", group.get("g_id"));
				startActivity(intent);
			}
		});
		// 初始化次适配器,在下拉刷新处理方法中去加载数据

		groupAdapter = new GroupsAdapter(this);
		listView.setAdapter(groupAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.act_friendswodequnzu);

			// The title bar is set up before its title view is looked up and filled.
			super.initTitleBar();
			TextView textView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
			textView.setText(getResources().getString(R.string.wodequnzutip));

			((ImageButton) this.findViewById(R.id.image_btn_right))
					.setVisibility(View.VISIBLE);
			((ImageButton) this.findViewById(R.id.image_btn_right))
					.setImageResource(R.drawable.ico_action);
			((ImageButton) this.findViewById(R.id.image_btn_right))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LogUtil.i("group chat...");
							Bundle bundle = new Bundle();
							// Opens the group tree with a title and message type 9 as extras.
							bundle.putString("title", "发消息");
							bundle.putInt("message_type", 9);
							Intent intent = new Intent(
									FriendsWoDeQunZuActivity.this,
									GroupTreeActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Each pull starts a new task; nothing cancels a task that is still running.
		new GroupLoadTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs when the screen is first shown as well as on return, so the list loads without
		// a pull.
		new GroupLoadTask().execute();
	}

	protected class GroupLoadTask extends
			FixedAsyncTask<String, Object, List<ArrayMap<String, String>>> {
		public GroupLoadTask() {
		}

		@Override
		protected List<ArrayMap<String, String>> doInBackground(String... urls) {
			return loadGroups(urls);
		}

		@Override
		protected void onPostExecute(List<ArrayMap<String, String>> groups) {
			showResult(groups);
		}

		protected List<ArrayMap<String, String>> loadGroups(String... urls) {

			try {
				// Only groups with group_type CG and save 1 are shown.
				String sql = "select * from t_group where group_type='CG' and save='1'";
				groups = AppDatabase.getInstance(FriendsWoDeQunZuActivity.this)
						.sqlQueryObjectList(sql);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// On a failed query this returns the groups from an earlier run, or null if no query
			// has succeeded.
			return groups;
		}

		protected void showResult(List<ArrayMap<String, String>> groups) {
			// An empty result hides the list and shows the no-records tip. The tip view is
			// null-checked before use in both branches.
			if (groups.size() > 0) {
				refreshListView.setVisibility(View.VISIBLE);
				TextView tipView=(TextView) findViewById(R.id.tip);
				if(tipView!=null){
					tipView.setVisibility(View.GONE);
				}
				showGroups(groups);
			}else{
				refreshListView.setVisibility(View.GONE);
				TextView tipText=(TextView) findViewById(R.id.tip);
				if(tipText!=null){
					tipText.setVisibility(View.VISIBLE);
					tipText.setText(getString(R.string.wodequnzuwujilutip));
				}
			}
		}

	}
}
