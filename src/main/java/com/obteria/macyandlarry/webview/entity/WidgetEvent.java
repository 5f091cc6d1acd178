/*
 * The constant names reach the page as text through name(), so renaming a constant changes what
 * the page receives.
 */
package com.obteria.macyandlarry.webview.entity;

/**
 * Events of the web page's audio widget: popup height, uploaded recording, ranking, and the
 * recite/read-aloud choices.
 */
public enum WidgetEvent {
    WDGE_GET_DIALOGSIZE,
    WDGE_UPLOAD_OK,
    WDGE_PAIHANGBANG,
    WDGE_BEISONG,
    WDGE_LANGDU
}
