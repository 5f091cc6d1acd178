/*
 * Base class for screens that host one PBWebView with a JavaScript bridge. onCreate sets the
 * layout before asking createWebView() for the control, so an override can take it from that
 * layout. setWebView then routes page events to this class, sends document and media links to
 * AttachmentOpener, and installs the bridges. Bridge requests come back through jsCallback, which
 * runs most of them on the UI thread; onDestroy stops speech and removes the bridges.
 */
package com.obteria.macyandlarry.activity.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.business.network.CourseLinkBuilder;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.webview.ActivityStack;
import com.obteria.macyandlarry.webview.JsCallbackListener;
import com.obteria.macyandlarry.webview.SpeechJsInterface;
import com.obteria.macyandlarry.webview.UXinJSInterface;
import com.obteria.macyandlarry.webview.UrlUtil;
import com.valrivel.common.utils.NetHelper;
import com.valrivel.common.widget.webview.PBWebView;
import com.valrivel.common.widget.webview.WebStatuListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 网页 Activity 基类（BaseWebFragment 的 Activity 版）：布局由 getLayoutId() 给出，网页控件由
 * createWebView()/getWebView() 给出；绑定页面状态回调、下载处理和 JS 桥（UXinJSInterface，
 * isUserJsEnabled() 时另加语音桥）。JS 桥同时处理 onActivityResult（activityResultHandler）。
 */
public abstract class BaseWebActivity extends BaseActivity implements WebStatuListener {

    /**
     * Null when no control was supplied; every method here that uses it checks for null first.
     */
    protected PBWebView pageWebView;
    /** 页面类型（mType） */
    protected int pageMode = -1;
    /**
     * Null until setWebView receives a non-null control; exposed to page scripts under the name
     * UXinJSInterface.
     */
    protected UXinJSInterface activityResultHandler;
    private SpeechJsInterface speechInterface;
    /**
     * Set once when the activity object is constructed, so each instance has its own id.
     */
    private final long pageId = System.nanoTime();
    /**
     * setWxPayOrder writes pay_success_url here, and getStoredValue reads it back.
     */
    private final Map<String, Object> storedValues = new HashMap<String, Object>();

    protected abstract int getLayoutId();

    /**
     * Returns null here, so a subclass that overrides neither method gets no control, no listeners
     * and no bridges.
     */
    protected PBWebView getWebView() {
        return null;
    }

    protected PBWebView createWebView() {
        return getWebView();
    }

    /** 布局中没有加载页（只用网页控件自身的进度条） */
    protected boolean isNoLoadingPage() {
        return false;
    }

    protected boolean isUserJsEnabled() {
        return false;
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before createWebView runs, so an override can find the control in
        // it.
        setContentView(getLayoutId());
        setWebView(createWebView());
    }

