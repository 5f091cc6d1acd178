/*
 * ORMLite entity, stored in table favorites_list, for a kept recommendation. Rows get a
 * database-generated id. The detail JSON sits in the content column, although the field is named
 * data. A caller fills the row through setters before saving, and only title, icon, app type and
 * create time are read back.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recommendation kept by the user. The detail JSON is the content column, which
 * FavoritesDao.contains matches.
 */
@DatabaseTable(tableName = "favorites_list")
public class Favorites {
    /**
     * generatedId lets the database assign the key on insert, so no setter exists.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int appType;
    @DatabaseField
    private String title;
    @DatabaseField
    private String icon;
    /**
     * columnName makes queries refer to content, not data.
     */
    @DatabaseField(columnName = "content")
    private String data;
    /**
     * Public and persisted, so it is written directly rather than through a setter.
     */
    @DatabaseField
    public String message_json;
    @DatabaseField
    private String createTime;
    @DatabaseField
    private String originalTime;
    @DatabaseField
    private String resForm;
    @DatabaseField
    private String resId;
    @DatabaseField
    private String resTitle;

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Both times are kept as strings, so any ordering on them is textual.
     */
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setOriginalTime(String originalTime) {
        this.originalTime = originalTime;
    }
}
