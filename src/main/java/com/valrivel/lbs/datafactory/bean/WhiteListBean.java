/*
 * One white-list entry from a reply, holding only its mobile number.
 */
package com.valrivel.lbs.datafactory.bean;

public class WhiteListBean {
    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
