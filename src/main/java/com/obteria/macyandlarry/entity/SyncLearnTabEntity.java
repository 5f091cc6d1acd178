/*
 * Title and url are read-only and come from parsing. selected is view state that the page sets,
 * and it defaults to false.
 */
package com.obteria.macyandlarry.entity;

/**
 * A tab of the synchronous-learning page ("webPages" of its config): pageTitle and pageUrl.
 */
public class SyncLearnTabEntity {
    private String pageTitle;
    private String pageUrl;
    private boolean selected;

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
