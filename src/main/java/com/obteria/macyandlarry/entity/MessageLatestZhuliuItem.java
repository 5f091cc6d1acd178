/*
 * Row descriptor for the chat list. type is public and set through its setter.
 */
package com.obteria.macyandlarry.entity;

/**
 * How a row of the chat list is shown: type 1 a pinned section header, 0 a conversation.
 */
public class MessageLatestZhuliuItem {
    public int type;
    /**
     * text and sectionPosition have setters only. This class never reads them.
     */
    private String text;
    private int sectionPosition;

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }
}
