/*
 * A school-time block with separate morning and afternoon start and end strings, plus the rule
 * string that holds the day flags and the switch.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 上课禁用时段: rule is seven day flags (Sunday first) plus the switch flag
 */
public class SchTimeForbidInfoBean {
    private String startTimeAM;
    private String endTimeAM;
    private String startTimePM;
    private String endTimePM;
    private String rule;

    public String getStartTimeAM() {
        return startTimeAM;
    }

    public String getEndTimeAM() {
        return endTimeAM;
    }

    public String getStartTimePM() {
        return startTimePM;
    }

    public String getEndTimePM() {
        return endTimePM;
    }

    public String getRule() {
        return rule;
    }
}
