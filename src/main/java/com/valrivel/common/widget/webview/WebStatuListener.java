/*
 * Callbacks PBWebView forwards from its WebViewClient and WebChromeClient. It adds onLoadStart and
 * onLoadFinish, which PBWebView derives from progress values rather than from page events.
 */
package com.valrivel.common.widget.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * PBWebView 的加载状态回调
 */
public interface WebStatuListener {

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    void onLoadResource(WebView view, String url);

    void onRecevieError(WebView view, int errorCode, String description, String failingUrl);

    /**
     * Returning true stops the WebView from loading the URL itself; false lets it load in place.
     */
    boolean shouldOverrideUrlLoading(WebView view, String url);

    void onProgressChanged(int newProgress);

    void onReceivedTitle(String title);

    /** 进度从 0 开始 */
    void onLoadStart();

    /** 进度到达 100 */
    void onLoadFinish();
}
