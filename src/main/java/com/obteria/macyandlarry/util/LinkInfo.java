/*
 * Immutable pair of a tab title and its URL, fixed at construction; either may be null as given.
 */
package com.obteria.macyandlarry.util;

/**
 * One tab of a tabbed web page: its title and URL.
 */
public class LinkInfo {
    private String title;
    private String url;

    public LinkInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
