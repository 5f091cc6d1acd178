/*
 * Lets the user create a timed reminder, with a title and content, for the student record passed
 * in through the intent, and sends it to the server as an alarm. The date and time pickers write
 * into shared year, month, day, hour and minute fields and refresh a preview text. On save, the
 * click handler turns these fields into zero-padded strings and epoch milliseconds. It then checks
 * that the time is in the future, that neither text is empty, and the event count and text
 * lengths. After that, addEvents posts the strings through LbsApiClient.enableAlarm and the screen
 * finishes. A shared focus listener hides each edit box's hint while it is being edited.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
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
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * The picker listeners and the save handler all read and write the same activity fields, so those
 * fields drive the preview, the validation and the request alike.
 */
public class AddImportEventsActivity extends BaseActivity {

    private static final String logTag = AddImportEventsActivity.class.getName();
    private TextView dateText;
    private TimePicker timePicker;
    private Button saveButton;

    private EditText contentEdit;
    private EditText titleEdit;
    private String content;
    private Context context;
    private PingAnTongUserTable student;
    private String title;
    /**
     * Number of events the caller passed in; saving is refused when it exceeds 9, and it is also
     * sent as the new event's index.
     */
    private int count;
    /**
     * Epoch milliseconds of the chosen moment, computed on save; it keeps its previous value (0
     * before any successful parse) if parsing fails.
     */
    private long timeMillis;
    /**
     * Current selection; month is zero-based as in Calendar and DatePicker, so it is shifted by
     * one wherever it is shown or sent.
     */
    private int year, month, day, hour, minute;
    /**
     * These texts are set only by the save handler, and addEvents reads them, so addEvents must
     * run after that handler has built them.
     */
    private String dateTimeText;
    private String monthText;
    private String dayText;
    private String hourText;
    private String minuteText;

    /**
     * Shared by both edit boxes; it picks the box by view id and hides or restores that box's
     * hint.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.et_add_eventcontent:
                    toggleHint(contentEdit, hasFocus);
                    break;
                case R.id.et_event_title:
                    toggleHint(titleEdit, hasFocus);
                    break;
            }
        }
    };

    /**
     * dateText显示日期
     *
     * @param year
     * @param month
     * @param day
     * @param hour
     * @param minute
     * @param COLOR
     */
    private void showDate(int year, int month, int day, int hour, int minute, int COLOR) {

        // Black marks the initial current time, red a value the user has changed.
        dateText.setTextColor(COLOR);
        // Each part below 10 gets a leading zero, e.g. month 3, day 5, hour 9, minute 7 show as
        // year-03-05 09:07; callers pass the month already one-based.
        dateText.setText(new StringBuilder().append(year).append("-")
            .append((month < 10) ? "0" + month : month).append("-")
            .append((day < 10) ? "0" + day : day).append(" ")
            .append((hour < 10) ? "0" + (hour) : (hour)).append(":")
            .append((minute < 10) ? "0" + minute : minute).toString());

    }

    private void initData() {

    }

