/*
 * ORMLite row of the mutemode table: one mute period per card, user and timer slot. Begin and end
 * times and the rule are kept as strings, next to an enabled flag. DatabaseHelper.queryMuteMode
 * finds a row by cardid, userid and timerId together and returns it as a single object, so those
 * three are expected to pick one row.
 */
package com.valrivel.lbs.datafactory.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 静音/免打扰时段, one row per card and timer slot
 */
@DatabaseTable(tableName = "mutemode")
public class MuteModeTable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String cardid;
    @DatabaseField
    private String userid;
    /**
     * Slot number of the period; queryMuteMode filters on it together with cardid and userid.
     */
    @DatabaseField
    private int timerId;
    @DatabaseField
    private String begintime;
    @DatabaseField
    private String endtime;
    @DatabaseField
    private String rule;
    @DatabaseField
    private boolean enabled;

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setTimerId(int timerId) {
        this.timerId = timerId;
    }

    public String getBegintime() {
        return begintime;
    }

    public void setBegintime(String begintime) {
        this.begintime = begintime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
