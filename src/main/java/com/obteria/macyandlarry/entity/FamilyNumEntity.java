/*
 * Serializable family number to save, with the slot id kept as a string.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * A family number to save: slot id, mobile and remark.
 */
public class FamilyNumEntity implements Serializable {
    private String id;
    private String mobile;
    private String remark;

    /**
     * Lets an instance be built empty and filled through the setters.
     */
    public FamilyNumEntity() {
    }

    /**
     * Copies the three strings as given, without validation.
     */
    public FamilyNumEntity(String id, String mobile, String remark) {
        this.id = id;
        this.mobile = mobile;
        this.remark = remark;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
