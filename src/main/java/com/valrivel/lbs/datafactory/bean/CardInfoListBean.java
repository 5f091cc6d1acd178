/*
 * A wrapper whose single "data" list maps a JSON array of cards; it has no accessors.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class CardInfoListBean {
    private List<CardInfoBean> data;
}
