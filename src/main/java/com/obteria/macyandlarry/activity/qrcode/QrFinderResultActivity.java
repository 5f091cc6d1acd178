/*
 * Shows what a scan produced. Recognised page links and ordinary URLs are passed on to
 * UXinPublicWebActivity and this screen closes; any other text is shown HTML-escaped in a
 * ProgressWebView. onCreate reads the "result" extra, then initViews sets up the title bar and the
 * web view before routing the text through handleScanResult.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.register.cache.DomainCache;

import java.io.File;

public class QrFinderResultActivity extends BaseActivity {

    private String scanResult = "";
    private ProgressWebView webView;


    /**
     * Returns 1 when the result was sent to the web activity, and 0 when it should be displayed
     * here. For a link containing the erweima path, its paper_sgin query value is appended as id
     * to a page address on the domain's anls_url. A text starting with the mxlk path is first
     * prefixed with anls_url and the file separator, then handled like any URL that
     * StringUtil.isCommonUrl accepts.
     */
    private int handleScanResult(String result) {
        Domain domain = DomainCache.getInstance().getDomain(this);
        if (!TextUtils.isEmpty(result) && result.contains("/pic/ruiya/erweima/erweima.html?paper_sgin")) {
            String paper_sgin = Uri.parse(result).getQueryParameter("paper_sgin");
            Bundle data = new Bundle();
            data.putString("url", domain.getAnls_url() + "/mxlk/paperIndexfromQRcode.action?id=" + paper_sgin);
            openActivity(UXinPublicWebActivity.class, data);
            this.finish();
            return 1;
        }

        if (result.startsWith("mxlk/paperIndexfromQRcode.action")) {
            result = domain.getAnls_url() + File.separator + result;
        }
        if (StringUtil.isCommonUrl(result)) {
            Bundle data = new Bundle();
            data.putString("url", result);
            data.putString("title", getString(R.string.scan_result));
            openActivity(UXinPublicWebActivity.class, data);
            this.finish();
            return 1;
        }
        return 0;
    }

    private void initViews() {
        ImageButton leftBtn = (ImageButton) this.findViewById(R.id.image_btn_left);
        if (leftBtn != null) {
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QrFinderResultActivity.this.finish();
                }
            });
        }
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.scan_result);
        webView = (ProgressWebView) this.findViewById(R.id.scan_result_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // A download link that is a URL is shown as escaped text in the page and handed to
        // whichever app handles ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (StringUtil.isCommonUrl(url)) {
                    webView.loadDataWithBaseURL(null, TextUtils.htmlEncode(url), "text/html", "utf-8", null);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        int resultType = this.handleScanResult(scanResult);
        if (resultType == 1) {
            webView.loadUrl(scanResult);
        } else {
            // Escaping makes any scanned text display literally instead of being parsed as markup.
            webView.loadDataWithBaseURL(null, TextUtils.htmlEncode(scanResult), "text/html", "utf-8", null);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_zbar_finder_result);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // scanResult stays an empty string when the activity was started without extras.
            scanResult = bundle.getString("result");
        }
        initViews();
    }

}
