/*
 * Holds a student card check's reply. sn and card_id are public fields, while type and card_type
 * are read through accessors.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

/**
 * 学生卡 sn 校验结果: sn, card_id (平安通卡号), type, card_type
 */
public class SNInfo implements Serializable {
    public String sn;
    /**
     * Has a setter but no getter; read the public field directly.
     */
    public String card_id;
    private String type;
    private String card_type;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The accessor names, CardType, differ from the field name card_type.
     */
    public String getCardType() {
        return card_type;
    }

    public void setCardType(String cardType) {
        this.card_type = cardType;
    }
}
