/*
 * A day's track reply: the count the server reports and the LocInfoBean points it lists.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

/**
 * 一天的轨迹点
 */
public class TracksBean {
    private int count;
    private List<LocInfoBean> points;

    public int getCount() {
        return count;
    }

    public List<LocInfoBean> getPoints() {
        return points;
    }
}
