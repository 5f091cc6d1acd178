/*
 * Carries the title-bar request a web page sends, with an optional right item described by its
 * image, title and target url.
 */
package com.obteria.macyandlarry.entity;

/**
 * What a web page asks the next page's title bar to show: title, url, an optional right item,
 * and whether the calling page reloads ("1").
 */
public class WebTitleParamsEntity {
    public String title;
    public String url;
    public String isNeedReloadThisPage;
    public RightItem rightItem;

    public static class RightItem {
        public String ImageUrl;
        public String ItemTitle;
        public String ItemUrl;
    }
}
