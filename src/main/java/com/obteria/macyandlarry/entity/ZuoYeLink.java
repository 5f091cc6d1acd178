/*
 * Plain holder for one row of the homework links page: a picture resource, a title, a tip line, a
 * time text and a message type, each with a getter and setter and no checks.
 */
package com.obteria.macyandlarry.entity;

/**
 * An entry of the homework links page; its picture tells which page it opens.
 */
public class ZuoYeLink {
    private int leftPicResId;
    private String title;
    private String titletip;
    /**
     * Time is kept as display text and never parsed.
     */
    private String time;
    /**
     * Stored as given; the setter enforces no range.
     */
    private int messageType;

    public int getLeftPicResId() {
        return leftPicResId;
    }

    public void setLeftPicResId(int leftPicResId) {
        this.leftPicResId = leftPicResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitletip() {
        return titletip;
    }

    public void setTitletip(String titletip) {
        this.titletip = titletip;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
