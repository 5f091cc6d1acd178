/*
 * A WebView that draws a thin horizontal ProgressBar over its top edge and forwards page events to
 * an optional WebStatuListener. The constructor installs its own WebViewClient and
 * WebChromeClient. The chrome client feeds onProgressChanged, which drives the bar and derives
 * onLoadStart and onLoadFinish from progress values. A JavaScript object lets page script ask the
 * current chrome client to hide its custom view. A replacement chrome client keeps that path but
 * drops the bar updates unless it calls onProgressChanged itself.
 */
package com.valrivel.common.widget.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 顶部带加载进度条的 WebView，加载状态通过 WebStatuListener 回调
 */
public class PBWebView extends WebView {

    private final ProgressBar progressBar;
    private WebStatuListener statusListener;
    private WebChromeClient chromeClient;

    public PBWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public PBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The height is 3dp in pixels, for example 6px at density 2.0. The WebView's absolute
        // layout params place the bar at x 0, y 0.
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * context.getResources().getDisplayMetrics().density), 0, 0));
        // The range 0 to 100 matches the progress values WebChromeClient reports.
        progressBar.setMax(100);
        addView(progressBar);
        WebSettings settings = getSettings();
        // JavaScript must be on for page scripts to call the interface added below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (statusListener != null) statusListener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (statusListener != null) statusListener.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (statusListener != null) statusListener.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (statusListener != null) statusListener.onRecevieError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no listener every URL loads inside this view; otherwise the listener
                // decides.
                return statusListener != null && statusListener.shouldOverrideUrlLoading(view, url);
            }
        });
        // Exposed to page scripts as _VideoEnabledWebView; only its @JavascriptInterface methods
        // are callable.
        addJavascriptInterface(new VideoEndInterface(), "_VideoEnabledWebView");
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Routed through the public method so a replacement chrome client can call the
                // same logic.
                PBWebView.this.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (statusListener != null) statusListener.onReceivedTitle(title);
            }
        });
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        // Remembered so notifyVideoEnd reaches whichever client is current, including the one set
        // in the constructor.
        chromeClient = client;
    }

    /** JS object "_VideoEnabledWebView": the script a full-screen chrome client injects reports the video's end. */
    public class VideoEndInterface {
        @JavascriptInterface
        public void notifyVideoEnd() {
            // JavaScript calls arrive off the UI thread, so the hide is posted to the view's
            // thread.
            post(new Runnable() {
                @Override
                public void run() {
                    chromeClient.onHideCustomView();
                }
            });
        }
    }

    public void setStatusListener(WebStatuListener listener) {
        this.statusListener = listener;
    }

    /** 本控件总显示自己的进度条，宿主无需另弹加载框 */
    public boolean isShowProgressBar() {
        return true;
    }

    /**
     * 更新进度条；外部设置了自己的 WebChromeClient 时由它转调
     */
    public void onProgressChanged(int newProgress) {
        int previous = progressBar.getProgress();
        if (statusListener != null) {
            // A load counts as started when progress drops below 100 from 0 or 100. For example,
            // 100 then 10 fires onLoadStart, while 10 then 40 does not.
            if ((previous == 0 || previous == 100) && newProgress < 100) {
                statusListener.onLoadStart();
            }
            statusListener.onProgressChanged(newProgress);
        }
        progressBar.setProgress(newProgress);
        // The bar is hidden at 100 so it doesn't sit full over a loaded page.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        // Fires after the bar is hidden, once for each report of 100 or more.
        if (newProgress >= 100 && statusListener != null) {
            statusListener.onLoadFinish();
        }
    }
}
