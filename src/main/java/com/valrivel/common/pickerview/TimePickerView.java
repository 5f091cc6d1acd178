/*
 * Shows an AlertDialog that stacks the platform DatePicker above a 24-hour TimePicker and reports
 * the chosen moment through OnTimeSelectListener. The setters only store state, and show() reads
 * the year range and the held Calendar when it builds the pickers, so the setters must be called
 * before it. On OK the same Calendar is overwritten with the picked values, so a later show()
 * opens at the last selection.
 */
package com.valrivel.common.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框（系统 DatePicker + TimePicker），确定后回调所选时间
 */
public class TimePickerView {

    public enum Type {
        ALL
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Context context;
    /**
     * Holds the value the pickers open with and, after OK, the last selection; it starts at the
     * current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Inclusive year bounds; show() turns them into 1 January 00:00:00 of startYear and 31
     * December 23:59:59 of endYear.
     */
    private int startYear = 1900;
    private int endYear = 2100;
    private boolean cancelable = true;
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type) {
        this.context = context;
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    public void setTime(Date date) {
        // A null date resets the value to now instead of failing.
        calendar.setTime(date == null ? new Date() : date);
    }

    /** 系统选择器的滚轮总是循环的，此设置不起作用 */
    public void setCyclic(boolean cyclic) {
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        final DatePicker datePicker = new DatePicker(context);
        final TimePicker timePicker = new TimePicker(context);
        Calendar min = Calendar.getInstance();
        // Calendar months are zero-based, hence the JANUARY and DECEMBER constants rather than 1
        // and 12.
        min.set(startYear, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar max = Calendar.getInstance();
        max.set(endYear, Calendar.DECEMBER, 31, 23, 59, 59);
        datePicker.setMinDate(min.getTimeInMillis());
        datePicker.setMaxDate(max.getTimeInMillis());
        // DatePicker takes the same zero-based month that Calendar.MONTH returns, so no adjustment
        // is needed.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        // HOUR_OF_DAY gives 0 to 23, which matches the 24-hour view set just above.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        new AlertDialog.Builder(context).setView(layout).setCancelable(cancelable)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds are forced to zero, so picking 8:05 yields 08:05:00;
                        // milliseconds keep whatever the Calendar already held.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        // Without a listener the selection is still kept in calendar for the next
                        // show().
                        if (listener != null) {
                            listener.onTimeSelect(calendar.getTime());
                        }
                    }
                }).show();
    }
}
