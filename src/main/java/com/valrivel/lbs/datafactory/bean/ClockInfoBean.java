/*
 * A read-only alarm entry; the snake_case field names match the JSON keys, so deserialisation maps
 * them directly.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 闹钟: alarm_time "HH:mm", rule 每周重复规则
 */
public class ClockInfoBean {
    private String alarm_time;
    private String rule;

    public String getAlarm_time() {
        return alarm_time;
    }

    public String getRule() {
        return rule;
    }
}
