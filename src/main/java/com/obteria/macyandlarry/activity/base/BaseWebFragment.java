/*
 * Hosts a PBWebView inside a fragment and wires page loading, cookie injection, JavaScript
 * bridges, downloads and error dialogs around it. Subclasses supply the layout and the web view:
 * onCreateView inflates the layout, calls createWebView, then bindWebView, which registers this
 * fragment as status listener, adds a download listener and attaches two JavaScript interfaces.
 * Each load goes through loadUrl or loadPlainUrl, which first push the cached session cookie into
 * CookieManager for the target host. onPageStarted shows a waiting dialog and arms a one-shot
 * Timer whose message makes timeoutHandler stop a page still below 100% and show an error dialog;
 * onPageFinished, onLoadResource and dismissProgress cancel it. The hidden flag, kept by
 * setUserVisibleHint, makes page callbacks return early while the fragment is not visible.
 */
package com.obteria.macyandlarry.activity.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.business.network.CourseLinkBuilder;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.util.CookeiUtil;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.NetState;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.webview.ActivityStack;
import com.obteria.macyandlarry.webview.JsCallbackListener;
import com.obteria.macyandlarry.webview.SpeechJsInterface;
import com.obteria.macyandlarry.webview.UrlUtil;
import com.obteria.macyandlarry.webview.UXinJSInterface;
import com.obteria.macyandlarry.webview.WebConstants;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.utils.NetHelper;
import com.valrivel.common.widget.webview.PBWebView;
import com.valrivel.common.widget.webview.WebStatuListener;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseWebFragment extends BaseFragment implements WebStatuListener {
    protected PBWebView webView;
    
    /**
     * Only the first loadUrl or loadPlainUrl call sets this; refresh and showLoadingText fall back
     * to it.
     */
    protected String startUrl;// 记录单页面的起始地址
    protected String currentUrl;// 保存状态时写入的地址

    protected  UXinJSInterface jsInterface;
    protected SpeechJsInterface speechInterface;
    /**
     * Set to this in onCreate; several jsCallback methods reach the fragment through it, so they
     * rely on onCreate having run.
     */
    private BaseWebFragment baseFragment;

    /**
     * One shared dialog: non-null means one is showing, so showProgress and showWaitingDialog
     * never stack a second one; dismissProgress resets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on every onPageStarted, so only the latest page load's timeout is live.
     */
    private Timer timeoutTimer;

    /**
     * True while the fragment is not visible to the user; onPageStarted, onPageFinished and
     * onRecevieError do nothing while it is set.
     */
    private boolean hidden;
    /**
     * Set by the page through setNeedReload and consumed once, on the next time the fragment
     * becomes visible.
     */
    private boolean reloadPending = false;

    /**以下变量是为了缓存cookie**/
    private String cookie;

    /**
     * Reads the cookie once, at attach time; without stored auth info the field stays null and
     * syncCookies sets only the device-info cookie.
     */
    private void loadCookie(){
        UserSessionManager sessionManager = new UserSessionManager(getContext());
        SSOAuthInfo authInfo = sessionManager.getAuthInfo();
        if(authInfo != null){
            this.cookie = authInfo.getCookie();
        }
    }

    protected abstract PBWebView createWebView(View parent);

    /**
     * Stays -1 unless set from outside; popToRoot acts only for 4121 or 4132.
     */
    public  int pageType = -1;

    //通过putParam和getParam实现传递参数
    private Map<String,Object> params = new LinkedHashMap<>();

    public Object getParam(String key){
        return this.params.get(key);
    }

    public void clearParams(){
        this.params.clear();
    }

    /**
     * Action 1 gives the network message, 2 to 4 the service message, anything else an empty
     * message. Callers are the page via sendAction, the load timeout with 3, and onRecevieError
     * with 1 or 2. A dialog already showing makes later calls return, so repeated errors give one
     * dialog.
     */
    @TargetApi(11)@SuppressWarnings("all")
    protected void showErrorDialog(int action) {
        // The progress dialog is closed before the isAdded check, so it goes away even when no
        // error dialog can be shown.
        activity.dismissProgressDialog2();
        if(!BaseWebFragment.this.isAdded()) return;
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        String toastInfo = "";
        switch (action) {
        case 1:
            toastInfo = getString(R.string.net_invalid);
            break;
        case 2:
        case 3:
        case 4:
            toastInfo =getString(R.string.service_invalid);
            break;
        default:
            break;
        }

        alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.welcom_tip).setMessage(toastInfo)
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        // Taps outside do not close the dialog; only the button does.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Receives calls from UXinJSInterface. Methods that touch views or activities switch to the UI
     * thread with runOnUiThread; sendAction, showError, onImageSaved, refresh, setNeedReload and
     * setWxPayOrder run on the caller's thread.
     */
    private JsCallbackListener jsCallback = new JsCallbackListener() {

        @Override
        public void closePage() {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.finish();
                }

            });

        }

        @Override
        public void sendAction(int action) {
            showErrorDialog(action);
        }

        @Override
        public void setCurrentChapter(String json) {
        }
        
        @Override
        public void showMessage(final String message) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    baseFragment.showProgress(message);
                }

            });

        }
        /**
         * 将图片路径传给页面的usePhoto函数
         */
        @Override
        public void onImageSaved(String path1,String path2) {
            if (webView != null) {
                // Hands both paths to the page's usePhoto function, each inside single quotes.
                webView.loadUrl("javascript:usePhoto('" + path1 + "','" + path2 + "')");
            }
        }

        @Override
        public void onPayResult(String resultStatus,String memo,String payOkUrl) {
            // 判断resultStatus 为“9000”则代表支付成功
            activity.runOnUiThread(new Runnable(){

                public void run(){
                    LogUtil.v("onAliPayResult: " + resultStatus + " : " +memo);
                    // Only the exact string "9000" counts as success; any other value, null
                    // included, takes the failure branch.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
                        // An empty payOkUrl falls back to the fixed success page.
                        String successUrl = TextUtils.isEmpty(payOkUrl) ? "http://pay.edu-service.example/phonepay/success.jsp" : payOkUrl;
                        loadUrl(successUrl);
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT)
                                .show();
                        loadUrl("http://pay.edu-service.example/phonepay/errors.jsp");
                    }
                }

            });
        }

        @Override
        public void setNeedReload(boolean state) {
            BaseWebFragment.this.baseFragment.reloadPending = state;
        }

        @Override
        public void closeAllPages() {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    ActivityStack.getInstance().finishAll();
                }
            });
        }

        @Override
        public void showError(String message) {
            activity.showToast(message);
        }

        @Override
        public void showLoading() {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    BaseWebFragment.this.baseFragment.showWaitingDialog();
                }
            });
        }

        @Override
        public void showLoadingText(final String url) {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // An empty url opens this fragment's startUrl in a new UXinPublicWebActivity.
                    String urlNew = TextUtils.isEmpty(url) ? startUrl : url;
                    Intent intent = new Intent(activity, UXinPublicWebActivity.class);
                    intent.putExtra("url", urlNew);
                    intent.putExtra("mType", 4121);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void hideLoading() {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    baseFragment.dismissProgress();
                }
            });
        }

        @Override
        public void changeRootUrl(final String url) {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Every activity in ActivityStack is closed first, then the given url opens as
                    // a fresh page through showLoadingText.
                    ActivityStack.getInstance().finishAll();
                    showLoadingText(url);
                }
            });
        }

        @Override
        public void refresh() {
            loadUrl(startUrl);
        }

        @Override
        public void popToRoot() {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // For 4121 the course link is rebuilt and reopened after closing all pages;
                    // for 4132 the start page is reloaded; any other type does nothing.
                    if(pageType == 4121){
                        ActivityStack.getInstance().finishAll();
                        String url = new CourseLinkBuilder().build(getContext(), 4121);
                        Intent intent = new Intent(activity, UXinPublicWebActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("mType", 4121);
                        startActivity(intent);
                    } else if(pageType == 4132){
                        refresh();
                    }
                }
            });
        }

        @Override
        public void setWxPayOrder(String orderId) {
            // The order id is stored under "pay_success_url", replacing any earlier value.
            putParam("pay_success_url", orderId);
        }

        @Override
        public void onWxPayResult() {
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Reloads whatever page is current.
                    webView.reload();
                }
            });
        }

    };

    /**
     * Returns true when the URL was handled here: a document opened or downloaded, audio or video
     * played or offered, swf refused with a toast. Unrecognised types and exceptions return false,
     * so shouldOverrideUrlLoading loads the URL in the web view instead.
     */
    protected boolean handleDownload(Context context,String url) {
        // Boolean.valueOf gives true only for the text "true" in any case; anything else skips the
        // prompt and plays directly.
        boolean showWifiDialog=Boolean.valueOf(getString(R.string.show_not_wifi_download_tip));
        try{
            String fileType = StringUtil.patternType(url);
            if (AttachmentOpener.isDocument(fileType)) {
                AttachmentOpener.openOrDownloadUrl(context, url);
            }else if(AttachmentOpener.isAudioOrVideo(fileType)){
                // A local file already matching the decoded URL is opened straight away, with no
                // prompt.
                if(FileUtil.checkFileByUrl(FileUtil.gbkStrDecode(url))
                        ){
                    AttachmentOpener.openVideo(context, FileUtil.getFileNameByUrlOrginal(FileUtil.gbkStrDecode(url)), url);
                    return true;
                }
                // While a prompt is showing, a second request is dropped, yet the method still
                // returns true.
                if(tipDialog==null||!tipDialog.isShowing()){
                    if(showWifiDialog){
                        // The message depends on the wifi state; both variants offer the same
                        // three buttons.
                        int msg=NetState.getInstance().isWifiConnected(context)?R.string.hint_download_wifi:R.string.hint_download_not_wifi;
                        tipDialog=new AlertDialog.Builder(activity).setTitle("提示").setMessage(msg).setPositiveButton("打开",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AttachmentOpener.openVideo(context, FileUtil.getFileNameByUrlOrginal(FileUtil.gbkStrDecode(url)), url);
                                }
                            }
                        ).setNeutralButton("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AttachmentOpener.openOrDownloadUrl(context, url);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }else{
                        AttachmentOpener.openVideo(context, FileUtil.getFileNameByUrlOrginal(FileUtil.gbkStrDecode(url)), url);
                    }
                }
            }else if(AttachmentOpener.isSwf(fileType)){
               activity.showToast("不支持此种类型文件");
            }else{
                return false;
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * Kept so that only one download prompt shows at a time.
     */
    private AlertDialog tipDialog=null;
    
    public BaseFragmentActivity getBaseActivity() {
        return activity;
    }
    
    /**
     * The session cookie is set for the host taken from the URL, not the full URL. It is skipped
     * when empty. The device-info cookie is added on every call. createInstance has to run before
     * CookieSyncManager.getInstance().sync.
     */
    protected void syncCookies(Context context, String url) {
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String domain = UrlUtil.extractHost(url);
        LogUtil.i("sync Cookies Domain: " + domain);
        if(!TextUtils.isEmpty(cookie)) {
            cookieManager.setCookie(domain, cookie);
            CookieSyncManager.getInstance().sync();
        }

        //设备信息写入cookie
        CookeiUtil.addDeviceInfoCookei(domain,cookieManager);
    }
    
    public void putParam(String key,Object value){
        this.params.put(key, value);
    }

    protected void showProgress(String msg){
        // Ignored when a dialog already exists, so the message of a showing dialog is not updated.
        if(progressDialog==null)progressDialog=activity.showProgressDialog6(null,msg,null);
    }

    /**
     * Does nothing before onCreateView has created the web view. Cookies are synced for the raw
     * url's host, while the web view receives the URL rewritten by UrlUtil.prepareUrl.
     */
    public void loadUrl(String url) {
        if(webView == null) return;
        if (TextUtils.isEmpty(startUrl)) {
            startUrl = url;
        }
        String prepareUrl=UrlUtil.prepareUrl(url);
        syncCookies(getContext(), url);
        webView.loadUrl(prepareUrl);
    }

    public void loadPlainUrl(String url) {
        if(webView == null) return;
        if (TextUtils.isEmpty(startUrl)) {
            startUrl = url;
        }
        // Same as loadUrl except the URL only gets auth parameters appended.
        String prepareUrl=UrlUtil.appendAuthParams(url);
        syncCookies(getContext(), url);
        webView.loadUrl(prepareUrl);
    }
    
    //直接执行js代码
    public void runJavascript(String text){
        // The text runs in the current page as a javascript: URL; nothing happens without a web
        // view.
        if(webView!=null)webView.loadUrl("javascript:"+text);
    }

    private AlertDialog alertDialog;

    protected  abstract int getLayoutId();

    protected void showWaitingDialog() {
        if(progressDialog==null)progressDialog = activity.showProgressDialog3(R.string.waiting);
    }

    /**
     * Also cancels the timeout timer, so no timeout dialog follows once loading is dismissed. The
     * timer field stays set, and cancelling an already cancelled Timer has no effect.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
    }

    /**
     * Subclasses return true to keep the progress dialog open after onPageFinished and
     * onLoadResource and close it themselves.
     */
    protected boolean usesCustomLoading() {
        return false;
    }

    protected boolean usesCustomTimeout() {
        return false;
    }

    /**
     * jsInterface is built with jsCallback, and speechInterface gets timeoutHandler, so both
     * bridges report into this fragment. The names given to addJavascriptInterface are the ones
     * onDestroy removes.
     */
    protected void bindWebView(PBWebView view) {
        if(view == null) return;
        view.setStatusListener(this);
        view.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only URLs that pass StringUtil.isCommonUrl reach handleDownload; others are
                // ignored.
                if (StringUtil.isCommonUrl(url)) {
                    handleDownload(BaseWebFragment.this.activity, url);
                }
            }

        });
        jsInterface = new UXinJSInterface(activity, view, jsCallback);
        view.addJavascriptInterface(jsInterface, "UXinJSInterface");
		speechInterface = new SpeechJsInterface(activity, view,timeoutHandler);
		view.addJavascriptInterface(speechInterface, "UXinJSInterfaceSpeech");
    }

    protected void stopSpeech(){
        if(speechInterface!=null)
            speechInterface.stop();
    }

    /**
     * The timer thread posts what=1 here, so the progress check and the error dialog run on this
     * handler's thread. At 100% nothing happens; below it the load is stopped and
     * showErrorDialog(3) runs.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                LogUtil.d("定时器检测,当前ｗｅｂｖｉｅｗ加载进度:" + webView.getProgress() + "%");
                if (webView.getProgress() < 100) {
                    // 处理加载超时
                    LogUtil.e("page loading timeout!");
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                    webView.stopLoading();
                    showErrorDialog(3);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        loadCookie();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseFragment=this;
        // Keeps the soft keyboard hidden when the window appears.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here.
        View view = inflater.inflate(getLayoutId(), null);
        webView = createWebView(view);
        bindWebView(webView);
		return view;
	}

    @TargetApi(11)@SuppressWarnings("all")
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(webView!=null){
            // Drops both bridges under the same names bindWebView registered.
            webView.removeJavascriptInterface("UXinJSInterface");
            webView.removeJavascriptInterface("UXinJSInterfaceSpeech");
        }
    }

	@Override
	public void onLoadResource(WebView view, String url) {
		// indexOf > 0 matches ".jpg" or ".png" anywhere after the first character, e.g.
		// "a/b.png?v=1" matches. The first image treated as a sign that content is arriving, so
		// loading and the timer are dropped early.
		if (url.indexOf(".jpg") > 0 || url.indexOf(".png") > 0) {
			LogUtil.i("onLoadResource->start load pictrues...");
			// 移除loading
			if (!usesCustomLoading()) {
				dismissProgress();
			}
			// 移除定时器
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer.purge();
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
        // While hidden, neither the dialog nor the timer is touched here.
        if(hidden) return;
		// 移除loading
		if (!usesCustomLoading()) {
			dismissProgress();
		}

		// 移除定时器
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
		}
		
        LogUtil.i("onPageFinished");
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		LogUtil.i("onPageStarted->url: " + url);
        if(hidden) return;
        stopSpeech();
		// The waiting dialog is shown only when the web view shows no progress bar of its own.
		if(webView==null||!webView.isShowProgressBar()){
			showWaitingDialog();
		}
		// A running timer from an earlier page is cancelled before a new one starts.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
		}
		timeoutTimer = new Timer();
		TimerTask timeoutTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				timeoutHandler.sendMessage(message);
			}
		};
		// One-shot task after WebConstants.CONFIG_CODE milliseconds.
		timeoutTimer.schedule(timeoutTask, WebConstants.CONFIG_CODE);
	}

	@Override
	public void onProgressChanged(int newProgress) {

	}

	@Override
	public void onReceivedTitle(String title) {

	}

	@Override
	public void onRecevieError(WebView view, int errorCode, String description, String failingUrl) {
		LogUtil.e("error code: " + Integer.toString(errorCode) + "| Info: " + description);
        if(hidden) return;
        this.activity.dismissProgressDialog2();
		// With a network available the error is shown as a service failure (2), otherwise as no
		// network (1).
		this.showErrorDialog(NetHelper.isNetworkAvailable(getContext()) ? 2 : 1);
	}

	@Override
	@TargetApi(11)
	public void onResume() {
		super.onResume();
	}

    @TargetApi(11)@SuppressWarnings("all")
    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (jsInterface != null) {
            // Results are forwarded so the JavaScript bridge can finish requests it started.
            jsInterface.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes currentUrl into the activity's intent extras when set, then copies those extras
		// into outState.
		if (!TextUtils.isEmpty(currentUrl)) {
			Bundle bundle = this.activity.getIntent().getExtras();
			if(bundle!=null){
			    bundle.putString("url", currentUrl);
			}
		}
		if(this.activity.getIntent()!=null&&this.activity.getIntent().getExtras()!=null)
			outState.putAll(this.activity.getIntent().getExtras());
		super.onSaveInstanceState(outState);
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // On becoming visible: resume the web view, clear hidden, then do at most one pending
        // reload.
        if (isVisibleToUser) {
            if (webView != null) {
                webView.onResume();// handle javascript
            }
            hidden = false;
            if (reloadPending && webView != null) {
                webView.reload();
                reloadPending = false;
            }
        } else {
            // On becoming invisible: close the dialog, pause the web view and speech, and set
            // hidden so page callbacks are skipped.
            if(activity!=null) activity.dismissProgressDialog2();
            if (webView != null) {
                webView.onPause();// handle javascript
            }
            stopSpeech();
            hidden = true;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        syncCookies(getContext(), url);
        // Every navigation gets cookies synced first; URLs taken by handleDownload stop here with
        // true.
        if (handleDownload(getActivity(), url)) {
            return true;
        }
        view.loadUrl(url);
        return false;
    }

}
