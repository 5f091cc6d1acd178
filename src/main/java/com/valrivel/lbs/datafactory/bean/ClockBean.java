/*
 * Wraps the "data" array of alarm entries; with no setters it is filled only by reflection-based
 * deserialisation.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class ClockBean {
    private List<ClockInfoBean> data;

    public List<ClockInfoBean> getData() {
        return data;
    }
}
