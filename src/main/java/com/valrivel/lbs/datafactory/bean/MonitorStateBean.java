/*
 * Carries the single mode value of a monitor-state reply.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 监听状态: mode > 0 is on
 */
public class MonitorStateBean {
    private int mode;

    public int getMode() {
        return mode;
    }
}
