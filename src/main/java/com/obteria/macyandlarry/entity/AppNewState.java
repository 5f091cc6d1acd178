/*
 * ORMLite entity counting new items for one business tab. A caller picks a TYPE_ constant as the
 * id and then sets type, code and msg through setters before saving. Only code is read back here.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Count of new items of one business tab (id = a TYPE_ constant, type = the message type).
 */
@DatabaseTable
public class AppNewState {
    /**
     * Tab ids 1 to 5. Used as the primary key, so each tab holds at most one row.
     */
    public static final int TYPE_HOMEWORK = 1;
    public static final int TYPE_NOTICE = 2;
    public static final int TYPE_ONLINE_HOMEWORK = 3;
    public static final int TYPE_PREVIEW_HOMEWORK = 4;
    public static final int TYPE_WEIKE_HOMEWORK = 5;

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int type;
    @DatabaseField
    private int code;
    @DatabaseField
    private String msg;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    /**
     * code holds the new-item count that getCode reads back.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
