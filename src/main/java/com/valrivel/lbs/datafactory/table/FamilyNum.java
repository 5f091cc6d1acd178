/*
 * ORMLite row of the familynum table: one stored family number per card, signed-in user and slot
 * label. DatabaseHelper.findFamilyNum looks a row up by exactly those three columns.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 亲情号, keyed by card, user and slot label (name)
 */
@DatabaseTable(tableName = "familynum")
public class FamilyNum {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String cardid;
    @DatabaseField
    private String userid;
    /**
     * The slot label that findFamilyNum matches against.
     */
    @DatabaseField
    private String name;
    @DatabaseField
    private String number;

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
