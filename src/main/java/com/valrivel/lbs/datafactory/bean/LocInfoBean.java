/*
 * One location fix as the server sends it: coordinates, time, source type and the card's power
 * reading, all read-only.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 定位信息. dataType: 1 GPS, 0 基站, 2 Wifi; elec is a 0-1 fraction for card type 2 and a voltage for type 5.
 */
public class LocInfoBean {
    private double lat;
    private double lon;
    /**
     * Kept as the server's string; nothing here parses it.
     */
    private String time;
    private int dataType;
    private double elec;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getTime() {
        return time;
    }

    public int getDataType() {
        return dataType;
    }

    public double getElec() {
        return elec;
    }
}
