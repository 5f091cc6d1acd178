/*
 * Lists the locally stored messages of one school account and lets the user clear them or
 * unfollow. LoadMessagesTask reads the school's SnSendmessagelog rows newest first, limited to
 * pageSize, reverses them to oldest first and marks them read. showMessages then hands them to the
 * adapter and widens pageSize by 10, so each pull from the top brings in 10 older messages.
 * Reloads happen on create, on pull, after clearing, and when a "haveSchoolNoMessage" broadcast
 * arrives between onStart and onStop. QuitAttentionTask sends the unfollow request and on success
 * moves to the chat list.
 */
package com.obteria.macyandlarry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obteria.macyandlarry.adapter.SchoolNoMessageAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.SchoolNoBusiness;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.SchoolMessageLogDao;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.entity.SnSendmessagelog;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.MessageUtil;
import com.obteria.macyandlarry.util.PopupWindowUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.http.HttpResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SchoolNoMessageListActivity extends BaseActivity implements OnRefreshListener<ListView> {
	private SchoolNoMessageAdapter adapter;
	PullToRefreshListView refreshList;
	ListView listView;
	/**
	 * Query limit, grown by 10 after each non-empty load: the first load reads 10 rows, the next
	 * pull 20, then 30.
	 */
	int pageSize = 10;
	/**
	 * Written by LoadMessagesTask on its background thread and then returned; an exception in the
	 * query leaves the previous value, null at first, as the result.
	 */
	List<SnSendmessagelog> messages = null;

	/**
	 * Taken from the "snschool" extra in onCreate; the title, the queries and the unfollow call
	 * all read it.
	 */
	private SnSchool school;

	/**
	 * Sends a follow-state change for this school with a progress dialog; this file only starts it
	 * with flag 0.
	 */
	private class QuitAttentionTask extends FixedAsyncTask {

		private Integer attentionFlag;

		public QuitAttentionTask(Integer attention) {
			attentionFlag = attention;
		}

		protected HttpResult requestInBackground(String... params) {
			HttpResult result = null;
			try {
				result = SchoolNoBusiness.getInstance().updateAttention(SchoolNoMessageListActivity.this, school.getSchoolId(), attentionFlag.intValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleResult(HttpResult result) {
			try {
				DialogUtil.getInstance().dismissProgressDialog();
				// The reply is parsed before isSuccess is checked, so both branches can show the
				// server's "message" field.
				JSONObject jsonObject = new JSONObject(result.getData());
				if (attentionFlag == 1) {
					if (result.isSuccess()) {
						Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), 0).show();
						// Flag 1 starts a new instance of this activity without extras and
						// finishes the current one.
						Intent intent = new Intent(SchoolNoMessageListActivity.this, SchoolNoMessageListActivity.class);
						startActivity(intent);
						SchoolNoMessageListActivity.this.finish();
					} else {
						Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), 0).show();
					}
				} else {
					if (result.isSuccess()) {
						Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), 0).show();
						// A successful unfollow leaves for ChatListActivity and closes this
						// screen.
						Intent intent = new Intent(SchoolNoMessageListActivity.this, ChatListActivity.class);
						startActivity(intent);
						SchoolNoMessageListActivity.this.finish();
					} else {
						Toast.makeText(SchoolNoMessageListActivity.this, jsonObject.getString("message"), 0).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((HttpResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressDialog(SchoolNoMessageListActivity.this, SchoolNoMessageListActivity.this.getResources().getString(R.string.school_no_zhengzaiguanzhu));
		}

	}

	/**
	 * Loads the school's messages and delivers them to showMessages on the UI thread.
	 */
	protected class LoadMessagesTask extends FixedAsyncTask {
		boolean isRefresh = false;

		public LoadMessagesTask(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		protected List<SnSendmessagelog> loadInBackground(String... params) {
			try {
				QueryBuilder qb = AppDatabase.getInstance(SchoolNoMessageListActivity.this).getQueryBuilder(SnSendmessagelog.class);
				Where where = qb.where();
				where.eq("schoolId", school.getSchoolId());
				// Sorting newest first before the limit keeps the latest pageSize messages, not
				// the oldest.
				qb.orderBy("createTime", false);
				qb.limit(pageSize);
				messages = AppDatabase.getInstance(SchoolNoMessageListActivity.this).queryList(SnSendmessagelog.class, qb);
				// Reversed to chronological order so the newest message sits at the bottom, where
				// transcript mode keeps the list scrolled.
				Collections.reverse(messages);
				// Everything stored for the school is marked read once the page is loaded.
				new SchoolMessageLogDao().markReadBySchool(SchoolNoMessageListActivity.this, school.getSchoolId());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return messages;
		}

		protected void deliverMessages(List<SnSendmessagelog> msgList) {
			showMessages(msgList, isRefresh);
			// The tab badge count is refreshed after the load, since marking messages read changes
			// it.
			MessageUtil.getInstance().sendTabTipCountMessage(SchoolNoMessageListActivity.this);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverMessages((List) result);
		}

	}

	/**
	 * Reloads the list when a broadcast carries state "haveSchoolNoMessage"; other states and
	 * broadcasts without extras are ignored.
	 */
	private BroadcastReceiver attentionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				String state = intent.getExtras().getString("state");
				if (state != null && state.equals("haveSchoolNoMessage")) {
					new LoadMessagesTask(true).execute(new String[0]);
				}
			}
		}
	};
	PopupWindowUtil<String> moreMenu;
	List<String> menuItems;

	/**
	 * Menu entry 0 clears this school's logs and reloads, so the empty tip appears; entry 1
	 * unfollows through QuitAttentionTask.
	 */
	private void setupMoreMenu(Button moreBtn) {
		moreMenu = new PopupWindowUtil<String>();

		menuItems = new ArrayList<String>();
		menuItems.add("清空内容");
		menuItems.add("不再关注");
		moreMenu.setItemClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				switch (position) {
				case 0: {
					new SchoolMessageLogDao().clearBySchool(SchoolNoMessageListActivity.this, school.getSchoolId());
					Toast.makeText(SchoolNoMessageListActivity.this, R.string.school_no_cleansuccesstip, Toast.LENGTH_LONG).show();
					new LoadMessagesTask(true).execute(new String[0]);
					break;
				}
				case 1:
					new QuitAttentionTask(0).execute(new String[0]);
					break;
				default:
					break;
				}

				moreMenu.dismiss();
			}
		});
	}

	/**
	 * onRefreshComplete runs first so the pull spinner stops even when nothing comes back.
	 */
	private void showMessages(List<SnSendmessagelog> msgList, boolean isReload) {
		refreshList.onRefreshComplete();
		if (msgList != null && msgList.size() > 0) {
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			refreshList.setVisibility(View.VISIBLE);
			if (msgList != null) {
				adapter.setData(msgList);
				adapter.notifyDataSetChanged();
				// pageSize grows only when rows came back; an empty result, for example after
				// clearing, leaves it unchanged.
				pageSize = pageSize + 10;
			}
		} else {
			// With no messages, the list is hidden and the tip view shows the school_no_messagetip
			// text instead.
			refreshList.setVisibility(View.GONE);
			TextView attentionTip = (TextView) findViewById(R.id.tip);
			if (attentionTip != null) {
				attentionTip.setVisibility(View.VISIBLE);
				attentionTip.setText(getString(R.string.school_no_messagetip));
			}
		}

	}

	private void initViews() {
		refreshList = (PullToRefreshListView) findViewById(R.id.msg_list);
		refreshList = (PullToRefreshListView) findViewById(R.id.msg_list);
		// Only pulling down from the top triggers onRefresh, which loads a larger page that
		// reaches older messages.
		refreshList.setMode(Mode.PULL_FROM_START);
		refreshList.setOnRefreshListener(this);

		listView = refreshList.getRefreshableView();
		// ALWAYS_SCROLL keeps the list pinned to the newest item whenever the adapter data
		// changes.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LogUtil.d("onScrollStateChanged scrollState =" + scrollState);
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					int position = view.getLastVisiblePosition();
					int count = view.getCount();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				LogUtil.d("onScroll firstVisibleItem =" + firstVisibleItem + " visibleItemCount=" + visibleItemCount + " totalItemCount=" + totalItemCount);
				// stop auto-scrolling to the bottom while a pull-to-refresh is running
				listView.setTranscriptMode(refreshList.isRefreshing() ? ListView.TRANSCRIPT_MODE_DISABLED : ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

			}
		};

		ImageLoader imageLoader = ImageLoader.getInstance();
		// With both flags false, PauseOnScrollListener keeps image loading running while scrolling
		// and flinging and forwards events to onScrollListener.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, onScrollListener));
		// Returning false leaves every touch event to the list's own handling.
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, onScrollListener));
		listView.setOnTouchListener(new OnTouchListener() {
			private float touchDownY;
			private float touchDownX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		adapter = new SchoolNoMessageAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.act_schoolno_message_list);
			// Sets up the shared title bar from BaseActivity before the title text is replaced
			// with the school name.
			super.initTitleBar();
			if (getIntent().getExtras() != null) {
				school = (SnSchool) getIntent().getExtras().get("snschool");
			}
			((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(school.getSchoolName());
			Button moreBtn = (Button) findViewById(R.id.btn_right2);
			moreBtn.setText("");
			moreBtn.setVisibility(View.VISIBLE);
			moreBtn.setBackgroundResource(R.drawable.xuexiaohaowubeijing);
			setupMoreMenu(moreBtn);
			findViewById(R.id.btn_right).setVisibility(View.GONE);
			// Here the right button opens SchoolNoDetailActivity for the same school.
			findViewById(R.id.btn_right2).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SchoolNoMessageListActivity.this, SchoolNoDetailActivity.class);
					intent.putExtra("snschool", school);
					startActivity(intent);
				}
			});
			initViews();
			// The first load uses pageSize 10 and so shows the latest 10 messages.
			new LoadMessagesTask(true).execute(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Each pull reloads with the pageSize already widened by the previous load.
		new LoadMessagesTask(false).execute(new String[0]);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Registered in onStart and unregistered in onStop, so new-message broadcasts refresh
			// the list only while the screen is visible; the catch logs registration errors
			// instead of crashing.
			registerReceiver(attentionReceiver, new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unregisterReceiver(attentionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
