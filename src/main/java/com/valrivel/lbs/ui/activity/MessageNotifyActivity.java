/*
 * Shows the selected student's stored notification messages from the local database, ten at a
 * time. onCreate builds the views and loads the first page, and each pull at the end of the list
 * loads the next page, using the current list size as the offset. MessagesLoadTask runs the query
 * off the UI thread and appends its result to the shared messages list that NotifyMessageAdapter
 * displays. The delete button empties that list and removes the card's messages from the database.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.ui.adapter.NotifyMessageAdapter;
import com.valrivel.qrcode.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息通知
 */
public class MessageNotifyActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
	private static final String TAG = MessageNotifyActivity.class.getName();
	private Context context;
	private ListView listView;
	private PullToRefreshListView refreshList;
	private PingAnTongUserTable user;
	/**
	 * All rows loaded so far; its size doubles as the offset of the next page.
	 */
	private List<SettingResultTable> messages = new ArrayList<SettingResultTable>();
	private NotifyMessageAdapter adapter;
	
	/**
	 * Scrolls to the first new row; for example, with 10 rows shown and 10 appended, it selects
	 * position 10.
	 */
	private void appendMessages(ArrayList<SettingResultTable> appendMessageList) {
		int existSize = messages.size();
		messages.addAll(appendMessageList);
		adapter.notifyDataSetChanged();
		listView.setSelection(existSize);
	}
	
	
	private void initViews(){
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(user.getCardname());
		initTitleBar();
		refreshList = (PullToRefreshListView)findViewById(com.ecom.jiaxiaoxinshi.R.id.lv_message_list);
		ImageView deleteAllView = (ImageView) findViewById(com.ecom.jiaxiaoxinshi.R.id.iv_delete_allmessages);
		deleteAllView.setVisibility(View.VISIBLE);
		deleteAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both the in-memory list and the stored messages for this card id, so the
				// next page load starts again from offset 0.
				messages.clear();
				adapter.notifyDataSetChanged();
				DatabaseHelper.getInstance(MessageNotifyActivity.this)
				.deleteMessages(MessageNotifyActivity.this,user.getCardid());
				
				showToast("数据已清空");
			}
		});
		setupList();
	}
	
	private void setupList() {
		// Only a pull up from the bottom triggers onRefresh, which serves as load-more.
		refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		refreshList.setOnRefreshListener(this);
		listView = refreshList.getRefreshableView();
		adapter = new NotifyMessageAdapter(MessageNotifyActivity.this, messages);
		listView.setAdapter(adapter);
	}
	
	private void loadMore(){
		MessagesLoadTask task = new MessagesLoadTask();
		// The offset is the number of rows already held and the page size is 10; after 20 rows,
		// for example, the next query starts at offset 20.
		task.execute(messages.size(),10);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(com.ecom.jiaxiaoxinshi.R.layout.act_message_notify);
		user = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
		initViews();
		loadMore();
	}


	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		MessagesLoadTask task = new MessagesLoadTask();
		task.execute(messages.size(),10);
	}
	
	private class MessagesLoadTask extends FixedAsyncTask {
	
		/**
		 * The offset this task queried with; showResult uses it to tell an empty first page from
		 * the end of the data.
		 */
		public Integer pageOffset;
		@Override
		protected Object doInBackground(Object[] params) {
			return this.loadMessages(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			this.showResult((ArrayList<SettingResultTable>) result);
		}
		
		protected ArrayList<SettingResultTable> loadMessages(Object... params) {
			try {
				this.pageOffset = (Integer) params[0];
				Integer pageSize = (Integer) params[1];
				ArrayList<SettingResultTable> messages = (ArrayList<SettingResultTable>) 
						DatabaseHelper.getInstance(MessageNotifyActivity.this)
						.queryMessages(user, this.pageOffset, pageSize);
				return messages;
			} catch (Exception ex) {
				ex.printStackTrace();
				LogUtil.e(ex.getMessage());
			}
			return null;
		}
		
		protected void showResult(ArrayList<SettingResultTable> appendMessageList) {
			// Stops the pull indicator before the result is handled, even when nothing came back.
			refreshList.onRefreshComplete();
			if (appendMessageList != null && appendMessageList.size() != 0) {
				appendMessages(appendMessageList);
			} else if (this.pageOffset == 0){
				findViewById(com.ecom.jiaxiaoxinshi.R.id.push_nothing).setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
	}
	
}
