/*
 * Shows the selected student's important events as a list, reloading them from the server every
 * time the screen resumes. onResume calls refreshEvents, which empties the shared events list,
 * shows a loading dialog and sends a request. That request's listener refills the list and
 * notifies EventsAdapter, which formats each event's date fields and colours the row by whether
 * that moment has already passed. The add button and row taps open other screens, passing the
 * student record from the launching intent plus the last reported count or the tapped event. The
 * pull-to-refresh callbacks only set the last-updated label.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.lbs.datafactory.bean.ImportThingsInfoBean;
import com.valrivel.lbs.datafactory.bean.ImportantThingsBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.ApiRequest;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 重要事项设置
 */
public class ImportantThingsActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<View>{
	private static final String CLASS_NAME = ImportantThingsActivity.class.getName();
	private Context context;
	private ImageView addButton;
	private ListView listView;
	private TextView emptyView;
	private EventsAdapter adapter;
	/**
	 * Student record read from the launching intent's "student" extra in onCreate; its card id and
	 * user id key the request, and it is forwarded to the add and modify screens.
	 */
	private PingAnTongUserTable user;
	/**
	 * Scratch value overwritten by getView for each row it binds: that event's time as a
	 * fourteen-digit yyyyMMddHHmmss string.
	 */
	private String eventTimeText;
	private String lastUpdatedLabel;
	/**
	 * Count reported by the last non-empty response, sent to the add screen as the "count" extra;
	 * a later response reporting zero does not reset it.
	 */
	private int eventCount;
	/**
	 * Event of the row most recently bound by getView; only getView reads it.
	 */
	private ImportThingsInfoBean currentEvent;
	/**
	 * Backing list for EventsAdapter, cleared before every reload and refilled by the response
	 * listener, so row positions index straight into it.
	 */
	private List<ImportThingsInfoBean> events = new ArrayList();
	/**
	 * Handle of the latest events request; the response listener applies data only while this is
	 * non-null.
	 */
	ApiRequest<ImportantThingsBean> request = null;

	/**
	 * Clearing and notifying first empties the visible list, so old rows are not shown while the
	 * request runs; whichever callback answers dismisses the dialog.
	 */
	private void refreshEvents(){
		events.clear();
		adapter.notifyDataSetChanged();
		showLoadingDialog("正在加载中......");
		requestEvents();
	}
	
	private void initViews() {
		TextView titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		titleView.setText(context.getResources().getString(R.string.params_importsetting));
		initTitleBar();
		emptyView = (TextView)findViewById(R.id.events_nothing);
		listView = (ListView)findViewById(R.id.lv_importthingslist);
		
		// initViews runs once from onCreate, so the adapter is normally created here; the else
		// branch only redraws an existing one.
		if(adapter == null){
			adapter = new EventsAdapter();
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}

		addButton = (ImageView) findViewById(R.id.iv_addevents);
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("student", user);
				// Passes the count from the most recent non-empty response, not the current list
				// size.
				intent.putExtra("count", eventCount);
				intent.setClass(context, AddImportEventsActivity.class);
				startActivity(intent);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e(CLASS_NAME, "onItemClick==position=="+position);
				Intent intent = new Intent();
				intent.setClass(context, ModifyEventsActivity.class);
				intent.putExtra("student", user);
				Bundle bundle = new Bundle();
				// The position maps directly into events because the adapter's rows are that list
				// in order.
				bundle.putSerializable("events", events.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	private void requestEvents(){
		Response.Listener<ImportantThingsBean> listener = new Response.Listener<ImportantThingsBean>() {
				@Override
				public void onResponse(ImportantThingsBean response) {
					Log.e(CLASS_NAME, "getImportThings()>>>>>>>>>response=="+(response == null));
					// A zero count only shows the empty view; the events list, already cleared by
					// refreshEvents, stays empty.
					if(response.getCount()==0){
						dismissLoadingDialog();
						emptyView.setVisibility(View.VISIBLE);
					}
					// A non-zero count hides the empty view, records the count and copies every
					// item of the response data into events in server order, then redraws.
					if(request != null && response.getCount()!=0){
						emptyView.setVisibility(View.GONE);
						dismissLoadingDialog();
						eventCount = response.getCount();
						List<ImportThingsInfoBean> list = response.getData();
						Log.e(CLASS_NAME, "eventsCounts=="+eventCount);
						events.clear();
						for(int i=0;i<list.size();i++){
							ImportThingsInfoBean thingsinfo = list.get(i);
								events.add(thingsinfo);
								Log.e(CLASS_NAME, "thingsInfo=="+thingsinfo.toString());
						}
						adapter.notifyDataSetChanged();
					}
				}
			};
		// Network or server errors only dismiss the dialog and toast the message from
		// HttpErrorHelper, so after a refresh the list stays empty.
		Response.ErrorListener errListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoadingDialog();
					Toast.makeText(context, HttpErrorHelper.getErrorMessage(context, error), Toast.LENGTH_SHORT).show();
				}
			};
		
		Map<String, String> mParams = new ArrayMap<String, String>();
		mParams.put("cardId", user.getCardid());
		mParams.put("userId", user.getUserId());
		Log.e(CLASS_NAME, "cardid="+user.getCardid()+"userId="+user.getUserId());
		// The returned request is stored here; the listener's non-null check depends on this
		// assignment having happened.
		request = LbsApiClient.getInstance().getImportantThings(context, mParams, 
				null, listener, errListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_importthings_setting);
		user = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
		context = this;
		initViews();

	}

