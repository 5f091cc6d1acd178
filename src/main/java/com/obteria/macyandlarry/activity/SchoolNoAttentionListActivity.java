/*
 * Lists school accounts in a pull-to-refresh list. Each resume and each pull runs SyncSchoolsTask,
 * which requests the current user's attended schools from the server. When the response code is 1,
 * it parses the body as a JSON array, shows the schools, and replaces the snschool table with
 * them. Any other code shows the cached rows via LoadLocalSchoolsTask. While the screen is
 * started, a CHATLIST broadcast with state "haveSchoolNoMessage" also reloads from the local
 * table. Tapping a school opens its message list or detail page, and a long press can clear that
 * school's message log.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.SchoolNoListAdapter;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.business.SchoolNoBusiness;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.SchoolMessageLogDao;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The pull gesture calls onRefresh through this listener interface.
 */
public class SchoolNoAttentionListActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener<ListView> {


    PullToRefreshListView refreshListView;
    ListView listView;
	/**
	 * Only the "haveSchoolNoMessage" state triggers a reload, and it reads the local table, not
	 * the network.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String state = bundle.getString("state");
				if (state != null && state.equals("haveSchoolNoMessage")) {
					new LoadLocalSchoolsTask().execute(new String[0]);
				}
			}
		}
	};

	private SchoolNoListAdapter adapter;
	private TextView emptyView;
	/**
	 * Sets the empty view on every call, so the tip text shows whenever the list has no schools.
	 */
	private void showSchools(List<SnSchool> schools) {
		adapter.setSchools(schools);
		adapter.notifyDataSetChanged();
		refreshListView.setEmptyView(emptyView);
	}
	private void initViews() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		// Refresh is only pulled from the top; there is no load-more at the bottom.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setOnRefreshListener(this);

