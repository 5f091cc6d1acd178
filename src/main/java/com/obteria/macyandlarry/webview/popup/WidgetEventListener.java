/*
 * Callback from the audio widget to its host; the meaning of result depends on the event, and the
 * host turns it into a string.
 */
package com.obteria.macyandlarry.webview.popup;

import com.obteria.macyandlarry.webview.entity.WidgetEvent;

public interface WidgetEventListener {
    void onWidgetEvent(WidgetEvent event, Object result);
}
