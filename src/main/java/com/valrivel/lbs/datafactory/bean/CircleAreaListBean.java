/*
 * A deserialised list of circular areas: the count as received and the bounds list. Nothing here
 * checks that the two agree.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class CircleAreaListBean {
    private int count;
    private List<CircleAreaBean> bounds;

    public int getCount() {
        return count;
    }

    public List<CircleAreaBean> getBounds() {
        return bounds;
    }
}
