/*
 * ORMLite entity, stored in table appItemState, holding one app's red-dot code under a primary-key
 * id. Callers compare getCode with noUpdateSign to decide whether to show a dot. noUpdateSign
 * carries no @DatabaseField, so it is never stored and starts at 1 on each instance.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Red-dot state of one teaching app (id = type), from the server's "hw_msgs".
 */
@DatabaseTable(tableName = "appItemState")
public class AppItemState {
    /** Code of an app with nothing new: no red dot. */
    public int noUpdateSign = 1;
    /**
     * Only setId exists for the key, so type reaches an instance only from stored rows.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int type;
    @DatabaseField
    private int code;

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
