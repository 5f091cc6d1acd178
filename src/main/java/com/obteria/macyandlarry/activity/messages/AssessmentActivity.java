/*
 * Shows a paged list of assessment feedback messages of the type given in the intent.
 * HistoryPresenter fills the shared HistoryListWapper, whose items list is also the adapter's
 * list, and reports back through the HistoryView callbacks. Resuming loads the first page again,
 * pulling up from the end of the list loads more, and only one load subscription runs at a time.
 * After each load the screen switches between the list and a role-dependent empty message.
 */
package com.obteria.macyandlarry.activity.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.HistoryAdapter;
import com.obteria.macyandlarry.adapter.listener.ItemClickListener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.message.HistoryPresenter;
import com.obteria.macyandlarry.business.message.HistoryView;
import com.obteria.macyandlarry.business.message.MessageRepositoryImpl;
import com.obteria.macyandlarry.entity.HistoryListWapper;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AudioPlayUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;

import rx.Subscription;

/**
 * 测评反馈列表
 */
public class AssessmentActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, HistoryView {

	private int messageType;
	private String title;

	/**
	 * Its items list is handed to the adapter in initList. It must therefore be cleared and
	 * refilled in place, never replaced, for the list view to see changes.
	 */
	private HistoryListWapper<Message> history = new HistoryListWapper<Message>();

	private PullToRefreshListView listView;
	private ListView innerListView;
	private HistoryAdapter adapter;
	
	private HistoryPresenter presenter;
	private AudioPlayUtil audioPlayer;
	private User currentUser;
	
	private boolean isTeacher = false;
	
	//控件
	private TextView emptyTextView;
	private RelativeLayout contentLayout;
	/**
	 * The load in progress. loadHistory checks it to reject overlapping requests.
	 */
	private Subscription loadSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_assessment);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		readIntent();
		initToolbar();
		initList();
	}


	/**
	 * 加载历史记录
	 * @param fresh 传给presenter的刷新标记
	 * @param firstPage 为true时先清空已有数据
	 */
	private void loadHistory(boolean fresh, boolean firstPage){
		try {
			// A null or finished subscription means no load is running; the list is emptied only
			// for a load that starts.
			if(loadSubscription == null || loadSubscription.isUnsubscribed()){
				if (firstPage && history.items != null) {
					history.items.clear();
					adapter.notifyDataSetChanged();
				}
				// The presenter fills history, and its callbacks end in onLoadComplete.
				loadSubscription = presenter.loadHistory(fresh, history, messageType);
			}else{
				LogUtil.e("刷新任务正在进行，不再刷新");
			}
		} catch (final Exception e) { 
			e.printStackTrace();
		}

	}


	@Override
	protected void reloadData() {
		// Reloads the first page with the refresh flag off.
		loadHistory(false, true);
	}

	private void readIntent() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			messageType = getIntent().getExtras().getInt("message_type");
			// The default title applies only when extras exist. Without extras, messageType stays
			// 0 and title stays null.
			title = getIntent().getExtras().getString("title", "测评反馈");
			cancelTypeNotification(messageType);
		}

	}

	private void initList() {
		listView = (PullToRefreshListView) findViewById(R.id.msg_list);
		// Only pulling from the end is enabled, and onRefresh treats that gesture as loading the
		// next page.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(this);
		innerListView = listView.getRefreshableView();
		TextView tvMsgList = (TextView) findViewById(R.id.tv_header);
		tvMsgList.setText(R.string.hint_assessment_feedback);
		adapter = new HistoryAdapter(this, history.items, itemListener);
		innerListView.setAdapter(adapter);
		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
		emptyTextView = (TextView) findViewById(R.id.tv_content);
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		cancelTypeNotification(messageType);
		// The activity closes and restarts itself with the new intent so that readIntent runs on
		// the new extras. The notification is cancelled for the type held before the restart.
		finish();
		startActivity(intent);
	}

	private void initToolbar() {
		isTeacher = ProcessUtil.getUser(AssessmentActivity.this).isTeacher();
		TextView titleText = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
		titleText.setText(title);
		ImageButton backButton = (ImageButton) findViewById(R.id.image_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The presenter, user and audio player are created here. The first load in onResume
		// depends on this presenter.
		presenter = new HistoryPresenter(new MessageRepositoryImpl(), this);
		currentUser = ProcessUtil.getUser(this);
		audioPlayer = new AudioPlayUtil(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		loadHistory(true, true);
	}

	@Override
	public void smLoading() {
		showProgressMessage(R.string.waiting);
	}

	@Override
	public void showError(VolleyError error) {
		launchAction(new ErrorMessageHelper().getErrorMessage(getActivityContext(), error));
	}

	@Override
	public void smhideLoading() {
		hideProgress();
	}

	@Override
	public void onLoadComplete(boolean isLastPage) {
		listView.onRefreshComplete();
		// The end-of-list message appears only when the last page is reached and the list is not
		// empty.
		if(isLastPage && history!= null && history.items.size() > 0){
			launchAction(getResources().getString(R.string.hw_load_end));
		}
		adapter.notifyDataSetChanged();
		refreshEmptyState();
	}

	@Override
	public void onDataChanged() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (audioPlayer != null) {
			audioPlayer.stopMusic();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private ItemClickListener itemListener = new ItemClickListener() {
		@Override
		public void onItemClick(View parentView, View view,
				Integer position, Object value) {
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadHistory(true, false);
	}
	
	private void refreshEmptyState(){
		// An empty list shows placeholder text chosen by whether the current user is a teacher.
		// Otherwise the list is shown, and its first item together with the whole history goes to
		// presenter.sendPending.
		if(history != null && history.items.size() == 0){
			contentLayout.setVisibility(View.VISIBLE);
			if(currentUser.isTeacher()){
				emptyTextView.setText(R.string.hint_teacher_empty_hw);
			}else{
				emptyTextView.setText(R.string.hint_parent_empty_hw);
			}
			listView.setVisibility(View.GONE);
		}else{
			listView.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
			presenter.sendPending(AssessmentActivity.this, history.items.get(0), history);
		}
	}

}
