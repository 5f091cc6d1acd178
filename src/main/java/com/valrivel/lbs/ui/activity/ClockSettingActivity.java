/*
 * Loads a card's alarm settings from the server each time the screen resumes, lets the user change
 * the time, the weekdays and the on/off switch, and uploads them when Save is tapped. The seven
 * per-day strings and toggleState hold "1" or "0". They are filled from the eight-character rule
 * in the load response, changed by taps in onClick, and joined back into a rule in the same order
 * by the save button. onCreate must read the user extra and bind the views before onResume starts
 * the load, because both the request and its listener use them.
 */
package com.valrivel.lbs.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.valrivel.lbs.datafactory.bean.ClockBean;
import com.valrivel.lbs.datafactory.bean.ClockInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.support.http.ApiRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟设置
 */

public class ClockSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ClockSettingActivity.class.getName();
    private Context context;
    /**
     * 设置保存按钮
     */
    private Button saveButton;
    /**
     * The only two values stored in the day and switch state strings; every rule character is
     * compared against them.
     */
    private String VALUE_ON = "1";
    private String VALUE_OFF = "0";
    private TimePicker timePicker;
    /**
     * Each day starts off, so a save before any load succeeds sends every day as "0".
     */
    String sunState = VALUE_OFF;
    String monState = VALUE_OFF;
    String tuesState = VALUE_OFF;
    String wedState = VALUE_OFF;
    String thurState = VALUE_OFF;
    String friState = VALUE_OFF;
    String satState = VALUE_OFF;

    /**
     * 闹钟开关*
     */
    private boolean toggleOn;
    /**
     * Eighth character of the rule; applyDayState and the loader treat "1" as alarm enabled.
     */
    private String toggleState = VALUE_OFF;
    /**
     * 闹钟开关提示 **
     */
    private TextView settingKeyView;

    /**
     * 周日提示
     */
    private TextView sunTip;

    /**
     * 周日
     */
    private TextView sunView;

    /**
     * 週一提示
     */
    private TextView monTip;
    /**
     * 周一
     */
    private TextView monView;

    /**
     * 週二提示*
     */
    private TextView tuesTip;

    /**
     * 周二
     */
    private TextView tuesView;

    /**
     * 周三提示*
     */
    private TextView wedTip;
    /**
     * 周三
     */
    private TextView wedView;

    /**
     * 周四提示*
     */
    private TextView thurTip;
    /**
     * 周四
     */
    private TextView thurView;

    /**
     * 周五提示*
     */
    private TextView friTip;
    /**
     * 周五
     */
    private TextView friView;

    /**
     * 周六提示*
     */
    private TextView satTip;
    /**
     * 周六
     */
    private TextView satView;

    private RelativeLayout settingLayout;
    /**
     * 闹钟开关*
     */
    private ImageView toggleView;
    /**
     * 闹钟时间*
     */
    private TextView timeText;
    private TextView hideView;

    /**
     * 处理星期按钮的风格
     **/
    private boolean sunSelected;
    /**
     * Each flag mirrors whether its day button is drawn selected; onClick passes it to
     * updateDayButton and then inverts it, so flag and drawing must change together.
     */
    private boolean monSelected;
    private boolean tuesSelected;
    private boolean wedSelected;
    private boolean thurSelected;
    private boolean friSelected;
    private boolean satSelected;
    /**
     * Written by updateDayButton as a second output; onClick copies it into the matching day state
     * right after the call.
     */
    String lastDayValue;

    /**
     * 闹钟提交参数*
     */
    private String requestAlarmTime;
    /**
     * Rule and time from the last item in the load response; later items overwrite earlier ones.
     */
    private String rule;
    private String alarmTime;
    /**
     * Built by the save button from the seven day states plus toggleState, Sunday first.
     */
    private StringBuffer ruleBuffer;
    ApiRequest<ClockBean> clockRequest = null;
    List<ClockInfoBean> clockInfoList = new ArrayList<ClockInfoBean>();
    private PingAnTongUserTable user;

    /**
     * 处理当前星期的选择状态
     */
    private String updateDayButton(TextView view, boolean flag, TextView tipView) {
        if (flag) {
            view.setBackgroundResource(R.drawable.roundbg_gray);
            view.setTextColor(Color.parseColor("#808080"));
            tipView.setVisibility(View.GONE);
            lastDayValue = VALUE_OFF;
        } else {
            view.setBackgroundResource(R.drawable.roundbg_blue);
            view.setTextColor(Color.WHITE);
            tipView.setVisibility(View.VISIBLE);
            lastDayValue = VALUE_ON;
        }
        return lastDayValue;
    }

    /**
     * 设置某个星期的选择状态
     * **/
    private void applyDayState(String state, TextView btn, TextView tipView) {
        if (state.equals(VALUE_ON)) {
            btn.setBackgroundResource(R.drawable.roundbg_blue);
            btn.setTextColor(Color.WHITE);
            tipView.setVisibility(View.VISIBLE);
        } else if (state.equals(VALUE_OFF)) {
            btn.setBackgroundResource(R.drawable.roundbg_gray);
            btn.setTextColor(Color.parseColor("#808080"));
            tipView.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化控件
     */
    @SuppressLint("CutPasteId")
    private void initViews() {
        // The title view id comes from another package's R class, unlike the other ids here.
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(getResources().getString(R.string.params_clocksetting));
        initTitleBar();
        saveButton = (Button) findViewById(R.id.btn_setting_right2);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("保存");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm time is read from the displayed text at tap time, so the saved time is
                // whatever the picker or the load last wrote there.
                requestAlarmTime = timeText.getText().toString().trim();
                // Rule order is Sunday through Saturday and then the switch, the same order the
                // loader reads from positions 0 to 7.
                ruleBuffer = new StringBuffer(sunState);
                ruleBuffer.append(monState).append(tuesState)
                        .append(wedState).append(thurState)
                        .append(friState).append(satState)
                        .append(toggleState);
                saveClockSettings();
            }
        });

        /** 闹钟开关图片 ***/
        toggleView = (ImageView) findViewById(R.id.iv_clock_toggle);
        toggleView.setOnClickListener(this);

        /** 闹钟时间显示 ***/
        timeText = (TextView) findViewById(R.id.tv_clocktime);

        /** 闹钟开关提示文字 **/
        settingKeyView = (TextView) findViewById(R.id.tv_settingkey);

        /**
         * 星期指示符
         **/
        sunTip = (TextView) findViewById(R.id.tv_suntip);
        monTip = (TextView) findViewById(R.id.tv_montip);
        tuesTip = (TextView) findViewById(R.id.tv_tuestip);
        wedTip = (TextView) findViewById(R.id.tv_wedtip);
        thurTip = (TextView) findViewById(R.id.tv_thurtip);
        friTip = (TextView) findViewById(R.id.tv_fritip);
        satTip = (TextView) findViewById(R.id.tv_sattip);

        settingLayout = (RelativeLayout) findViewById(R.id.rl_settingtime_clockset);

        /***星期参数******/
        sunView = (TextView) findViewById(R.id.tv_sun);
        sunView.setOnClickListener(this);

        monView = (TextView) findViewById(R.id.tv_mon);
        monView.setOnClickListener(this);

        tuesView = (TextView) findViewById(R.id.tv_tues);
        tuesView.setOnClickListener(this);

        wedView = (TextView) findViewById(R.id.tv_wed);
        wedView.setOnClickListener(this);

        thurView = (TextView) findViewById(R.id.tv_thur);
        thurView.setOnClickListener(this);

        friView = (TextView) findViewById(R.id.tv_fri);
        friView.setOnClickListener(this);

        satView = (TextView) findViewById(R.id.tv_sat);
        satView.setOnClickListener(this);

        // Tapping this view hides the settings area but does not change toggleState.
        hideView = (TextView) findViewById(R.id.tv_hide);
        hideView.setOnClickListener(this);

        // timeText is looked up again; the result is the same view bound above.
        timeText = (TextView) findViewById(R.id.tv_clocktime);

        /** 闹钟时间选择 */
        timePicker = (TimePicker) findViewById(R.id.clock_timePicker);
        // The picker runs in 24-hour mode, so updateTimeText receives hours from 0 to 23.
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                updateTimeText(hour, minute);
            }
        });
    }

    /**
     * 请求闹钟数据
     */
    private void requestClockInfo() {

        Response.Listener<ClockBean> listener = new Response.Listener<ClockBean>() {
            @Override
            public void onResponse(ClockBean clockBean) {
                if (clockRequest == null) {
                    return;
                }
                // The progress dialog opened in onResume is dismissed before the data is checked.
                dismissProgressDialog();
                // An empty data list skips the loop, so rule keeps its earlier value. On a first
                // load it stays null and nothing is drawn.
                if (clockBean.getData() == null) {
                    return;
                }
                List<ClockInfoBean> clockInfoBeans = clockBean.getData();
                for (int i = 0; i < clockInfoBeans.size(); i++) {
                    ClockInfoBean clockInfoBean = clockInfoBeans.get(i);
                    alarmTime = clockInfoBean.getAlarm_time();
                    rule = clockInfoBean.getRule();
                }
                Log.e(TAG, "getClockInfo()>>>onResponse===rule:"
                        + rule + ",alarm_time==" + alarmTime);

                /**1 是开，0是关*/
                if (rule != null && rule.length() == 8) {
                    sunState = rule.charAt(0) + "";
                    monState = rule.charAt(1) + "";
                    tuesState = rule.charAt(2) + "";
                    wedState = rule.charAt(3) + "";
                    thurState = rule.charAt(4) + "";
                    friState = rule.charAt(5) + "";
                    satState = rule.charAt(6) + "";
                    toggleState = rule.charAt(7) + "";
                    // The selected flags are set to match the loaded states, so the next tap on a
                    // day turns it the other way.
                    sunSelected = sunState.equals(VALUE_ON);
                    monSelected = monState.equals(VALUE_ON);
                    tuesSelected = tuesState.equals(VALUE_ON);
                    wedSelected = wedState.equals(VALUE_ON);
                    thurSelected = thurState.equals(VALUE_ON);
                    friSelected = friState.equals(VALUE_ON);
                    satSelected = satState.equals(VALUE_ON);
                    Log.e(TAG, "状态值：" + sunState + monState + tuesState + wedState + thurState + friState + satState + toggleState);
                    // Only when the switch is on is the time drawn in the dark color and the
                    // settings area shown. When it is off, the settings area is hidden.
                    if (toggleState.equals(VALUE_ON)) {
                        Log.e(TAG, "判断rule_toggle=" + toggleState);
                        // toggleOn holds what the next tap on the switch does: false here means
                        // the next tap turns the alarm off.
                        toggleOn = false;
                        toggleView.setImageResource(R.drawable.pset_toggle_on);
                        timeText.setTextColor(Color.parseColor("#333333"));
                        timeText.setText(alarmTime);
                        settingKeyView.setVisibility(View.GONE);
                        settingLayout.setVisibility(View.VISIBLE);
                        applyDayState(sunState, sunView, sunTip);
                        applyDayState(monState, monView, monTip);
                        applyDayState(tuesState, tuesView, tuesTip);
                        applyDayState(wedState, wedView, wedTip);
                        applyDayState(thurState, thurView, thurTip);
                        applyDayState(friState, friView, friTip);
                        applyDayState(satState, satView, satTip);
                    } else if (toggleState.equals(VALUE_OFF)) {
                        // True means the next tap on the switch turns the alarm on.
                        toggleOn = true;
                        toggleView.setImageResource(R.drawable.pset_toggle_off);
                        timeText.setText(alarmTime);
                        settingLayout.setVisibility(View.GONE);
                        applyDayState(sunState, sunView, sunTip);
                        applyDayState(monState, monView, monTip);
                        applyDayState(tuesState, tuesView, tuesTip);
                        applyDayState(wedState, wedView, wedTip);
                        applyDayState(thurState, thurView, thurTip);
                        applyDayState(friState, friView, friTip);
                        applyDayState(satState, satView, satTip);
                    }
                }

            }
        };
        // A load failure dismisses the progress dialog and shows a toast.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgressDialog();
                Toast.makeText(ClockSettingActivity.this, HttpErrorHelper.getErrorMessage(ClockSettingActivity.this, volleyError), Toast.LENGTH_SHORT).show();
            }
        };
        /** 请求参数
         * **/
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // The user comes from the "student" extra read in onCreate; the card and user ids identify
        // whose alarm is loaded.
        params.put("cardId", user.getCardid());
        params.put("userId", user.getUserId());
        clockRequest = LbsApiClient.getInstance().getClock(this, params, null,
                listener, errorListener);
    }

    /**
     * 上传闹钟数据
     */
    public void saveClockSettings() {
        Map<String, String> map = new ArrayMap<String, String>();
        JSONArray data = new JSONArray();
        JSONObject regObject = new JSONObject();
        // A JSONException is only printed, and the object is still sent with whatever fields were
        // added.
        try {
            regObject.put("alarm_time", requestAlarmTime);
            regObject.put("rule", ruleBuffer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.put(regObject);
        String datas = data.toString();

        map.put("data", datas);
        map.put("cardId", user.getCardid());
        map.put("userId", user.getUserId());

        Log.e(TAG, "updataClockTime == requestparam:" + map.get("cardId") + "," + map.get("userId") + "," + map.get("data"));
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage codeMessage) {
                // The toast is shown only for a non-null reply; a null reply leaves the dialog as
                // it is.
                if (codeMessage != null) {
                    dismissProgressDialog();
                    Log.e(TAG, "updataClockTime==onResponse>>>" + codeMessage.toString());
                    Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgressDialog();
                Toast.makeText(ClockSettingActivity.this, HttpErrorHelper.getErrorMessage(ClockSettingActivity.this, volleyError), Toast.LENGTH_LONG).show();
            }
        };

        LbsApiClient.getInstance().enableNotify(this, map, listener, errorListener);
    }

    /**
     * Formats the picked time as a zero-padded HH:mm string for timeText, which the save button
     * later sends. For example, 7 and 5 give "07:05" and 13 and 30 give "13:30".
     */
    protected void updateTimeText(int hour, int minute) {
        String ss = "";
        if (hour < 10) {
            ss += "0" + hour;
        } else {
            ss += hour;
        }
        String mm = "";
        if (minute < 10) {
            mm += "0" + minute;
        } else {
            mm += minute;
        }
        timeText.setText(ss + ":" + mm);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clock_toggle://闹钟开关按钮
                // Turning the alarm on shows the settings area and darkens the time. Turning it
                // off only hides the area, so the time color stays as it was.
                if (toggleOn) {
                    toggleView.setImageResource(R.drawable.pset_toggle_on);
                    timeText.setTextColor(Color.parseColor("#333333"));
                    settingKeyView.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.VISIBLE);
                    toggleState = VALUE_ON;
                } else {
                    toggleView.setImageResource(R.drawable.pset_toggle_off);
                    settingLayout.setVisibility(View.GONE);
                    toggleState = VALUE_OFF;
                }
                // Flipped after the branch, so the next tap takes the other branch.
                toggleOn = !toggleOn;

                break;
            case R.id.tv_sun:
                // updateDayButton works from the flag's value before the flip; the flip and the
                // copy of lastDayValue must follow the call in this order.
                updateDayButton(sunView, sunSelected, sunTip);
                sunSelected = !sunSelected;
                sunState = lastDayValue;
                Log.e(TAG, "onClick()>>>>tv_sun=" + sunState);
                break;
            case R.id.tv_mon:
                updateDayButton(monView, monSelected, monTip);
                monSelected = !monSelected;
                monState = lastDayValue;
                Log.e(TAG, "onClick()>>>>tv_mon=" + monState);
                break;
            case R.id.tv_tues:
                updateDayButton(tuesView, tuesSelected, tuesTip);
                tuesSelected = !tuesSelected;
                tuesState = lastDayValue;
                Log.e(TAG, "onClick()>>>>tv_tues=" + tuesState);

                break;
            case R.id.tv_wed:
                updateDayButton(wedView, wedSelected, wedTip);
                wedSelected = !wedSelected;
                wedState = lastDayValue;
                Log.e(TAG, "onClick()>>>>tv_wed=" + wedState);
                break;
            case R.id.tv_thur:
                updateDayButton(thurView, thurSelected, thurTip);
                thurSelected = !thurSelected;
                thurState = lastDayValue;
                Log.e(TAG, "onClick()>>>>tv_thur=" + thurState);
                break;
            case R.id.tv_fri:
                updateDayButton(friView, friSelected, friTip);
                friSelected = !friSelected;
                friState = lastDayValue;
                Log.e(TAG, "onClick()>>>>tv_fri=" + friState);
                break;
            case R.id.tv_sat:
                updateDayButton(satView, satSelected, satTip);
                satSelected = !satSelected;
                satState = lastDayValue;
                Log.e(TAG, "onClick()>>>>tv_sat=" + satState);
                break;
            case R.id.tv_hide:
                settingLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_clocksetting);
        context = this;
        user = (PingAnTongUserTable)getIntent().getSerializableExtra("student");
        initViews();
    }

    @Override
    protected void onResume() {
        // The dialog is shown before every load. It is dismissed when the load response or
        // error arrives.
        showProgressDialog("正在加载......");
        requestClockInfo();
        super.onResume();
    }
}
