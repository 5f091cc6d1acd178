/*
 * A read-only circular area: a centre given as lat and lon, a radius, and an id, name and desc.
 * With no setters, only reflection-based deserialisation can fill it.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 安全区域(圆形围栏)
 */
public class CircleAreaBean {
    private int id;
    private String name;
    private String desc;
    private double lat;
    private double lon;
    private int radius;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getRadius() {
        return radius;
    }
}
