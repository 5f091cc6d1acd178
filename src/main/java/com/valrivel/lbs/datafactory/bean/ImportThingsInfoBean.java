/*
 * One reminder entry: its slot index, a date and time split into separate int fields, a title and
 * content; the fields are public and the class is Serializable so the whole object can be passed
 * at once.
 */
package com.valrivel.lbs.datafactory.bean;

import java.io.Serializable;

/**
 * 重要事项(提醒)
 */
public class ImportThingsInfoBean implements Serializable {
    /**
     * Slot number of the reminder, and the first part of toString.
     */
    public int index;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public String title;
    public String content;

    public int getIndex() {
        return index;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Joins the fields without zero padding, so hour 8, minute 5, second 0 renders its time
        // part as 8:5:0; content is left out.
        return index + ":" + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + " " + title;
    }
}