    private void initView() {
        ((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(this.getResources().getString(R.string.params_importsetting));
        super.initTitleBar();

        dateText = (TextView)findViewById(R.id.tv_showdate);
        timePicker = (TimePicker)findViewById(R.id.event_timePicker);
        DatePicker datePicker = (DatePicker)findViewById(R.id.event_datePicker);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Screen width in pixels; each picker column below is sized to one sixth of it.
        int width = wm.getDefaultDisplay().getWidth();
        // Walks two LinearLayout levels into the DatePicker's own children and casts each child
        // found there to NumberPicker, so this relies on the picker's internal views having that
        // shape.
        LinearLayout ll = (LinearLayout)datePicker.getChildAt(0);//获取DatePicker中的LinearLayout控件
        LinearLayout ll1 = (LinearLayout)ll.getChildAt(0);//获取LinearLayout控件中的LinearLayout
        for (int i = 0; i < ll1.getChildCount(); i++) {//获取LinearLayout中的子控件
            NumberPicker np = (NumberPicker)ll1.getChildAt(i);//LinearLayout中子控件均为NumberPicker
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.rightMargin = 15;
            np.setLayoutParams(params);//修改NumberPicker控件的LayoutParams属性
        }
        LinearLayout timell = (LinearLayout)timePicker.getChildAt(0);
        LinearLayout timell1 = (LinearLayout)timell.getChildAt(0);
        for (int i = 0; i < timell1.getChildCount(); i++) {
            // The child at index 1 keeps its layout; the others get the same width and margins as
            // the date columns.
            if (i != 1) {
                View v = timell1.getChildAt(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 6, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 0;
                params.rightMargin = 15;
                v.setLayoutParams(params);//修改子控件的LayoutParams属性
            }
        }
        // 24-hour mode, so hourOfDay arrives as 0 to 23 with no AM/PM step.
        timePicker.setIs24HourView(true);

        TimeChangeListener timeChangeListener = new TimeChangeListener();
        timePicker.setOnTimeChangedListener(timeChangeListener);

        // Starts the selection at the current moment so the preview and pickers agree before any
        // change.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DATE);
        hour = cal.get(Calendar.HOUR_OF_DAY); //时
        minute = cal.get(Calendar.MINUTE);    //分
        showDate(year, month + 1, day, hour, minute, Color.BLACK);

        DateChangeListener dateChangeListener = new DateChangeListener();

        // init sets the starting date and registers the listener in one call; the month stays
        // zero-based here.
        datePicker.init(year, month, day, dateChangeListener);

        saveButton = (Button)findViewById(R.id.btn_setting_right2);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("保存");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time; contentEdit and titleEdit are assigned later
                // in initView, but before any click can happen.
                content = contentEdit.getText().toString().trim();
                title = titleEdit.getText().toString().trim();
                // Example: month 2 (March), day 5, hour 9, minute 7 give 03, 05, 09, 07, so
                // dateTimeText becomes the year followed by 030509070.
                monthText = (month + 1) < 10 ? "0" + (month + 1) : (month + 1) + "";
                dayText ="" + (day < 10 ? "0" + day : day);
                hourText =""+ (hour < 10 ? "0" + hour : hour);
                minuteText = ""+(minute < 10 ? "0" + minute : minute);
                dateTimeText = year + monthText + dayText + hourText + minuteText + "0";
                try {
                    // Parses the digit string in the default time zone to get epoch milliseconds
                    // for the comparison below.
                    SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Calendar cm = Calendar.getInstance();
                    cm.setTime(sf.parse(dateTimeText));
                    timeMillis = cm.getTimeInMillis();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.e(logTag, "ddd=" + year + "," + monthText + "," + dayText + "," + hourText + "," + minuteText);
                Log.e(logTag, "timeInMillis=" + timeMillis + ",System.currentTimeMillis()=" + System.currentTimeMillis());

                // Rejects any moment not strictly in the future; this check runs before the empty,
                // count and length rules.
                if(timeMillis<=System.currentTimeMillis()){
                    showMessage("设置时间不能小于当前时间");
                    return;
                }
                if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(title)) {
                    // Saving is refused when count is 10 or more, so new indices range from 0 to
                    // 9.
                    if (count>9) {
                        Toast.makeText(context, "事件数量已超过10条", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (title.length() > 10) {
                        Toast.makeText(context, "标题字数不能超过10个字符", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (content.length()>100) {
                        Toast.makeText(context, "内容字数不能超过100个字符", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // finish runs as soon as addEvents returns, without waiting for either
                    // response callback.
                    addEvents();
                    finish();
                } else {
                    Toast.makeText(context, "提醒标题或内容不能为空", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The focus listener reads contentEdit and titleEdit, so they must be assigned before the
        // boxes can take focus.
        contentEdit = (EditText)findViewById(R.id.et_add_eventcontent);
        contentEdit.setOnFocusChangeListener(focusListener);
        titleEdit = (EditText)findViewById(R.id.et_event_title);
        titleEdit.setOnFocusChangeListener(focusListener);

    }

    /**
     * Copies the picked time into hour and minute and refreshes the preview with the stored date.
     */
    class TimeChangeListener implements TimePicker.OnTimeChangedListener {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int nminute) {
            hour = hourOfDay;
            minute = nminute;
            showDate(year, month + 1, day, hourOfDay, nminute, Color.RED);

        }

    }

    /**
     * Stores the month zero-based as given, and shifts it by one only for the preview.
     */
    class DateChangeListener implements DatePicker.OnDateChangedListener {

        @Override
        public void onDateChanged(DatePicker dePicker, int nyear, int nmonth, int nday) {

            year = nyear;
            month = nmonth;
            day = nday;
            Log.e(logTag, "DateListener:" + nyear + "-" + month + "-" + day);
            showDate(nyear, nmonth + 1, nday, hour, minute, Color.RED);

        }

    }

    /**
     * 文本编辑框hint切换
     *
     * @param editText
     * @param hasFocus
     */
    protected void toggleHint(EditText editText, boolean hasFocus) {
        // On focus the hint text is parked in the view tag and cleared; on blur it is read back
        // from the tag, so restoring depends on focus having been gained first.
        if (hasFocus) {
            String hint = editText.getHint().toString();
            editText.setTag(hint);
            editText.setHint("");
        } else {
            String hint = editText.getTag().toString();
            editText.setHint(hint);//获得Tag，设置显示
        }
    }

    /**
     * 添加重要事件
     */
    protected void addEvents() {
        // Sends the date parts as the zero-padded strings from the save handler, with seconds
        // fixed at 0 and index set to the count received.
        Map<String, String> requestParams = new ArrayMap<String, String>();
        requestParams.put("cardId", student.getCardid());
        requestParams.put("userId", student.getUserId());
        requestParams.put("index", "" + count);
        requestParams.put("year", "" + year);
        requestParams.put("month", monthText);
        requestParams.put("day", dayText);
        requestParams.put("hour", hourText);
        requestParams.put("minute", minuteText);
        requestParams.put("second", "0");
        requestParams.put("title", title);
        requestParams.put("content", content);
        Log.e(logTag, "addEvents == requestparam:"+requestParams.get("cardId") + "," + requestParams.get("userId") + "," + requestParams.get("index") + "," + requestParams.get("year") + "," + requestParams.get("month") + requestParams.get("day") + "," + requestParams.get("hour") + "," + requestParams
            .get("minute") + requestParams.get("title") + "," + requestParams.get("content"));
        Response.Listener<CodeMessage> regListener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage result) {
                // A null result shows nothing; otherwise a success toast appears.
                if (result != null) {
                    Log.e(logTag, "addEvents==onResponse>>>" + result.toString());
                    Toast.makeText(context, "添加成功", Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // HttpErrorHelper turns the Volley error into a user message shown as a toast.
                Toast.makeText(context, HttpErrorHelper.getErrorMessage(context, error), Toast.LENGTH_LONG).show();
            }
        };
        // The outcome is reported through one of the two listeners above.
        LbsApiClient.getInstance().enableAlarm(context, requestParams, regListener, errorListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_importevents);
        // count defaults to 0 when the extra is absent; addEvents needs student for cardId and
        // userId.
        count = getIntent().getIntExtra("count", 0);
        student = (PingAnTongUserTable)getIntent().getSerializableExtra("student");
        // Set before initView because the toasts in the listeners use it.
        context = this;
        initView();
        initData();
    }


}
