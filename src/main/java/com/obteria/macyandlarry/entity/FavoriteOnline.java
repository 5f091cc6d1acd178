/*
 * Server-side favourite holding its own id and the resource's id, form and title. Only form and
 * title have setters.
 */
package com.obteria.macyandlarry.entity;

/**
 * A favourite kept on the server: its id and the resource (id, form, title).
 */
public class FavoriteOnline {
    private String id;
    private String resId;
    private String resForm;
    private String resTitle;

    /**
     * The favourite's own id, separate from resId.
     */
    public String getId() {
        return id;
    }

    public String getResId() {
        return resId;
    }

    public String getResForm() {
        return resForm;
    }

    public void setResForm(String resForm) {
        this.resForm = resForm;
    }

    public String getResTitle() {
        return resTitle;
    }

    public void setResTitle(String resTitle) {
        this.resTitle = resTitle;
    }
}
