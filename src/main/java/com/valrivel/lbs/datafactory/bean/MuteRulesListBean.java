/*
 * A mute-rules reply: the card_version string, the reported count and the MuteRulesBean periods.
 */
package com.valrivel.lbs.datafactory.bean;

import java.util.List;

public class MuteRulesListBean {
    private String card_version;
    private int count;
    private List<MuteRulesBean> data;

    public String getCard_version() {
        return card_version;
    }

    public int getCount() {
        return count;
    }

    public List<MuteRulesBean> getData() {
        return data;
    }
}
