/*
 * One mute period as the server sends it, with start, end and rule kept as raw strings.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 静音/免打扰时段
 */
public class MuteRulesBean {
    private String startTime;
    private String endTime;
    private String rule;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getRule() {
        return rule;
    }
}
