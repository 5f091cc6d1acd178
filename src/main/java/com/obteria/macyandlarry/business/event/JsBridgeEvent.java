/*
 * Event wrapping the raw JSON title-bar settings string, which is left unparsed here.
 */
package com.obteria.macyandlarry.business.event;

/**
 * Title-bar settings a web page sends (JSON: title, backUrl, showTitleBar, right item...).
 */
public class JsBridgeEvent {
    public String json;
}
