/*
 * One family number from a reply: the mobile and the slot it fills, read through getters only.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 亲情号: type 0/1/2 is the slot
 */
public class FamilyNumBean {
    private int type;
    private String mobile;

    public int getType() {
        return type;
    }

    public String getMobile() {
        return mobile;
    }
}
