/*
 * Plain holder of the do-not-disturb switch as an int; it carries no ORMLite annotations.
 */
package com.valrivel.lbs.datafactory.table;

/**
 * 免打扰开关状态
 */
public class MianDaRao {
    private int ischeck;

    public int getIscheck() {
        return ischeck;
    }

    public void setIscheck(int ischeck) {
        this.ischeck = ischeck;
    }
}
