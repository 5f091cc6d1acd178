/*
 * Lets the user view and change a per-student rule of weekdays and morning and afternoon time
 * windows, with an on/off switch, and sends it to the server. onCreate takes the student from the
 * intent and wires the views. Each onResume fetches the stored rule, whose eight-character code
 * fills the weekday state strings and the switch state, and whose times fill the time labels. Taps
 * on the day views and the switch flip these shared fields, and the two range seek bars write
 * times into labels that the panel's save copies into the am/pm fields. The title-bar save button
 * joins the states into a new code and posts it with the chosen times.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.valrivel.lbs.datafactory.bean.SchTimeForbidBean;
import com.valrivel.lbs.datafactory.bean.SchTimeForbidInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.ApiRequest;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.wiget.rangebar.RangeSeekBar;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchTimeForbidActivity extends BaseActivity {

	private static final String TAG = SchTimeForbidActivity.class.getName();
	/**
	 * Student whose card id and user id go into both the load and the save request; taken from the
	 * "student" intent extra in onCreate.
	 */
	private PingAnTongUserTable user;
	/**
	 * Same object as this activity; the anonymous Volley listeners use it for their toasts.
	 */
	private Context context;

	/**
	 * Shows a weekday view as enabled ("1") or disabled ("0").
	 */
	private void updateDayView(String state, TextView dayTextView) {
		// Any state other than onState or offState leaves the view as it is.
		if (state.equals(onState)) {
			dayTextView.setBackgroundResource(R.drawable.roundbg_blue);
			dayTextView.setTextColor(Color.WHITE);
		} else if (state.equals(offState)) {
			dayTextView.setBackgroundResource(R.drawable.roundbg_gray);
			dayTextView.setTextColor(Color.parseColor("#808080"));
		}
	}

	private ImageView switchImage;
	private TextView sunView;
	private TextView monView;
	private TextView tuesView;
	private TextView wedView;
	private TextView thurView;
	private TextView friView;
	private TextView satView;
	private TextView amTimeView;
	private TextView pmTimeView;

	private View timeSettingLayout;
	private TextView hideView;
	private TextView saveView;

	private TextView amStartView;
	private TextView amEndView;
	private TextView pmStartView, pmEndView;
	/**
	 * Last switch value, "1" or "0". It is null until the rule is loaded or the switch is tapped,
	 * and in that case the save button sends offState.
	 */
	private String switchState;
	private String serverRule;
	/**
	 * Times the user confirmed with the time panel's save. They stay null until then, and while
	 * all four are null the save button sends the loaded server times instead.
	 */
	private String amStartTime, amEndTime, pmStartTime, pmEndTime;
	/**
	 * Times from the last loaded rule entry.
	 */
	private String startTimeAm, endTimeAm, startTimePm, endTimePm;
	/**
	 * switchOn tells which way the next switch tap goes: true turns the rule on, false turns it
	 * off. Each day flag is true while that day is shown as selected, and it decides what the next
	 * tap on that day does.
	 */
	private boolean switchOn, sunSelected, monSelected, tuesSelected, wedSelected, thurSelected, friSelected, satSelected;
	/**
	 * Result of the last toggleDay call; the caller copies it into that day's state string.
	 */
	protected String currentState;
	private Button saveButton;
	/**
	 * Eight-character code built at save time. For example, Sunday and Monday on with the switch
	 * on gives "11000001".
	 */
	private String ruleCode;

	/**
	 * 初始化控件
	 */
	private void initViews() {
		 TextView title_tv_title=(TextView)findViewById(com.valrivel.qrcode.R.id.title);
		 title_tv_title.setText(getResources().getString(R.string.params_schooltimedisable));
		super.initTitleBar();

		saveButton = (Button) findViewById(R.id.btn_setting_right2);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText(R.string.action_area_save);

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// seven weekday flags (Sunday first) followed by the on/off switch
				ruleCode = sunState + monState + tuesState + wedState + thurState + friState + satState + (switchState == null ? offState : switchState);
				Log.e(TAG, (amStartTime == null) + ",");
				// The server times are used only while none of the panel times were confirmed;
				// after one confirmation, all four come from the panel.
				if (amStartTime == null && amEndTime == null && pmStartTime == null && pmEndTime == null)
					saveSchedule(startTimeAm, endTimeAm, startTimePm, endTimePm);
				else
					saveSchedule(amStartTime, amEndTime, pmStartTime, pmEndTime);
			}
		});


		switchImage = (ImageView) findViewById(R.id.iv_onandoff);
		switchImage.setOnClickListener(dayClickListener);
		sunView = (TextView) findViewById(R.id.tv_sun);
		sunView.setOnClickListener(dayClickListener);
		monView = (TextView) findViewById(R.id.tv_mon);
		monView.setOnClickListener(dayClickListener);
		tuesView = (TextView) findViewById(R.id.tv_tues);
		tuesView.setOnClickListener(dayClickListener);
		wedView = (TextView) findViewById(R.id.tv_wed);
		wedView.setOnClickListener(dayClickListener);
		thurView = (TextView) findViewById(R.id.tv_thur);
		thurView.setOnClickListener(dayClickListener);
		friView = (TextView) findViewById(R.id.tv_fri);
		friView.setOnClickListener(dayClickListener);
		satView = (TextView) findViewById(R.id.tv_sat);
		satView.setOnClickListener(dayClickListener);
		amTimeView = (TextView) findViewById(R.id.tv_show_amtime);
		amTimeView.setOnClickListener(dayClickListener);
		pmTimeView = (TextView) findViewById(R.id.tv_show_pmtime);
		pmTimeView.setOnClickListener(dayClickListener);
		timeSettingLayout = findViewById(R.id.rl_settingtime_schtime);
		hideView = (TextView) findViewById(R.id.tv_hide);
		hideView.setOnClickListener(dayClickListener);
		saveView = (TextView) findViewById(R.id.tv_save);
		saveView.setOnClickListener(dayClickListener);

		
		amStartView = (TextView) findViewById(R.id.tv_am_startTime);
		amEndView = (TextView) findViewById(R.id.tv_am_endTime);
		pmStartView = (TextView) findViewById(R.id.tv_pm_startTime);
		pmEndView = (TextView) findViewById(R.id.tv_pm_endTime);


		// The range is in minutes since midnight, 540 to 720, which is 9:00 to 12:00; the pm bar
		// below covers 840 to 1020, which is 14:00 to 17:00.
		RangeSeekBar am_bar = new RangeSeekBar<Integer>(9 * 60, 12 * 60, this);
		am_bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				// Splits minutes into hour and minute and pads only the minute, so 545 shows as
				// "9:05" and 720 as "12:00".
				int i = minValue / 60;
				int j = minValue % 60;
				int m = maxValue / 60;
				int n = maxValue % 60;
				Log.i(SchTimeForbidActivity.TAG, "am_value: m=" + m + ", n=" + n);
				amStartView.setText(i + ":" + (j < 10 ? "0" : "") + j + "");
				amEndView.setText((maxValue / 60) + ":" + (maxValue % 60 < 10 ? "0" : "") + (maxValue % 60));
			}
		});
		// The bar is created in code and then placed into the layout's container.
		ViewGroup seekBarGroup = (ViewGroup) findViewById(R.id.rl_ap_bar);
		seekBarGroup.addView(am_bar);

		RangeSeekBar pm_bar = new RangeSeekBar<Integer>(14 * 60, 17 * 60, this);
		pm_bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				int i = minValue / 60;
				int j = minValue % 60;
				int m = maxValue / 60;
				int n = maxValue % 60;
				Log.i(SchTimeForbidActivity.TAG, "am_value: m=" + m + ", n=" + n);
				pmStartView.setText(i + ":" + (j < 10 ? "0" : "") + j + "");
				pmEndView.setText((maxValue / 60) + ":" + (maxValue % 60 < 10 ? "0" : "") + (maxValue % 60));
			}
		});
		ViewGroup pmSeekBarGroup = (ViewGroup) findViewById(R.id.rl_pm_bar);
		pmSeekBarGroup.addView(pm_bar);
	}

	/**
	 * Handles the switch, the seven day views, the two time labels, and the time panel's hide and
	 * save actions.
	 */
	private View.OnClickListener dayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_onandoff:
					// When switchOn is true this tap turns the rule on and shows the time row;
					// otherwise it turns the rule off and also hides the time panel. The flag is
					// then inverted for the next tap.
					if (switchOn) {
						switchImage.setImageResource(R.drawable.pset_toggle_on);
						findViewById(R.id.ll_showtime).setVisibility(View.VISIBLE);
						switchState = onState;
					} else {
						switchImage.setImageResource(R.drawable.pset_toggle_off);
						findViewById(R.id.ll_showtime).setVisibility(View.GONE);
						timeSettingLayout.setVisibility(View.GONE);
						switchState = offState;
					}
					switchOn = !switchOn;
					break;
				case R.id.tv_sun:
					// toggleDay paints the view from the old flag and sets currentState, which
					// becomes this day's state; the flag is flipped afterward so it matches the
					// new look.
					toggleDay(sunView, sunSelected);
					sunSelected = !sunSelected;
					sunState = currentState;
					break;
				case R.id.tv_mon:
					toggleDay(monView, monSelected);
					monSelected = !monSelected;
					monState = currentState;
					break;
				case R.id.tv_tues:
					toggleDay(tuesView, tuesSelected);
					tuesSelected = !tuesSelected;
					tuesState = currentState;
					break;
				case R.id.tv_wed:
					toggleDay(wedView, wedSelected);
					wedSelected = !wedSelected;
					wedState = currentState;
					break;
				case R.id.tv_thur:
					toggleDay(thurView, thurSelected);
					thurSelected = !thurSelected;
					thurState = currentState;
					break;
				case R.id.tv_fri:
					toggleDay(friView, friSelected);
					friSelected = !friSelected;
					friState = currentState;
					break;
				case R.id.tv_sat:
					toggleDay(satView, satSelected);
					satSelected = !satSelected;
					satState = currentState;
					break;
				// Both time labels open the same panel, which holds both bars.
				case R.id.tv_show_amtime:
					timeSettingLayout.setVisibility(View.VISIBLE);
					break;
				case R.id.tv_show_pmtime:
					timeSettingLayout.setVisibility(View.VISIBLE);
					break;
				case R.id.tv_hide:
					timeSettingLayout.setVisibility(View.GONE);
					break;
				case R.id.tv_save:
					// Copies the labels the bars wrote into the fields the save button sends, and
					// shows them as start-end ranges.
					amStartTime = amStartView.getText().toString().trim();
					amEndTime = amEndView.getText().toString().trim();
					pmStartTime = pmStartView.getText().toString().trim();
					pmEndTime = pmEndView.getText().toString().trim();
					amTimeView.setText(amStartTime + "-" + amEndTime);
					pmTimeView.setText(pmStartTime + "-" + pmEndTime);
					timeSettingLayout.setVisibility(View.GONE);
					break;
			}
		}

		// A selected day turns gray and gets offState, and an unselected day turns blue and gets
		// onState. The same value is stored in currentState and returned.
		private String toggleDay(TextView dayTextView, boolean daySelected) {
			if (daySelected) {
				dayTextView.setBackgroundResource(R.drawable.roundbg_gray);
				dayTextView.setTextColor(Color.parseColor("#808080"));
				currentState = offState;
			} else {
				dayTextView.setBackgroundResource(R.drawable.roundbg_blue);
				dayTextView.setTextColor(Color.WHITE);
				currentState = onState;
			}
			return currentState;
		}
	};
	/**
	 * Handle of the load request; the load response is processed only once this is set.
	 */
	ApiRequest<SchTimeForbidBean> request = null;


	/**
	 * Fetches the rule for this card and user and paints the screen from it.
	 */
	private void loadSchedule() {
		Response.Listener<SchTimeForbidBean> listener = new Response.Listener<SchTimeForbidBean>() {
			public void onResponse(SchTimeForbidBean response) {
				if (request != null) {
					dismissLoadingDialog();
					if (response.getData() != null) {
						List<SchTimeForbidInfoBean> con = response.getData();
						// Every entry overwrites the same fields, so the last entry in the list is
						// the one shown and the one saved by default. An empty list keeps the
						// earlier values.
						for (int i = 0; i < con.size(); i++) {
							SchTimeForbidInfoBean info = con.get(i);
							startTimeAm = info.getStartTimeAM();
							endTimeAm = info.getEndTimeAM();
							startTimePm = info.getStartTimePM();
							endTimePm = info.getEndTimePM();
							serverRule = info.getRule();
						}
						// A code of another length, or no code, leaves the day and switch state
						// untouched. For example, "10100011" turns Sunday, Tuesday and Saturday on
						// with the switch on.
						if (null != serverRule && serverRule.length() == 8) {
							sunState = serverRule.charAt(0) + "";
							monState = serverRule.charAt(1) + "";
							tuesState = serverRule.charAt(2) + "";
							wedState = serverRule.charAt(3) + "";
							thurState = serverRule.charAt(4) + "";
							friState = serverRule.charAt(5) + "";
							satState = serverRule.charAt(6) + "";
							// The flags are set to match, so the next tap on a day flips it from
							// its loaded state.
							sunSelected = sunState.equals(onState);
							monSelected = monState.equals(onState);
							tuesSelected = tuesState.equals(onState);
							wedSelected = wedState.equals(onState);
							thurSelected = thurState.equals(onState);
							friSelected = friState.equals(onState);
							satSelected = satState.equals(onState);
							switchState = serverRule.charAt(7) + "";
							Log.e(TAG, "状态值：" + sunState + monState + tuesState + wedState + thurState + friState + satState + switchState);

							// Day views are repainted when the loaded rule is on or off. A switch
							// value other than "1" or "0" changes nothing on screen.
							if (switchState.equals(onState)) {
								switchImage.setImageResource(R.drawable.pset_toggle_on);
								amTimeView.setText(startTimeAm + "-" + endTimeAm);
								pmTimeView.setText(startTimePm + "-" + endTimePm);
								updateDayView(sunState, sunView);
								updateDayView(monState, monView);
								updateDayView(tuesState, tuesView);
								updateDayView(wedState, wedView);
								updateDayView(thurState, thurView);
								updateDayView(friState, friView);
								updateDayView(satState, satView);
								findViewById(R.id.ll_showtime).setVisibility(View.VISIBLE);
								// False makes the next switch tap turn the rule off.
								switchOn = false;
							} else if (switchState.equals(offState)) {
								switchImage.setImageResource(R.drawable.pset_toggle_off);
								// True makes the next switch tap turn the rule on; the time row
								// stays hidden.
								switchOn = true;
								updateDayView(sunState, sunView);
								updateDayView(monState, monView);
								updateDayView(tuesState, tuesView);
								updateDayView(wedState, wedView);
								updateDayView(thurState, thurView);
								updateDayView(friState, friView);
								updateDayView(satState, satView);
								findViewById(R.id.ll_showtime).setVisibility(View.GONE);
							}
						}
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the dialog is closed and a message from HttpErrorHelper is shown; the
				// screen keeps its previous state.
				dismissLoadingDialog();
				Toast.makeText(context, HttpErrorHelper.getErrorMessage(context, error), Toast.LENGTH_SHORT).show();
			}
		};
		Map<String, String> map = new ArrayMap<String, String>();
		map.put("cardId", user.getCardid());
		map.put("userId", user.getUserId());
		request = LbsApiClient.getInstance().getSchoolTimeForbid(this, map, null, listener, errorListener);
	}

	/**
	 * Sends one rule entry: the four times and ruleCode go into a JSON object wrapped in a
	 * one-element array, which is posted as the "data" string with the card and user ids. ruleCode
	 * must be built first, as the save button does.
	 */
	protected void saveSchedule(String amStartTime, String amEndTime, String pmStartTime, String pmEndTime) {
		Map<String, String> map = new ArrayMap<String, String>();
		JSONArray array = new JSONArray();
		JSONObject object = new JSONObject();
		try {
			object.put("startTimeAM", amStartTime);
			object.put("endTimeAM", amEndTime);
			object.put("startTimePM", pmStartTime);
			object.put("endTimePM", pmEndTime);
			object.put("rule", ruleCode);

		} catch (JSONException e) {
			// A put failure is only printed; the object is still sent with whatever keys it
			// received.
			e.printStackTrace();
		}
		array.put(object);
		map.put("data", array.toString());
		map.put("cardId", user.getCardid());
		map.put("userId", user.getUserId());
		Log.e(TAG,
			"updateSchForbidTime == requestparam:" + map.get("cardId") + "," + map.get("userId") + "," + map.get("data"));
		Response.Listener<CodeMessage> saveLister = new Response.Listener<CodeMessage>() {
			public void onResponse(CodeMessage clm) {
				// Any non-null reply closes the dialog and shows the success toast.
				if (clm != null) {
					dismissLoadingDialog();
					Log.e(TAG, "updateSchForbidTime==onResponse>>>" + clm.toString());
					Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				dismissLoadingDialog();
				Toast.makeText(context, HttpErrorHelper.getErrorMessage(context, arg0), Toast.LENGTH_LONG).show();
			}
		};

		LbsApiClient.getInstance().disableAlarm(context, map, saveLister, errorListener);
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.act_schtimeforbid);
		
		// The student must be present before the first onResume, since loadSchedule reads its ids.
		user = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
		context = this;
		initViews();

	}

	@Override
	protected void onResume() {
		// Reloading on every resume replaces the local day and switch state with the server's
		// whenever the stored code is eight characters long.
		showLoadingDialog("正在加载......");
		loadSchedule();
		super.onResume();
	}

	/**
	 * These two must stay above the day fields: instance initializers run in text order, so moving
	 * them below would leave every day state null. Every day starts off.
	 */
	private String onState = "1";
	private String offState = "0";
	String sunState = offState;
	String monState = offState;
	String tuesState = offState;
	String wedState = offState;
	String thurState = offState;
	String friState = offState;
	String satState = offState;
}
