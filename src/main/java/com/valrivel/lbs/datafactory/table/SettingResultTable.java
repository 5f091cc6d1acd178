/*
 * ORMLite row of the setting_result table holding a message pushed for a card, with its time and
 * text. DatabaseHelper.queryMessages pages through these rows newest first by id, and
 * deleteMessages removes a card's rows.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 学生卡推送的设置结果/消息
 */
@DatabaseTable(tableName = "setting_result")
public class SettingResultTable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String cardid;
    @DatabaseField
    private String userid;
    @DatabaseField
    private String time;
    @DatabaseField
    private String msg;

    public String getTime() {
        return time;
    }

    public String getMsg() {
        return msg;
    }
}
