/*
 * Wraps the data array of a school-time reply as SchTimeForbidInfoBean entries.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class SchTimeForbidBean {
    private List<SchTimeForbidInfoBean> data;

    public List<SchTimeForbidInfoBean> getData() {
        return data;
    }
}
