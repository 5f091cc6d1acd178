/*
 * Shows recommended messages with one pager tab per category, in the order of
 * RECOMMEND_CATEGORIES. onCreate reads the message type and tab strip in initToolbar, then
 * initPager builds the pager and starts LoadTask. LoadTask queries every category off the main
 * thread into categoryMessages and hands the map to the adapter when it finishes. A broadcast
 * carrying the isRecommend flag, or onMessageReceived, stores a page index and repeats the load so
 * the pager returns to that tab.
 */
package com.obteria.macyandlarry.activity.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.ExpertPagerAdapter;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.database.RecommendTypeDao;
import com.obteria.macyandlarry.entity.Categorys;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.indicator.PagerSlidingTabStrip;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 名    称：专家推荐
 */
public class ExpertRecommend extends BaseFragmentActivity {
	private ViewPager viewPager;
	private ExpertPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip tabStrip;
	/**
	 * This order sets both the query order and the tab order, because categoryMessages is a
	 * LinkedHashMap.
	 */
	public static Categorys[] RECOMMEND_CATEGORIES = {
			Categorys.NEWEST, 
			Categorys.LEARNING_METHOD,
			Categorys.CELEBRITY,
			Categorys.START_TEACHER,
			Categorys.PARENT_CHILD,
			Categorys.HEALTH,
			Categorys.BEFORE_TEST};
	
	private MessageDao messageDao;
	private RecommendTypeDao itemMessageDao;
	
	/**
	 * Filled on the worker thread and read on the UI thread only in applyLoaded, after the task
	 * has finished.
	 */
	private Map<Categorys, List<Message>> categoryMessages = new LinkedHashMap<Categorys, List<Message>>();

	private TextView titleText;
	private Button actionButton;
	
	private int messageType;
	private int pageNum;

	private void initPager() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new ExpertPagerAdapter(this);
		viewPager.setOffscreenPageLimit(0);
		viewPager.setAdapter(pagerAdapter);

		messageDao = new MessageDao();
		itemMessageDao = new RecommendTypeDao();
		
		loadRecommendations();
		// Registered here and unregistered in onDestroy, so refresh broadcasts are handled for the
		// activity's whole life.
		this.registerReceiver(refreshReceiver, new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST"));
	}

	private void cacheRecommendations(){
		try {
			// Runs on LoadTask's background thread. It marks messages of this type as read and
			// then calls showChatTab. Any failure is logged, and the load still completes.
			new MessageDao().markReadOfTypeWithContext(getContext(), messageType);
			AttachmentOpener.showChatTab(getContext());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(refreshReceiver);
	}
	
	private void initToolbar() {
		try {
			ImageButton backButton = (ImageButton) findViewById(R.id.image_btn_left);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			titleText = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
			if (getIntent().getExtras() != null) {
				messageType = getIntent().getExtras().getInt("message_type");

				// Teachers see the type's own title, while other roles see a fixed string.
				if (ProcessUtil.getUser(this).getType().equals(Init.getInstance().getRoleTeacher())) {
					titleText.setText(MessageTypeUtil.getTypeTitle(messageType));
				} else {
					titleText.setText(R.string.ta_meirituijian);
				}

				// Cancels the notification for this type, records the type as the session id, then
				// broadcasts the checkedId extra as the checked tab.
				AttachmentOpener.cancelNotification(this, StringUtil.parseInt(messageType));
				ProcessUtil.updateSessionId(this, "" + messageType);
				
				int checkedItem = getIntent().getExtras().getInt("checkedId");
				AttachmentOpener.broadcastTabChecked(getContext(), checkedItem);
			}
			tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_indicator);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadRecommendations(){
		new LoadTask().execute(new Void[0]);
	}
	
	protected class LoadTask extends FixedAsyncTask {
		private List<Message> items;
		
		private List<Message> loadCategory(Categorys category) {
			List<Message> result;
			// NEWEST reads from MessageDao by messageType with 0 and 6 as paging arguments. Every
			// other category queries RecommendTypeDao by its item type with 0 as the last
			// argument.
			if(Categorys.NEWEST.equals(category)){
				result= messageDao.queryByTypeWithPaging(messageType, 0, 6);
			}else{
				result= itemMessageDao.queryByItemType(getContext(), category.getItem_type(), 0);
			}
			
			return result;
		}
		
		protected Void loadAllInBackground(Void... categorys) {
			// Cleared first, so a repeated load never keeps entries from the previous run.
			categoryMessages.clear();
			for (int i = 0; i < RECOMMEND_CATEGORIES.length; i++) {
				items = loadCategory(RECOMMEND_CATEGORIES[i]);
				categoryMessages.put(RECOMMEND_CATEGORIES[i], items);
			}
			
			cacheRecommendations();
			return null;
		}

		protected void applyLoaded(Void returned) {
			dismissProgressDialog2();
			
			// Pages are rebuilt from the whole map, the tab strip is bound to the pager again, and
			// the pager jumps to pageNum, which a refresh may have set.
			pagerAdapter.clearPages();
			pagerAdapter.setPages(categoryMessages);
			tabStrip.setViewPager(viewPager);
			viewPager.setCurrentItem(pageNum);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadAllInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyLoaded((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ExpertRecommend.this.showProgressDialog7(null, "正在加载中...");
		}
	}
	
	@Override
	protected void onMessageReceived(Intent intent) {
		super.onMessageReceived(intent);
		// pageNum defaults to 0 when the extra is missing.
		pageNum = intent.getExtras().getInt("pageNum", 0);
		loadRecommendations();
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose extras set isRecommend to true trigger a reload.
			if(intent.getExtras() != null && intent.getExtras().getBoolean("isRecommend")){
				pageNum = intent.getExtras().getInt("pageNum",0);
				loadRecommendations();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_expert_recommend);
		// initToolbar must run first because it sets messageType and tabStrip, both of which
		// LoadTask uses.
		initToolbar();
		initPager();
	}

}
