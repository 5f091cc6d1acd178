/*
 * City row of the area picker, shown by ParentAreaAdapter under areaname and read back by
 * AreaLocator.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

/**
 * 市; isNode "1": the city itself is the last level
 */
public class City implements Serializable {
    public String areaCode;
    public String areaId;
    public String areaname;
    public String isNode;
}
