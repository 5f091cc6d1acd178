/*
 * ORMLite row of the whitelist table: one allowed number per card and user.
 * DatabaseHelper.getWhiteLists returns a card's rows in id order, so the order of insertion fixes
 * the 1-based positions that findWhiteList uses.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 白名单号码
 */
@DatabaseTable(tableName = "whitelist")
public class WhiteList implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String cardid;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String number;

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
