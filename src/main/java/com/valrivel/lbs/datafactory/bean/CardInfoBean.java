/*
 * A plain data object for one bound card, filled either by JSON mapping on field names or by the
 * setters; it does no validation.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 绑定的学生卡
 */
public class CardInfoBean {
    private String cardId;
    private String cardName;
    /**
     * Stored as a bare int code; no constants for its values are defined here.
     */
    private int cardType;
    private String stuMobile;
    private String stuCode;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getStuMobile() {
        return stuMobile;
    }

    public void setStuMobile(String stuMobile) {
        this.stuMobile = stuMobile;
    }

    public String getStuCode() {
        return stuCode;
    }

    public void setStuCode(String stuCode) {
        this.stuCode = stuCode;
    }
}
