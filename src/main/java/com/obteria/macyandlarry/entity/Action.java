/*
 * Enum of the actions a chat message offers, each carrying a fixed label that toString returns.
 */
package com.obteria.macyandlarry.entity;

/**
 * Actions on a chat message; toString() is the label the popup shows.
 */
public enum Action {
    COPY("复制"), DELETE("删除"), RESEND("重发"), FORWARD("转发");

    private final String label;

    Action(String label) {
        this.label = label;
    }

    /**
     * Overridden, so code that needs the constant's identifier must call name() instead.
     */
    @Override
    public String toString() {
        return label;
    }
}
