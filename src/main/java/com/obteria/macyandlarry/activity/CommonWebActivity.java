/*
 * Shows a web page in a screen with a back button and a title. onCreate reads the "url" and
 * "title" extras, fills the title bar and then loads the URL into the web view. createWebView
 * finds the view in the layout named by getLayoutId, and setWebView keeps the view it is given so
 * loadWebUrl can use it.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseWebActivity;
import com.valrivel.common.widget.webview.PBWebView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommonWebActivity extends BaseWebActivity {

    private Context context;

    protected PBWebView webView;

    private String title;

    private String url;

    /**
     * Both fields stay null when the intent has no extras, which leads to the default title and no
     * page load.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url");
            title = getIntent().getExtras().getString("title");
        }
    }

    private void loadWebUrl() {

        // Loads only after setWebView has stored a view and only for a non-empty url; otherwise
        // the page stays blank.
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupTitleBar() {

        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (backBtn != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // A null or empty title falls back to the common string resource; a given title is shown
        // with its width capped at 10 ems.
        if (null == title || title.length() == 0) {
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.webview_common_title);
        } else {
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setMaxEms(10);
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(title);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_common_web;
    }

    @Override
    protected void setWebView(PBWebView webview) {
        // The view is also kept in this class so that loadWebUrl can reach it directly.
        super.setWebView(webview);
        this.webView = webview;
    }

    @Override
    protected PBWebView createWebView() {
        return (PBWebView) findViewById(R.id.webview_layout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Extras must be read first, because the title bar and the page load use title and url.
        readIntentExtras();
        setupTitleBar();
        loadWebUrl();
    }

}
