/*
 * ORMLite row of the pingantong_user table, one per student card known to the signed-in user. It
 * holds the card id, name and type, the student code and mobile, and the owning userId. It is
 * Serializable because screens pass it whole as the "student" intent extra. DatabaseHelper lookups
 * key on its cardid and userId, and LocalUserStore.findUser looks it up by userId.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 平安通学生卡. cardtype 1: "380…" card, 2: other card (UserSessionManager), 0/5 from the card change.
 */
@DatabaseTable(tableName = "pingantong_user")
public class PingAnTongUserTable implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String cardid;
    @DatabaseField
    private String cardname;
    @DatabaseField
    private int cardtype;
    @DatabaseField
    private String stuCode;
    @DatabaseField
    private String stumobile;
    /**
     * The signed-in app user who owns this card; LocalUserStore.saveCardInfos fills it from the
     * current user.
     */
    @DatabaseField
    private String userId;

    public String getCardid() {
        return cardid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public String getCardname() {
        return cardname;
    }

    public void setCardname(String cardname) {
        this.cardname = cardname;
    }

    public int getCardtype() {
        return cardtype;
    }

    public void setCardtype(int cardtype) {
        this.cardtype = cardtype;
    }

    public String getStuCode() {
        return stuCode;
    }

    public void setStuCode(String stuCode) {
        this.stuCode = stuCode;
    }

    public String getStumobile() {
        return stumobile;
    }

    public void setStumobile(String stumobile) {
        this.stumobile = stumobile;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