    protected void setWebView(PBWebView webView) {
        pageWebView = webView;
        // With no control, nothing is wired and pageWebView stays null.
        if (webView == null) {
            return;
        }
        webView.setStatusListener(this);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only links that StringUtil.isCommonUrl accepts are passed on, and interceptUrl
                // then acts only on document and media types, so other downloads are dropped.
                if (StringUtil.isCommonUrl(url)) {
                    interceptUrl(getHostContext(), url);
                }
            }
        });
        activityResultHandler = new UXinJSInterface(this, webView, jsCallback);
        webView.addJavascriptInterface(activityResultHandler, "UXinJSInterface");
        // The speech bridge is added only when a subclass enables it, under the name
        // UXinJSInterfaceSpeech.
        if (isUserJsEnabled()) {
            speechInterface = new SpeechJsInterface(this, webView, null);
            webView.addJavascriptInterface(speechInterface, "UXinJSInterfaceSpeech");
        }
    }

    protected Context getHostContext() {
        return this;
    }

    public long getPageId() {
        return pageId;
    }

    public Object getStoredValue(String key) {
        return storedValues.get(key);
    }

    public void loadPageUrl(String url) {
        // A null url or a missing control makes this a no-op; otherwise the url goes through
        // UrlUtil.prepareUrl before it is loaded.
        if (pageWebView != null && url != null) {
            pageWebView.loadUrl(UrlUtil.prepareUrl(url));
        }
    }

    public void loadUrl(String url) {
        loadPageUrl(url);
    }

    protected void startPage(Class<?> clazz, Bundle bundle) {
        openActivity(clazz, bundle);
    }

    protected ProgressDialog showLoadingDialog(String title, String message) {
        return showProgressDialog6(title, message, null);
    }

    /** 停止尚未完成的加载，关闭加载框 */
    protected void stopPendingLoad() {
        if (pageWebView != null) {
            pageWebView.stopLoading();
        }
        // Closes the shared progress dialog from BaseActivity even when no load was pending.
        dismissLoading();
    }

    /**
     * 文档、音视频链接交给附件打开器（本地已有则打开；否则文档下载，音视频问是在线播放还是下载），不在网页中加载
     *
     * @return 已处理
     */
    protected boolean interceptUrl(Context context, String url) {
        // The file type comes from the url via StringUtil.patternType; the name passed on is what
        // FileUtil.getFileNameByUrl takes from the url, decoded by gbkStrDecode.
        String fileType = StringUtil.patternType(url);
        if (AttachmentOpener.isDocument(fileType) || AttachmentOpener.isAudioOrVideo(fileType)) {
            AttachmentOpener.openFileWithNetCheck(context, url, FileUtil.gbkStrDecode(FileUtil.getFileNameByUrl(url)));
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy first unregisters the receivers, cancels requests and closes the
        // progress dialog. Speech then stops, and both bridge names are removed, even the speech
        // one when it was never added.
        super.onDestroy();
        if (speechInterface != null) {
            speechInterface.stop();
        }
        if (pageWebView != null) {
            pageWebView.removeJavascriptInterface("UXinJSInterface");
            pageWebView.removeJavascriptInterface("UXinJSInterfaceSpeech");
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtil.i("onPageStarted->url: " + url);
        // Stops speech from the previous page as soon as a new page starts loading.
        if (speechInterface != null) {
            speechInterface.stop();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        dismissLoading();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onRecevieError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtil.e("error code: " + errorCode + "| Info: " + description);
        // The message depends on connectivity: with a network the service is blamed
        // (service_invalid), and without one net_invalid is shown.
        dismissLoading();
        showToast(NetHelper.isNetworkAvailable(this) ? R.string.service_invalid : R.string.net_invalid);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns true for document and media links after handing them to the attachment opener,
        // and false for every other link.
        return interceptUrl(getHostContext(), url);
    }

    @Override
    public void onProgressChanged(int newProgress) {
    }

    @Override
    public void onReceivedTitle(String title) {
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadFinish() {
    }

    /**
     * WebView calls bridge methods off the main thread, so most callbacks here post their work
     * with runOnUiThread before touching views, dialogs or the activity stack.
     */
    private final JsCallbackListener jsCallback = new JsCallbackListener() {

        @Override
        public void closePage() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @Override
        public void sendAction(final int action) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    // Action 1 shows net_invalid; any other value shows service_invalid.
                    showToast(action == 1 ? R.string.net_invalid : R.string.service_invalid);
                }
            });
        }

        @Override
        public void showMessage(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the text in the progress dialog, not a toast; if a dialog is already
                    // showing, it keeps its old message.
                    showProgress(msg);
                }
            });
        }

        @Override
        public void onImageSaved(String cropArea, String ucode) {
            if (pageWebView != null) {
                // Calls the page's usePhoto function with the crop area and code as single-quoted
                // string arguments.
                pageWebView.loadUrl("javascript:usePhoto('" + cropArea + "','" + ucode + "')");
            }
        }

        @Override
        public void onPayResult(final String status, String result, final String callback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the status "9000" counts as success. Success loads the callback, or a
                    // fixed success page when the callback is empty, and any other status loads a
                    // fixed error page.
                    if ("9000".equals(status)) {
                        showToast("支付成功");
                        loadPageUrl(StringUtil.isEmpty(callback) ? "http://pay.edu-service.example/phonepay/success.jsp" : callback);
                    } else {
                        showToast("支付失败");
                        loadPageUrl("http://pay.edu-service.example/phonepay/errors.jsp");
                    }
                }
            });
        }

        @Override
        public void setNeedReload(boolean isNeedReload) {
        }

        @Override
        public void closeAllPages() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityStack.getInstance().finishAll();
                }
            });
        }

        @Override
        public void showError(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
        }

        @Override
        public void showLoading() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(R.string.waiting);
                }
            });
        }

        /** 与 BaseWebFragment 相同：以 4121 类型新开网页（url 为空时用当前页地址） */
        @Override
        public void showLoadingText(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty url with a null control passes the empty value through unchanged.
                    String target = TextUtils.isEmpty(url) && pageWebView != null ? pageWebView.getUrl() : url;
                    startActivity(new Intent(BaseWebActivity.this, UXinPublicWebActivity.class).putExtra("url", target).putExtra("mType", 4121));
                }
            });
        }

        @Override
        public void hideLoading() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
        }

        @Override
        public void changeRootUrl(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every page in ActivityStack is finished first, then the new root opens as a
                    // 4121 page. showLoadingText's own runOnUiThread runs at once, because this
                    // code is already on the UI thread.
                    ActivityStack.getInstance().finishAll();
                    showLoadingText(url);
                }
            });
        }

        @Override
        public void refresh() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pageWebView != null) {
                        pageWebView.reload();
                    }
                }
            });
        }

        @Override
        public void setCurrentChapter(final String chapter) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // HWSendActivity takes the chosen chapter under result code 5
                    setResult(5, new Intent().putExtra("chapterJson", chapter));
                    finish();
                }
            });
        }

        @Override
        public void popToRoot() {
            // Mode 4121 rebuilds the course link and resets the stack to it, mode 4132 reloads the
            // current page, and any other mode, including the initial -1, does nothing.
            if (pageMode == 4121) {
                changeRootUrl(new CourseLinkBuilder().build(getHostContext(), 4121));
            } else if (pageMode == 4132) {
                refresh();
            }
        }

        @Override
        public void setWxPayOrder(String params) {
            // Stores the order params so that a later getStoredValue("pay_success_url") returns
            // them.
            storedValues.put("pay_success_url", params);
        }

        @Override
        public void onWxPayResult() {
            // After a payment result, the current page is reloaded.
            refresh();
        }
    };
}
