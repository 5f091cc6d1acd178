/*
 * Lets the user edit one reminder by changing its title, its content and a date and time chosen on
 * spinner pickers, then sends the change to the server. onCreate reads the reminder bean and the
 * student from the intent, and then initViews seeds the year-to-minute fields from the bean and
 * sets up the pickers. The picker listeners overwrite those fields and redraw the preview in red.
 * The save button rebuilds a timestamp from the same fields and rejects past times, empty text and
 * over-long text; otherwise it calls submitEvent and closes the screen.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.valrivel.lbs.datafactory.bean.ImportThingsInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class ModifyEventsActivity extends BaseActivity {
    /**
     * Set to the activity itself in onCreate and used for every toast, including those raised from
     * the network callbacks.
     */
    private Context context;
    private TextView dateTextView;
    private Button saveButton;
    private static final String tag = ModifyEventsActivity.class.getName();
    private ImportThingsInfoBean eventInfo;

    /**
     * The current pick, shared by the picker listeners, the save check and submitEvent; month is
     * kept 1-based as read from the bean, while DatePicker itself works 0-based.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private String content;
    /**
     * timeText and timeMillis are refilled by each save attempt; timeMillis keeps its last value
     * if parsing fails.
     */
    protected String timeText;
    protected long timeMillis;

    private EditText contentEdit;
    private String monthText;
    private String dayText;
    private String hourText;
    private String minuteText;
    private EditText titleEdit;
    private TimePicker timePicker;
    private PingAnTongUserTable user;
    /**
     * Shared by both text fields; ids other than those two return without touching any hint.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            EditText editText = null;
            switch (v.getId()) {
                case R.id.et_modify_eventcontent:
                    editText = contentEdit;
                    break;
                case R.id.et_event_title:
                    editText = titleEdit;
                    break;
                default:
                    return;
            }
            toggleHint(editText, hasFocus);
        }
    };

    /**
     * Pads single digits with a leading zero, so month 3, day 7, hour 9 and minute 5 give "-03-07
     * 09:05" after the year. The colour is black for the values loaded from the bean and red after
     * any picker change.
     */
    private void showDateTime(int year, int month, int day, int hour, int minute,
                              int color) {
        String MS, DS, HS, MIS;//月，日,小时,分
        if (month < 10) {
            MS = "0" + month;
        } else {
            MS = "" + month;
        }
        if (day < 10) {
            DS = "0" + day;
        } else {
            DS = "" + day;
        }
        if (hour < 10) {
            HS = "0" + hour;
        } else {
            HS = "" + hour;
        }
        if (minute < 10) {
            MIS = "0" + minute;
        } else {
            MIS = "" + minute;
        }
        dateTextView.setTextColor(color);
        dateTextView.setText(year + "-" + MS + "-" + DS + " " + HS + ":" + MIS);
    }

    private void initExtras() {

    }

    @SuppressWarnings("deprecation")
    private void initViews() {

        TextView tv = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        tv.setText(getResources().getString(R.string.params_importsetting));
        super.initTitleBar();
        dateTextView = (TextView) findViewById(R.id.tv_showdate);

        // The title bar's second right button is reused as the save button.
        saveButton = (Button) findViewById(R.id.btn_setting_right2);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("保存");
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String title = titleEdit.getText().toString().trim();
                final String content = contentEdit.getText().toString().trim();
                // Same padding as showDateTime, so month 3 becomes "03" and minute 45 stays "45".
                monthText = (month < 10 ? "0" + month : month) + "";//月，日,小时,分
                dayText = (day < 10 ? "0" + day : day) + "";
                hourText = (hour < 10 ? "0" + hour : hour) + "";
                minuteText = (minute < 10 ? "0" + minute : minute) + "";
                timeText = year + monthText + dayText + hourText + minuteText + "0";//末尾拼一个“0”表示秒
                try {
                    // The pattern reads the single trailing digit as the seconds field, giving a
                    // time on the exact minute in the device's default time zone.
                    SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMddHHmmss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFormater.parse(timeText));
                    timeMillis = calendar.getTimeInMillis();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.e(tag, "ddd=" + year + "," + month + "," + day + "," + hour + "," + minute);
                Log.e(tag, "timeInMillis=" + timeMillis + ",System.currentTimeMillis()=" + System.currentTimeMillis());
                // Runs before the text checks, so a past time is reported even when the title or
                // content is also empty.
                if (timeMillis <= System.currentTimeMillis()) {
                    showToast("设置时间不能小于当前时间");
                    return;
                }
                // Trimmed text is checked, so spaces alone count as empty and surrounding spaces
                // do not count toward the length limits.
                if (TextUtils.isEmpty(content) || TextUtils.isEmpty(title)) {
                    Toast.makeText(context, "提醒标题或内容不能为空", Toast.LENGTH_LONG).show();
                } else if (title.length() > 14) {
                    Toast.makeText(context, "标题字数不能超过10个字符", Toast.LENGTH_LONG).show();
                } else if (content.length() > 100) {
                    Toast.makeText(context, "内容字数不能超过100个字符", Toast.LENGTH_LONG).show();
                } else {
                    // finish() is called as soon as submitEvent returns; the outcome is reported
                    // only by the toasts in its listeners.
                    ModifyEventsActivity.this.submitEvent();
                    finish();
                }
            }
        });

        // Each column is a sixth of the screen width, e.g. 180 px per spinner on a 1080 px wide
        // display, with a 15 px gap on its right.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        int width = manager.getDefaultDisplay().getWidth();
        DatePicker datePicker = (DatePicker) findViewById(R.id.event_datePicker);
        timePicker = (TimePicker) findViewById(R.id.event_timePicker);

        // Reaches into the DatePicker's own view tree: its first child holds a row whose children
        // are each cast to NumberPicker, so the casts depend on that nesting.
        final LinearLayout parentPan = (LinearLayout) datePicker.getChildAt(0);
        LinearLayout datePickerSpinner = (LinearLayout) parentPan.getChildAt(0);
        for (int i = 0; i < datePickerSpinner.getChildCount(); i++) {
            NumberPicker numberPicker = (NumberPicker) datePickerSpinner.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 15;
            numberPicker.setLayoutParams(layoutParams);
        }


        // Same resizing for the TimePicker's inner row, leaving the child at index 1 at its own
        // size.
        LinearLayout hourminutePicker = (LinearLayout) ((LinearLayout) timePicker.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < hourminutePicker.getChildCount(); i++) {
            if (!(i == 1)) {
                View v = hourminutePicker.getChildAt(i);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 15;
                v.setLayoutParams(layoutParams);
            }
        }


        // Needs eventInfo, which onCreate reads before calling initViews; these values seed both
        // the preview and the pickers.
        year = eventInfo.getYear();
        month = eventInfo.getMonth();
        day = eventInfo.getDay();
        hour = eventInfo.getHour();
        minute = eventInfo.getMinute();
        second = eventInfo.getSecond();
        content = eventInfo.getContent();

        Log.i(tag, "eventsBean::" + year + "," + month + "," + day + "," + hour + "," + minute + ",content=" + content);
        showDateTime(year, month, day, hour, minute, Color.BLACK);

        // DatePicker months are 0-based, so the stored month is lowered by one here and raised
        // again in the listener, e.g. month 1 is passed as 0.
        datePicker.init(
                year,
                (month - 1),
                day,
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year1,
                                              int monthOfYear, int dayOfMonth) {

                        year = year1;
                        day = dayOfMonth;
                        month = monthOfYear + 1;
                        Log.e(tag, "DateListener:" + year1 + "-"
                                + month + "-" + dayOfMonth);
                        // Hour and minute come from the fields, so a date change keeps the time
                        // already chosen.
                        showDateTime(year1, month, dayOfMonth, hour, minute,
                                Color.RED);

                    }
                });
        // In 24-hour mode hourOfDay runs from 0 to 23, the same range that is sent as hour.
        timePicker.setIs24HourView(true);
        timePicker
                .setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker
                .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute1) {
                        hour = hourOfDay;

                        minute = minute1;
                        showDateTime(year, month, day, hour,
                                minute, Color.RED);
                    }


                });


        // The text fields are looked up last; the focus listener and the save button read them
        // only later, on user action.
        contentEdit = (EditText) findViewById(R.id.et_modify_eventcontent);
        contentEdit.setText(eventInfo.content);
        contentEdit.setOnFocusChangeListener(focusListener);

        titleEdit = (EditText) findViewById(R.id.et_event_title);
        titleEdit.setText(eventInfo.title);
        titleEdit.setOnFocusChangeListener(focusListener);

    }

    /**
     * On focus gain the hint is moved into the view's tag and cleared; on focus loss the tag's
     * text is put back as the hint, so a focus gain must have set the tag first.
     */
    protected void toggleHint(EditText editText, boolean show) {

        String hint = "";
        if (show) {
            editText.setTag(editText.getHint().toString());
        } else {
            hint = editText.getTag().toString();
        }

        editText.setHint(hint);
    }

    protected void submitEvent() {
        // Built from the fields at call time, so it carries the pick the save check just
        // validated; month, day, hour and minute get the same two-digit padding, seconds are
        // always "0" and index is copied from the bean.
        Map<String, String> params = new ArrayMap<>();
        params.put("cardId", user.getCardid());
        params.put("userId", user.getUserId());
        params.put("index", eventInfo.getIndex() + "");
        params.put("year", year + "");
        String month1 = (month < 10 ? "0" + month : month) + "";
        params.put("month", month1);
        String day1 = (day < 10 ? "0" + day : day) + "";
        params.put("day", day1);
        String hour1 = (hour < 10 ? "0" + hour : hour) + "";
        params.put("hour", hour1);
        String minute1 = (minute < 10 ? "0" + minute : minute) + "";
        params.put("minute", minute1);
        params.put("second", "0");
        params.put("title", titleEdit.getText().toString().trim());
        params.put("content", contentEdit.getText().toString().trim());
        Log.e(tag, "ModifyEvents == requestparam:" + params.get("cardId") + "," + params.get("userId") + "," + params.get("index") + "," + params.get("year") + "," + params.get("month")
                + params.get("day") + "," + params.get("hour") + "," + params.get("minute") + params.get("title") + "," + params.get("content"));
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

            @Override
            public void onResponse(CodeMessage result) {
                // A null result shows nothing; any non-null result is shown as a success without
                // its content being checked.
                if (result != null) {
                    Log.e(tag, "ModifyEvents==onResponse>>>" + result.toString());
                    Toast.makeText(context, "修改成功", Toast.LENGTH_LONG).show();

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, HttpErrorHelper.getErrorMessage(context, error), Toast.LENGTH_LONG).show();

            }
        };
        // cardId and userId come from the student extra, so user must have been set in onCreate.
        LbsApiClient.getInstance().enableAlarm(context, params, listener, errorListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_modify_events);
        context = this;

        Intent intent = getIntent();
        // Both extras must be read before initViews, which reads eventInfo at once.
        eventInfo = (ImportThingsInfoBean) intent.getSerializableExtra("events");
        user = (PingAnTongUserTable) intent.getSerializableExtra("student");
        initViews();
        initExtras();
    }

}
