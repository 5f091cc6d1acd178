/*
 * WebView that overlays a 3 px horizontal progress bar and keeps pages and followed links loading
 * inside itself. It rejects pages with certificate errors and shows a toast when a load fails. The
 * chrome client updates the bar as a page loads, and the scroll handler moves the bar with the
 * content so it stays at the visible top-left.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.content.Context;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;

/**
 * 带进度条的WebView
 */
public class ProgressWebView extends WebView {
    private ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attr) {
        super(context, attr);
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, 3, 0, 0));
        addView(progressBar);
        setWebViewClient(new PageWebViewClient());
        setWebChromeClient(new ProgressChromeClient());
        WebSettings webSettings = getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The bar is a child laid out in content coordinates, so its position is reset to the
        // scroll offset on every scroll to keep it pinned to the top of the visible area.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String netInvalidText = getContext().getString(R.string.net_invalid);
            // Only a connection error (-6) keeps the network message; every other error code shows
            // the service message instead.
            if (-6 /* WebViewClient.ERROR_CONNECT */ != errorCode) {
                netInvalidText = getContext().getString(R.string.service_invalid);
            }
            Toast.makeText(getContext(), netInvalidText, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // 拒绝证书无效的网站
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps link navigation inside this view
            // rather than passing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView v, int p) {
            // At 100 the bar is hidden; any lower value makes it visible again, so a new load
            // after a finished one still shows progress.
            if (p == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(p);
            }
            super.onProgressChanged(v, p);
        }
    }
}
