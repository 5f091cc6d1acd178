/*
 * Serializable family-number record whose slot is kept as an int parsed from the string given to
 * the constructor. The mobile and remark strings pass through unchanged, and every field has a
 * setter.
 */
package com.obteria.macyandlarry.entity;

import com.valrivel.common.utils.StringUtil;

import java.io.Serializable;

/**
 * One family number of a student card: its slot (1-based order), mobile and remark.
 */
public class FamilyNumAllEntity implements Serializable {
    private int order;
    private String parent_mobile;
    private String remark;

    /**
     * The slot arrives as a string and is converted once through StringUtil.parseInt. What
     * unparsable input yields depends on that utility.
     */
    public FamilyNumAllEntity(String order, String parentMobile, String remark) {
        this.order = StringUtil.parseInt(order);
        this.parent_mobile = parentMobile;
        this.remark = remark;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getParent_mobile() {
        return parent_mobile;
    }

    public void setParent_mobile(String parentMobile) {
        this.parent_mobile = parentMobile;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
