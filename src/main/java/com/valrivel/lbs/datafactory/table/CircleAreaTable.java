/*
 * ORMLite row of the circle_area table that caches a card's safe areas, each a circle given by
 * center latitude, longitude and radius. The server's own area id is kept beside the local
 * generated id. Rows are built through the public constructor, and the time is stored as the
 * string passed in.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 安全区域缓存
 */
@DatabaseTable(tableName = "circle_area")
public class CircleAreaTable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "card_id")
    private String card_id;
    /**
     * The id the server uses for this area; it is separate from id, which ORMLite fills on insert.
     */
    @DatabaseField(columnName = "server_id")
    private int server_id;
    @DatabaseField
    private String area_name;
    @DatabaseField
    private String area_desc;
    @DatabaseField
    private double center_lat;
    @DatabaseField
    private double center_lon;
    @DatabaseField
    private int radius;
    @DatabaseField
    private String time;

    /**
     * No-arg constructor that ORMLite needs to build objects when reading rows.
     */
    CircleAreaTable() {
    }

    public CircleAreaTable(String cardId, int serverId, String name, String desc, double lat, double lon, int radius,
                           String time) {
        this.card_id = cardId;
        this.server_id = serverId;
        this.area_name = name;
        this.area_desc = desc;
        this.center_lat = lat;
        this.center_lon = lon;
        this.radius = radius;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public int getServer_id() {
        return server_id;
    }

    public String getCard_id() {
        return card_id;
    }

    public String getArea_name() {
        return area_name;
    }

    public double getCenter_lat() {
        return center_lat;
    }

    public double getCenter_lon() {
        return center_lon;
    }

    public int getRadius() {
        return radius;
    }
}
