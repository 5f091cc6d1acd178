/*
 * Shows a paged history of stored results for the student passed in the launching intent, asking
 * the local database for up to ten rows at a time. onCreate reads the student, builds the list and
 * loads the first page. Pulling up at the bottom, or reloadData, starts another LoadHistoryTask
 * with the current list size as the offset. Each task queries off the main thread, then appends
 * its rows to resultList, which backs the adapter.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.ui.adapter.SettingResultAdapter;

import java.util.ArrayList;

public class PushHistoryActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
	private static final String TAG = "PushHistoryActivity";
	private PingAnTongUserTable student;
	private ArrayList<SettingResultTable> resultList = new ArrayList<SettingResultTable>();

	private PullToRefreshListView refreshListView;
	private ListView listView;
	private SettingResultAdapter adapter;

	private void initViews() {
		TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		// Needs student to be set already, since the title appends its card name.
		title.setText(getResources().getString(R.string.pushhistory) + "(" + student.getCardname() + ")");
		refreshListView = (PullToRefreshListView) findViewById(R.id.push_list);
		setupList();
	}

	private void setupList() {
		// 上拉到底部加载更多
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getRefreshableView();
		// The adapter is given resultList itself, so rows added to or cleared from that list show
		// once notifyDataSetChanged is called.
		adapter = new SettingResultAdapter(PushHistoryActivity.this, resultList);
		listView.setAdapter(adapter);
	}

	private void loadNextPage() {
		// The offset is the number of rows already shown, so after two full pages the next query
		// starts at 20.
		new LoadHistoryTask().execute(resultList.size(), 10);
	}

	private void appendResults(ArrayList<SettingResultTable> result) {
		int startPos = resultList.size();
		resultList.addAll(result);
		adapter.notifyDataSetChanged();
		// startPos is read before addAll, so with 10 rows shown and 10 added the list jumps to
		// index 10, the first new row.
		listView.setSelection(startPos);
	}

	@Override
	protected void reloadData() {
		// Clearing first makes the next offset 0, so an empty result shows the placeholder again.
		resultList.clear();
		adapter.notifyDataSetChanged();
		new LoadHistoryTask().execute(resultList.size(), 10);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_lbs_push_history);
		Intent intent = getIntent();
		if (intent.hasExtra("student")) {
			student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		}
		initViews();
		super.initBaseViews();
		loadNextPage();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadHistoryTask().execute(resultList.size(), 10);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The student is restored from the key written in onSaveInstanceState.
		student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("stusave", student);
	}

	private class LoadHistoryTask extends FixedAsyncTask {
		/**
		 * Kept on the task so showResults can tell the first page from later ones.
		 */
		public Integer offset;

		@Override
		protected ArrayList<SettingResultTable> doInBackground(Object... params) {
			return (ArrayList<SettingResultTable>) queryInBackground(params);
		}

		protected ArrayList<SettingResultTable> queryInBackground(Object... params) {
			try {
				offset = (Integer) params[0];
				int size = (Integer) params[1];
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(PushHistoryActivity.this);
				return (ArrayList<SettingResultTable>) databaseHelper.queryMessages(student, offset.intValue(), size);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(e.getMessage());
				// Any failure yields null, which showResults handles like an empty page.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			showResults((ArrayList<SettingResultTable>) result);
		}

		protected void showResults(ArrayList<SettingResultTable> history) {
			// Ends the pull indicator first, so it stops even when no rows came back.
			refreshListView.onRefreshComplete();
			if (history == null || history.size() == 0) {
				// Only an empty first page swaps the list for the placeholder; an empty later page
				// leaves the shown rows alone.
				if (offset == 0) {
					findViewById(R.id.push_nothing).setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.push_nothing).setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				appendResults(history);
			}
		}
	}


}
