/*
 * Bottom popup for picking a date from today through the next 90 days, plus an hour and minute,
 * built from three WheelView wheels. show creates the popup and seeds the selection with the
 * current date and time. Each wheel's change listener then rewrites its own part of the selection.
 * confirm joins the parts as "yyyy-MM-dd HH:mm:00" into the clicked view's tag and then calls the
 * caller's listener. It wraps a PopupWindow rather than a Dialog, and dismiss closes it only while
 * it is showing.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.LogUtil;
import kankan.wheel.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeSelectDialog {
    /**
     * Kept as separate strings so each wheel listener updates only its part: the date as
     * yyyy-MM-dd, hour and minute as two digits.
     */
    private String selectedDate;
    private String selectedHour;
    private String selectedMinute;
    private PopupWindow popupWindow;
    private View.OnClickListener confirmListener;
    private TextView okView, cancelView;
    private TextView yearView;
    private DayAdapter dayAdapter;
    private Calendar calendar;
    /**
     * newValue is a day offset from the base calendar, so the header is redrawn through formatDate
     * and the new date string is taken from the adapter.
     */
    kankan.wheel.widget.OnWheelChangedListener dayListener = new kankan.wheel.widget.OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            LogUtil.i("oldValue: " + oldValue + "| newValue: " + newValue);
            yearView.setText(formatDate(newValue));
            if (dayAdapter != null) {
                selectedDate = dayAdapter.getItemText(newValue).toString();
                dayAdapter.setSelection(oldValue, newValue);
            }
        }
    };

    kankan.wheel.widget.OnWheelChangedListener hourListener = new kankan.wheel.widget.OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Zero-pads the wheel index, e.g. 7 becomes "07"; the index equals the value because
            // the hour wheel runs 0 to 23 (minutes 0 to 59).
            selectedHour = "" + (newValue < 10 ? ("0" + newValue) : newValue);
        }
    };
    kankan.wheel.widget.OnWheelChangedListener minuteListener = new kankan.wheel.widget.OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            selectedMinute = "" + (newValue < 10 ? ("0" + newValue) : newValue);
        }
    };

    /**
     * Clones the base calendar so adding the offset never moves the shared base date, e.g. offset
     * 2 from the last day of a 31-day month lands on the 2nd of the next month.
     */
    private String formatDate(int arg) {
        Calendar curCal = (Calendar) calendar.clone();
        curCal.add(Calendar.DAY_OF_YEAR, arg);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(curCal.getTime());
    }


    /**
     * With no listener nothing happens and no tag is set; with one, hour 9 and minute 7 give a tag
     * ending in "09:07:00".
     */
    private void confirm(View v) {
        if (confirmListener != null) {
            v.setTag(selectedDate + " " + selectedHour + ":" + selectedMinute + ":00");
            confirmListener.onClick(v);
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void show(View baseView, final Context mActivity) {
        // A fresh calendar on each show becomes the base for the day wheel and formatDate, so
        // offset 0 is always the day show was called.
        calendar = Calendar.getInstance();
        View contentView = View.inflate(mActivity, R.layout.dialog_select_time,
                null);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // Seeded with the current time and zero-padded like the listeners' output, so confirming
        // before any scroll yields the current date and time.
        selectedDate = year + "-" + (month < 10 ? ("0" + month) : month) + "-" + (day < 10 ? ("0" + day) : day);
        selectedHour = (hour < 10 ? ("0" + hour) : hour) + "";
        selectedMinute = (min < 10 ? ("0" + min) : min) + "";

        okView = (TextView) contentView.findViewById(R.id.tv_ok);
        cancelView = (TextView) contentView.findViewById(R.id.tv_cancel);
        yearView = (TextView) contentView.findViewById(R.id.year);
        final WheelView dayView = (WheelView) contentView
                .findViewById(R.id.day);
        dayAdapter = new DayAdapter(mActivity, calendar);
        dayView.setWheelBackground(com.valrivel.common.R.color.white);
        dayView.setShadowColor(0, 0, 0);
        dayView.setViewAdapter(dayAdapter);
        dayView.addChangingListener(dayListener);


        final WheelView hourView = (WheelView) contentView
                .findViewById(R.id.hour);
        hourView.setWheelBackground(com.valrivel.common.R.color.white);
        hourView.setShadowColor(0, 0, 0);
        kankan.wheel.widget.adapters.NumericWheelAdapter stepHourAdapter = new kankan.wheel.widget.adapters.NumericWheelAdapter(
                mActivity, 0, 23, "%02d");
        stepHourAdapter.setItemResource(R.layout.wheel_text_item);
        stepHourAdapter.setItemTextResource(com.valrivel.common.R.id.text);
        hourView.setViewAdapter(stepHourAdapter);
        hourView.setCyclic(true);
        hourView.addChangingListener(hourListener);

        final WheelView minuteView = (WheelView) contentView
                .findViewById(R.id.mins);
        minuteView.setWheelBackground(com.valrivel.common.R.color.white);
        minuteView.setShadowColor(0, 0, 0);
        kankan.wheel.widget.adapters.NumericWheelAdapter stepMinuteAdapter = new kankan.wheel.widget.adapters.NumericWheelAdapter(
                mActivity, 0, 59, "%02d");
        stepMinuteAdapter.setItemResource(R.layout.wheel_text_item);
        stepMinuteAdapter.setItemTextResource(com.valrivel.common.R.id.text);
        minuteView.setViewAdapter(stepMinuteAdapter);
        minuteView.setCyclic(true);
        minuteView.addChangingListener(minuteListener);


        // The wheels start at the current hour and minute; the header built here has no zero
        // padding, unlike the formatDate text.
        Calendar cal = Calendar.getInstance(Locale.US);
        hourView.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
        minuteView.setCurrentItem(cal.get(Calendar.MINUTE));
        yearView.setText(cal.get(Calendar.YEAR) + "年"
                + (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DATE)
                + "日");

        // Focusable popup spanning the full width with a semi-transparent dark background, shown
        // from the bottom of baseView's window.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);

        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);

        popupWindow.setAnimationStyle(R.style.AnimBottom);

        popupWindow.showAtLocation(baseView, Gravity.BOTTOM, 0, 0);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the listener runs with the popup already closed.
                popupWindow.dismiss();
                confirm(v);
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Day wheel adapter: item i is baseCalendar plus i days, for i from 0 to dayCount.
     */
    private class DayAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
        private final int dayCount = 90;
        private int selectedValue = 0;
        private int selectedIndex = 0;
        Calendar baseCalendar;

        protected DayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.time2_day, 0);
            this.baseCalendar = calendar;
            setItemTextResource(R.id.time2_monthday);
        }

        @Override
        public int getItemsCount() {
            // dayCount + 1 items cover today plus the next 90 days, e.g. index 90 is 90 days
            // ahead.
            return dayCount + 1;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            Calendar calendar = (Calendar) baseCalendar.clone();
            calendar.add(Calendar.DAY_OF_YEAR, index);
            View view = super.getItem(index, cachedView, parent);
            TextView dayTv = (TextView) view.findViewById(R.id.time2_weekday);
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
            dayTv.setText(sdf.format(calendar.getTime()));
            dayTv.setVisibility(View.GONE);
            TextView monthDay = (TextView) view.findViewById(R.id.time2_monthday);
            int color = 0xff111111;
            // Index 0, today, is drawn in a different color from the other rows.
            if (index == 0) {
                monthDay.setText("今天");
                color = 0xff0000f0;
            }
            monthDay.setTextColor(color);
            monthDay.setText(calendar.get(Calendar.MONTH) + 1 + "月"
                    + calendar.get(Calendar.DATE) + "日");

            return view;
        }

        @Override
        protected CharSequence getItemText(int index) {
            Calendar calendar = (Calendar) baseCalendar.clone();
            calendar.add(Calendar.DAY_OF_YEAR, index);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(calendar.getTime());
        }

        public void setSelection(int oldSelection, int newSelection) {
            this.selectedValue = oldSelection;
            this.selectedIndex = newSelection;
        }
    }

}
