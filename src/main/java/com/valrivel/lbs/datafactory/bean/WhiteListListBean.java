/*
 * Wraps the data array of a white-list reply as WhiteListBean entries.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class WhiteListListBean {
    private List<WhiteListBean> data;

    public List<WhiteListBean> getData() {
        return data;
    }
}
