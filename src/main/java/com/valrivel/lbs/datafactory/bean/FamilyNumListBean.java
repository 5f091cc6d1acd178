/*
 * Wraps the data array of a family-number reply as FamilyNumBean entries.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class FamilyNumListBean {
    private List<FamilyNumBean> data;

    public List<FamilyNumBean> getData() {
        return data;
    }
}
