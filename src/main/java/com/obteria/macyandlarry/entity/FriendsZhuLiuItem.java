/*
 * Wraps a contact-tree Node with a row type and a label so the pinned list can tell headers,
 * letter rows and contacts apart. The constants are the allowed values of type.
 */
package com.obteria.macyandlarry.entity;

/**
 * How a contact-tree node is shown in the pinned list: type 1 a group (pinned header), 2 a letter
 * or level row, 0 a contact.
 */
public class FriendsZhuLiuItem {
    public static final int TYPE_CONTACT = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_LETTER = 2;

    /**
     * Public and also settable. It holds one of the TYPE_ constants and defaults to 0, which is
     * TYPE_CONTACT.
     */
    public int type;
    private Node node;
    private String text;
    private int sectionPosition;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * sectionPosition is only written here. This class never reads it.
     */
    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }
}
