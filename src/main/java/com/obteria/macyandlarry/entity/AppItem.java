/*
 * Entry for app grids and lists whose fields are set only through three chained constructors,
 * since there are no setters. Only the title and icon are exposed.
 */
package com.obteria.macyandlarry.entity;

/**
 * An entry of an app grid or list: title, icon, app code, and for the large cards a background,
 * a description and its colour.
 */
public class AppItem {
    private String title;
    private int icon;
    private int code;
    private int background;
    private int descriptionColor;
    private String description;

    /**
     * The shortest constructor leaves description null and background and descriptionColor 0.
     */
    public AppItem(String title, int icon, int code) {
        this.title = title;
        this.icon = icon;
        this.code = code;
    }

    public AppItem(String title, int icon, int code, String description) {
        this(title, icon, code);
        this.description = description;
    }

    /**
     * Delegates to the four-argument constructor, which delegates to the three-argument one, so a
     * full call such as new AppItem(t, i, c, bg, col, d) sets every field once.
     */
    public AppItem(String title, int icon, int code, int background, int descriptionColor, String description) {
        this(title, icon, code, description);
        this.background = background;
        this.descriptionColor = descriptionColor;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
