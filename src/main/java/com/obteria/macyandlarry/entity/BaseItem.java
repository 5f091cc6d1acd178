/*
 * Menu entry whose toString returns its title, so list adapters show the label.
 */
package com.obteria.macyandlarry.entity;

/**
 * A popup menu entry: id, label (toString) and icon.
 */
public class BaseItem {
    private int id;
    private String title;
    private int drawable;

    public BaseItem(int id, String title, int drawable) {
        this.id = id;
        this.title = title;
        this.drawable = drawable;
    }

    public int getDrawable() {
        return drawable;
    }

    /**
     * Returns title unchanged; a null title yields null.
     */
    @Override
    public String toString() {
        return title;
    }
}
