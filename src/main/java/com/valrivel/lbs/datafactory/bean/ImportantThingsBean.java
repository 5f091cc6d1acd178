/*
 * A reminders reply: the count the server reports and the list of ImportThingsInfoBean entries it
 * carries.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class ImportantThingsBean {
    private int count;
    private List<ImportThingsInfoBean> data;

    public int getCount() {
        return count;
    }

    public List<ImportThingsInfoBean> getData() {
        return data;
    }
}
