/*
 * Bridges page JavaScript and the native audio widget. Calls from the page run on a WebView worker
 * thread, so showWidget is posted to the handler before touching views, and widget events come
 * back through onWidgetEvent as a javascript: URL loaded on the same handler. The hosting screen
 * calls stop when the page goes away to end playback and close the popups.
 */
package com.obteria.macyandlarry.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obteria.macyandlarry.webview.entity.WidgetEvent;
import com.obteria.macyandlarry.webview.popup.RecordPopupWindowUtil2;
import com.obteria.macyandlarry.webview.popup.WidgetEventListener;

/**
 * JS object "UXinJSInterfaceSpeech": lets a page open the audio widget (playback bar, recording,
 * score panel) over the web view. Widget events go back to the page as
 * javascript:onWidgetEvent('<event>','<result>').
 */
public class SpeechJsInterface implements WidgetEventListener {
    private final WebView webView;
    private final Handler handler;
    private final RecordPopupWindowUtil2 widget;

    public SpeechJsInterface(Activity activity, WebView webView, Handler handler) {
        this.webView = webView;
        // Without a given handler, work is posted to the main looper, where view and WebView calls
        // must run.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.widget = new RecordPopupWindowUtil2(activity, this);
    }

    /**
     * type 0 playback bar, 2 score panel; showProgress 1 shows the seek bar; audioSource is the JSON
     * list [{"url","name","format","size"}]; countBadge is shown on the list button.
     */
    @JavascriptInterface
    public void showWidget(final int type, final int showProgress, final String audioSource, final int countBadge) {
        // The popup is shown from the handler's thread, not from the JavaScript thread that called
        // this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                widget.show2(webView, type, showProgress, audioSource, countBadge);
            }
        });
    }

    @JavascriptInterface
    public void setDelay(long delayMillis) {
        widget.setDelay(delayMillis);
    }

    @JavascriptInterface
    public void showScore(float score) {
        widget.showScore(score);
    }

    @JavascriptInterface
    public void closeWidget() {
        widget.dismissAll();
    }

    /**
     * Not exposed to JavaScript; it is for the hosting screen, and stops playback before the
     * popups close.
     */
    public void stop() {
        widget.stopPlayback();
        widget.dismissAll();
    }

    @Override
    public void onWidgetEvent(WidgetEvent event, Object result) {
        // Backslashes are escaped before quotes so the added escapes are not doubled: it's becomes
        // it\'s and a\b becomes a\\b, keeping the result inside the single-quoted JS string.
        final String js = "javascript:onWidgetEvent('" + event.name() + "','"
                + (result == null ? "" : String.valueOf(result).replace("\\", "\\\\").replace("'", "\\'")) + "')";
        handler.post(new Runnable() {
            @Override
            public void run() {
                // loadUrl runs on the handler's thread, since widget events may arrive on another
                // thread.
                webView.loadUrl(js);
            }
        });
    }
}
