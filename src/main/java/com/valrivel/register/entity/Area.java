/*
 * District entry of the area lists; its isChecked flag drives its check in ChildAreaAdapter.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

/**
 * 区/县
 */
public class Area implements Serializable {
    public String areaId;
    public String areaname;
    public boolean isChecked;
}
