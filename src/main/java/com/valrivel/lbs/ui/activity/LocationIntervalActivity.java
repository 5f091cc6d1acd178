/*
 * Lets the user pick how often the student's device reports its location, from a fixed list of
 * minute values, and sends the choice to the server. The current interval, in seconds, comes from
 * the launching intent and decides which row starts marked. Tapping a row converts its minutes to
 * seconds into the shared interval field and moves the single mark in selectedMap. The confirm
 * button then sends card id, user id and that interval through enableMonitor, with a toast on
 * success or error.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.ApiRequest;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 位置上报间隔
 */
public class LocationIntervalActivity extends BaseActivity{
	private Context context;
	private PingAnTongUserTable user;
	/**
	 * Report interval in seconds; 0 means nothing is chosen, and the confirm button then does
	 * nothing.
	 */
	private int interval;
	private IntervalAdapter adapter;
	private ListView listView;
	private String tag = LocationIntervalActivity.class.getSimpleName();
	/**
	 * Choices in minutes, filled in initViews; row i of the list shows entry i.
	 */
	private List<Integer> intervalMinutes = new ArrayList<Integer>();
	/**
	 * Maps each row position to whether it is checked. Every position has an entry, and at most
	 * one is true because the choices are distinct and selectItem clears the others.
	 */
	private HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
	ApiRequest<CodeMessage> request = null;
	private LocalProcessor<CodeMessage> saver = new LocalProcessor<CodeMessage>() {
		public void saveMessage(Context context, CodeMessage response) {
		}
		@Override
		public void save2Local(Context context, CodeMessage response) {
			saveMessage(context, response);
		}
		
	};
	
	private void initViews(){
		 TextView titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		 titleView.setText(context.getResources().getString(R.string.params_locinterval));
		 initTitleBar();
		 Button button = (Button) findViewById(R.id.btn_setting_right2);
		 button.setVisibility(View.VISIBLE);
		 button.setText("确定");
		 button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no incoming interval and no row tapped, nothing is sent.
				if(interval!=0){
					saveInterval();
				}
			}
		});
		 listView = (ListView) findViewById(R.id.lv_locationtime);
		 intervalMinutes.add(1);
		 intervalMinutes.add(3);
		 intervalMinutes.add(5);
		 intervalMinutes.add(10);
		 intervalMinutes.add(15);
		 intervalMinutes.add(30);
		 intervalMinutes.add(60);
		 for(int i=0;i<intervalMinutes.size();i++){
			 // The interval is held in seconds while the choices are minutes, so an incoming 300
			 // marks the 5-minute row; a value matching no choice leaves every row unmarked.
			 if(interval==intervalMinutes.get(i)*60){
				 selectedMap.put(i, true);
			 }else{
				 selectedMap.put(i, false);
			 }
		 }
		 adapter = new IntervalAdapter();
		 listView.setAdapter(adapter);
	}
	
	/**
	 * Sets every position to false rather than removing keys, because getView unboxes the map
	 * value and needs an entry for every row.
	 */
	private void clearSelection(){
		for(int i=0;i<intervalMinutes.size();i++){
			selectedMap.put(i, false);
		}
	}
	
	private void saveInterval(){
		Map<String,String> mParams = new ArrayMap<String,String>();
		mParams.put("cardId", user.getCardid());
		mParams.put("userId", user.getUserId());
		// The interval is sent as its decimal seconds text, e.g. "600" for the 10-minute row.
		mParams.put("interval", interval+"");
		Log.e(tag, "updateLocInterval == requestparam:"+mParams.get("cardId")+","+mParams.get("userId")+","+mParams.get("interval"));
		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
			@Override
			public void onResponse(CodeMessage response) {
				// Any non-null reply counts as success; its contents are not checked.
				if(response!=null){
					showToast("设置成功", Toast.LENGTH_SHORT);
				}
			}
		};
		Response.ErrorListener errListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(LocationIntervalActivity.this, HttpErrorHelper.getErrorMessage(LocationIntervalActivity.this, error), Toast.LENGTH_LONG).show();
			}
		};
		
		// The request handle is not kept, so the result of this call is seen only through the two
		// listeners.
		LbsApiClient.getInstance().enableMonitor(
				LocationIntervalActivity.this, mParams, listener, errListener);
	}
	
	/**
	 * Clears all marks first, so exactly one row is checked afterwards.
	 */
	private void selectItem(int position){
		clearSelection();
		selectedMap.put(position, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_location_interval);
		this.context = this;
		Log.e(tag, "onCreate");
		
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, which leaves every row unmarked until one is
		// tapped.
		interval = intent.getIntExtra("interval", 0);
		user = (PingAnTongUserTable) intent.getSerializableExtra("student");
		initViews();
	}
	
	private class IntervalAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return intervalMinutes.size();
		}

		@Override
		public Object getItem(int position) {
			return intervalMinutes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IntervalViewHolder holder;
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_set_locinterval, null);
				holder = new IntervalViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.tv_set);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.iv_checkbox);
				convertView.setTag(holder);
			}else{
				holder = (IntervalViewHolder) convertView.getTag();
			}
			holder.label.setText(intervalMinutes.get(position)+"分钟");
			
			// A checked row gets blue text and a visible tick, and any other row gets black text
			// with the tick removed. Both are set on every bind because rows are recycled.
			if(selectedMap.get(position)){
				holder.label.setTextColor(Color.parseColor("#45aef5"));
				holder.checkbox.setVisibility(View.VISIBLE);
			}else{
				holder.label.setTextColor(Color.parseColor("#000000"));
				holder.checkbox.setVisibility(View.GONE);
			}
			// The list's click listener is replaced on every row bind, and each copy behaves the
			// same. Tapping the already checked row does nothing; any other row stores its minutes
			// times 60 as the interval, moves the mark and redraws.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(!selectedMap.get(position)){
						 interval = intervalMinutes.get(position)*60;
						selectItem(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}
		
	}
	
	private class IntervalViewHolder{
		TextView label;
		ImageView checkbox;
	}
	
}