	/**
	 * Stamps the current date and time, abbreviated, as the pull-down label and keeps it so a
	 * later pull-up shows the same text; no data is reloaded here.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<View> refreshView) {
		String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		
		lastUpdatedLabel = label;
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<View> refreshView) {
		// Reuses the label saved by the last pull-down, which is null before any pull-down.
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdatedLabel);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading in onResume shows changes made on the add or modify screen. The first load
		// also comes from here, because onCreate sends no request.
		refreshEvents();
	}

	/**
	 * Rows are the events list in order, and item ids are just positions.
	 */
	private class EventsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
       
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so the three view lookups run
			// only when a row is first inflated.
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_set_importthings, null);
				holder = new EventViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_events_title);
				holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
				holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_item_events);
				convertView.setTag(holder);
			}else{
				holder = (EventViewHolder) convertView.getTag();
			}
			
			currentEvent = events.get(position);
			holder.titleView.setText(currentEvent.title);
			String year = currentEvent.year+"";
			// Each field below ten gets a leading zero, e.g. month 7 becomes "07" while 12 stays
			// "12", so both the displayed text and the parse string have fixed widths.
			String month = (currentEvent.month<10?"0"+currentEvent.month:currentEvent.month)+"";
			String day = (currentEvent.day<10?"0"+currentEvent.day:currentEvent.day)+"";
			String hour = (currentEvent.hour<10?"0"+currentEvent.hour:currentEvent.hour)+"";
			String minute = (currentEvent.minute<10?"0"+currentEvent.minute:currentEvent.minute)+"";
			String second = (currentEvent.second<10?"0"+currentEvent.second:currentEvent.second)+"";
			String datetime = year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second;
			holder.dateView.setText(datetime);
			
			// The same padded parts joined without separators match the yyyyMMddHHmmss pattern
			// below; for example hour 9, minute 5, second 0 end the string in "090500".
			eventTimeText=year+month+day+hour+minute+second;
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			// If parsing fails, triggerTime stays 0, which is earlier than now, so the row is
			// drawn as past.
			long triggerTime = 0;
			try {
				calendar.setTime(format.parse(eventTimeText));
				triggerTime = calendar.getTimeInMillis();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			long time = System.currentTimeMillis();
			// Past events get grey date text and the remind_yes background; events still ahead get
			// red text and remind_no. The comparison runs only at bind time, so a row's colour
			// changes only when it is redrawn.
			if(triggerTime < time){
				holder.dateView.setTextColor(Color.parseColor("#666666"));
				holder.container.setBackgroundResource(R.drawable.remind_yes);
			}else{
				holder.dateView.setTextColor(Color.parseColor("#f05948"));
				holder.container.setBackgroundResource(R.drawable.remind_no);
			}
			return convertView;
		}
		
	}
	/**
	 * Holds a row's views so getView can skip findViewById on recycled rows.
	 */
	private class EventViewHolder {
		TextView titleView;
		TextView dateView;
		RelativeLayout container;
	}

	

}