		listView = refreshListView.getRefreshableView();
		final ImageLoader imageLoader = ImageLoader.getInstance();
		// With both flags false, image loading is not paused during scroll or fling.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, null));// 滑动暂停加载
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Asking the parent for the item lets ListView account for the pull-to-refresh
				// header row in the position.
				SnSchool schoolItem = (SnSchool) parent
						.getItemAtPosition(position);
				Intent intent = null;
				// An attention flag that parses to 1 opens the message list; any other value opens
				// the detail page.
				if (StringUtil.parseInt(schoolItem.getIsAttention()) == 1) {
					// 关注 直接进入消息列表详情
					intent = new Intent(SchoolNoAttentionListActivity.this,
							SchoolNoMessageListActivity.class);
				} else {
					// 未关注 跳到详情页面
					intent = new Intent(SchoolNoAttentionListActivity.this,
							SchoolNoDetailActivity.class);
				}
				intent.putExtra("snschool", schoolItem);
				startActivity(intent);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final SnSchool schoolItem = (SnSchool) parent
						.getItemAtPosition(position);
				// Confirming clears the message log of this school in the database, then reloads
				// the list from the local table.
				new AlertDialog.Builder(SchoolNoAttentionListActivity.this).setTitle("是否删除该记录？").setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						new SchoolMessageLogDao().clearBySchool(SchoolNoAttentionListActivity.this,schoolItem.getSchoolId());
						new LoadLocalSchoolsTask().execute(new String[0]);
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).create().show();
					// Returning true consumes the long press, so the item click does not also
					// fire.
					return true;
			}
		});
		// The adapter is created in onCreate; the tasks started from onResume onward use it
		// through showSchools.
		adapter = new SchoolNoListAdapter(this);

		listView.setAdapter(adapter);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is only printed, leaving the screen partly set up.
        try {
	        setContentView(R.layout.act_schoolnolist);
            super.initTitleBar();
	        ((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources()
					.getString(R.string.xuexiaohao));

	        ((ImageButton) findViewById(R.id.image_btn_right))
					.setVisibility(View.VISIBLE);
	        ((ImageButton) findViewById(R.id.image_btn_right))
					.setImageResource(R.drawable.ico_action);
	        ((ImageButton) findViewById(R.id.image_btn_right))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							LogUtil.i("group chat...");
							Bundle bundle=new Bundle();
							bundle.putString("title", "发消息");
							// The message type is passed as the string "9".
							bundle.putString("message_type", Integer.toString(9));
							Intent intent=new Intent(SchoolNoAttentionListActivity.this, SchoolNoSearchActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
			// Assigned before initViews so showSchools has an empty view to attach.
			emptyView = (TextView) findViewById(R.id.tip);
	        emptyView.setText(R.string.school_no_noattentiontip);
	        initViews();
        }
		catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {


		// Only a network sync; the pull indicator is stopped in handleSchoolResponse.
		new SyncSchoolsTask().execute(new String[0]);

	}

	@Override
	protected void onResume() {
        super.onResume();
	    // Syncing on every resume also refreshes the list when the user comes back from a detail
	    // or message screen.
	    new SyncSchoolsTask().execute(new String[0]);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try{
	        // Registered in onStart and unregistered in onStop, so broadcasts are handled only
	        // while the screen is started.
	        IntentFilter filter = new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST");
	        registerReceiver(stateReceiver, filter);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
	        unregisterReceiver(stateReceiver);
        }catch(Exception e)
		{
			e.printStackTrace();
		}
    }

	/**
	 * Reads every row of the SnSchool table in a background thread and hands the list to
	 * showSchools on the main thread.
	 */
	protected class LoadLocalSchoolsTask extends FixedAsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
           return loadSchools((String[]) params);
        }

        protected List<SnSchool> loadSchools(String... params) {
            // Stays null if the query fails, and that null is then handed to the adapter.
            List<SnSchool> result = null;
            try{
                QueryBuilder querybuilder = AppDatabase.getInstance(SchoolNoAttentionListActivity.this)
                        .getQueryBuilder(SnSchool.class);
                result = AppDatabase.getInstance(SchoolNoAttentionListActivity.this)
                    .queryList(SnSchool.class, querybuilder);
            }catch(Exception e){
                e.printStackTrace();
            }
            return result;
        }

        /**
         * 交付校园号
         *
         * @param result 本地的校园号列表
         */
        protected void deliverSchools(List<SnSchool> result) {
            showSchools(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverSchools((List<SnSchool>) result);
        }
    }


	/**
	 * Fetches the attended schools from the server in a background thread and handles the result
	 * on the main thread.
	 */
	private class SyncSchoolsTask extends FixedAsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {

			return requestSchools((String[]) params);
		}

		/**
		 * The user id is first passed through Init's desUserId, and the URL comes from a string
		 * resource. Any exception is printed and yields null.
		 */
		protected HttpResult requestSchools(String... params) {
			HttpResult result = null;
			try {
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put(
						"userId",
						Init.getInstance()
								.desUserId(ProcessUtil.getUser(SchoolNoAttentionListActivity.this).getUserId()));
				new BaseApi();
				String url = BaseApi.getUrl(SchoolNoAttentionListActivity.this,
						R.string.url_schoolno_getAllAttentionSchoolNo);
				result = HttpRequester.getInstance().request(
						SchoolNoAttentionListActivity.this, url, paramMap,
						AppConstants.DEFAULT_TIMEOUT_MS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		private void handleSchoolResponse(Object object) {
			try {
				// The refresh indicator is stopped before parsing, so it stops even when parsing
				// throws.
				DialogUtil.getInstance().dismissProgressDialog();
				HttpResult result = (HttpResult) object;
				refreshListView.onRefreshComplete();
				
				// Example: code 1 with a body of two schools shows those two, then the snschool
				// table is emptied and refilled with the same two.
				if (result.getCode() == 1) {
					List<SnSchool> snSchools = new ArrayList<SnSchool>();
					JSONArray jArray = new JSONArray(result.getBody());
					snSchools = SchoolNoBusiness.getInstance().parseSchools(
							jArray);
					showSchools(snSchools);
					// Delete and insert are two separate calls; if the insert fails, the screen
					// keeps the new list but the table may be left empty.
					AppDatabase.getInstance(SchoolNoAttentionListActivity.this)
							.sqlExecSQL("delete from snschool");
					AppDatabase.getInstance(SchoolNoAttentionListActivity.this)
							.insert(SnSchool.class, snSchools);
				} else {
					// Any code other than 1 falls back to the cached rows from the last successful
					// sync.
					new LoadLocalSchoolsTask().execute(new String[0]);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleSchoolResponse(result);
		}
	}
	
}
