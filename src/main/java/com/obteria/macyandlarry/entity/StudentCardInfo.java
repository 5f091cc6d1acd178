/*
 * Plain holder with a getter and a setter for each field. The camelCase setter parameters fill the
 * snake_case fields. All three values are strings, so card_no keeps any leading zeros.
 */
package com.obteria.macyandlarry.entity;

/**
 * The student card of the child: type, number and the card's mobile.
 */
public class StudentCardInfo {
    private String card_type;
    private String card_no;
    private String mobile;

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String cardType) {
        this.card_type = cardType;
    }

    public String getCard_no() {
        return card_no;
    }

    public void setCard_no(String cardNo) {
        this.card_no = cardNo;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
