/*
 * Shows a web page in a WebView, with behaviour chosen by an integer page type read from the saved
 * state or the launch extras. onCreate reads the arguments before the base class is created.
 * setupPage then reads the login and purchase cookie strings, builds the header and, for some
 * types, a tab row or a course button. Before loading the URL it pushes cookies for that URL's
 * host into CookieManager. Later navigation passes through shouldOverrideUrlLoading, which syncs
 * cookies again for each URL. EventBus events change the URL, title bar or selected tab, and the
 * paused, resumed and needsReload flags control a delayed JavaScript call after the activity
 * restarts.
 */
package com.obteria.macyandlarry.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseWebActivity;
import com.obteria.macyandlarry.business.event.JsBridgeEvent;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.event.PayResultEvent;
import com.obteria.macyandlarry.business.event.WXAuthEvent;
import com.obteria.macyandlarry.business.network.CourseLinkBuilder;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.convert.WebTitleParamsParser;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.WebTitleParamsEntity;
import com.obteria.macyandlarry.util.CookeiUtil;
import com.obteria.macyandlarry.util.DensityUtil;
import com.obteria.macyandlarry.util.LinkInfo;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.ResourceReader;
import com.obteria.macyandlarry.webview.ActivityStack;
import com.obteria.macyandlarry.webview.UrlUtil;
import com.obteria.macyandlarry.webview.WebViewChromeClient;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.common.widget.webview.PBWebView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UXinPublicWebActivity extends BaseWebActivity {

    /**
     * onRestart 后回调 js 的延迟时间
     */
    private static final int RELOAD_DELAY_TIME = 200;

    private TextView titleView = null;

    /**
     * This map is static, so every instance of this activity shares it. Each LinkLoadTask clears
     * it and refills it with one entry per tab, keyed by the tab's index.
     */
    public static HashMap<Integer, LinkInfo> linkInfos = new HashMap<Integer, LinkInfo>();
    /**
     * initTabs points this field and tabContainer at the same R.id.bar layout, so selectTab walks
     * exactly the tab buttons that initTabs adds there.
     */
    private LinearLayout indicatorContainer;// 科目指示条容器
    private LinearLayout tabContainer;// tab容器

    protected String title;
    // 类型
    private int pageType = -1;

    /**
     * Parsed from the "tabArray" extra. Each element is read as JSON text holding title, url and
     * an optional isOpen, and is used by initTabs, LinkLoadTask and the String tab events.
     */
    private JSONArray tabArray;// tab配置列表
    private String rightItemJson;
    /**
     * Assigned only after super.onCreate returns and used to build every Intent this activity
     * starts.
     */
    private Context hostContext;
    private boolean userJsEnabled;// 是否启用js
    /**
     * Raw "params_json" extra. When it is non-empty, applyParams replaces title and url with the
     * parsed values.
     */
    private String paramsJson;

    /**
     * When true, onReceivedTitle copies each non-empty page title into the header.
     */
    private boolean useWebTitle = false;
    private WebViewChromeClient chromeClient;
    protected String url;
    /**
     * Login cookie string from loadCookies. While it is null or empty, syncCookies stops before
     * adding the login, device and purchase cookies.
     */
    private String cookie;
    /**
     * Cookie string added last by syncCookies, and only after a non-empty login cookie has been
     * added.
     */
    private String buyState;

    /**
     * 是否处于暂停状态
     */
    private boolean paused = Boolean.FALSE;
    /**
     * 是否处于前台
     */
    private boolean resumed;
    /**
     * onRestart 时是否需要回调 js
     */
    private boolean needsReload;
    /**
     * Domain of url, recomputed on each prepareAndLoad call.
     */
    protected String urlDomain;

    /**
     * Typed reference to the same view that is handed to the base class in setWebView, used for
     * back navigation and cache settings.
     */
    private WebView webView;

    /**
     * 读取购买状态 cookie
     */
    private void loadBuyState() {
        // setupPage calls this before initPage, so buyState is already set when the first
        // syncCookies call runs.
        UserSessionManager utManager = new UserSessionManager(this);
        buyState = utManager.getUtServices();
        LogUtil.i("buyState信息:" + buyState);
    }

    /**
     * 初始化顶部 tab 栏
     */
    private void initTabs() {
        // Any exception, including a JSON parse error, is printed and swallowed. A bad tabArray
        // can leave only some tabs built, and initRightButton is then skipped.
        try {

            setupHeader();
            findViewById(R.id.titlell).setVisibility(View.VISIBLE);
            findViewById(R.id.barscroll).setVisibility(View.VISIBLE);
            indicatorContainer = (LinearLayout) findViewById(R.id.bar);
            tabContainer = (LinearLayout) findViewById(R.id.bar);

            // Without launch extras there is no tab row and no right button.
            if (getIntent().getExtras() != null) {
                String[] titles = getIntent().getExtras().getStringArray("pageTitles");
                View titleView;
                if (titles != null && titles.length > 0) {
                    // Only one or two titles are applied. With three or more, title1 and title2
                    // keep the text they already have.
                    switch (titles.length) {
                        case 1:
                            ((TextView) findViewById(R.id.title1)).setText(titles[0]);
                            titleView = findViewById(R.id.title2);
                            titleView.setVisibility(View.GONE);
                            break;
                        case 2:
                            ((TextView) findViewById(R.id.title1)).setText(titles[0]);
                            ((TextView) findViewById(R.id.title2)).setText(titles[1]);
                            break;
                        default:
                            break;
                    }
                } else {
                    // A missing or empty pageTitles array hides the whole title row.
                    titleView = findViewById(R.id.titlell);
                    titleView.setVisibility(View.GONE);
                }
                String tabArrayIntent = getIntent().getExtras().getString("tabArray");
                tabArray = new JSONArray(tabArrayIntent);
                for (int i = 0; i < tabArray.length(); i++) {
                    // Each element is fetched with getString and parsed again. An element stored
                    // as a nested object is turned into its JSON text first, so both forms are
                    // accepted.
                    String strTemp = tabArray.getString(i);
                    final JSONObject tabObject = new JSONObject(strTemp);
                    final Button tab = new Button(this);
                    // The view id equals the tab's index. selectTab compares ids to clear the
                    // other tabs, and the String event looks up buttons by the same index.
                    tab.setId(i);
                    tab.setText(tabObject.getString("title"));
                    tab.setTextColor(Color.parseColor("#000000"));
                    tab.setGravity(Gravity.CENTER);
                    tab.setTextSize(18);
                    tab.setPadding(0, DensityUtil.dip2px(this, 8), 0, DensityUtil.dip2px(this, 8));
                    // Each tab is 45dp high with layout weight 1.0, so all tabs get the same
                    // weight in the container.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getHostContext(), 45), 1.0f);
                    tab.setLayoutParams(lp);
                    tab.setBackgroundResource(R.drawable.selector_select_fortablable);
                    // The first tab is selected before any button has been added, so the loop in
                    // selectTab finds no other tabs to clear at that point.
                    if (i == 0) {
                        selectTab(tab);
                    }
                    tab.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            try {
                                selectTab(tab);
                                boolean isOpen = false;
                                if (tabObject.has("isOpen")) {
                                    // Only the exact text "true" counts; a JSON boolean true also
                                    // reads as "true" through getString.
                                    isOpen = StringUtil.getNotNullStr(tabObject.getString("isOpen")).equals("true");
                                }
                                if (isOpen) {
                                    Bundle params = new Bundle();
                                    // Both branches resolve the tab URL with type 4121, so tab
                                    // URLs take the appendAuthParams path whatever this page's own
                                    // type is.
                                    String urlTab = resolveUrl(4121, tabObject.getString("url"));
                                    params.putString("url", urlTab);
                                    // The new page gets only a "url" extra, so its getInt("mType")
                                    // returns 0 and its readArguments resolves the URL again
                                    // through prepareUrl.
                                    startPage(UXinPublicWebActivity.class, params);
                                } else {
                                    String urlTabIsOpen = resolveUrl(4121, tabObject.getString("url"));
                                    // Without isOpen, the tab's URL replaces the content of this
                                    // web view after its cookies are synced.
                                    loadInWebView(urlTabIsOpen);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    tabContainer.addView(tab);
                }
                // Runs only when the whole tab loop finished without throwing.
                initRightButton();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRightButton() {
        try {
            // The caller has already checked that the extras are non-null. A missing key gives "".
            rightItemJson = getIntent().getExtras().getString("rightItemJson", "");
            final Button rlRight = (Button) findViewById(R.id.btn_right);
            // The button appears only if the JSON text contains the substring "url". For example,
            // {"title":"A"} hides it.
            if (TextUtils.isEmpty(rightItemJson) || !rightItemJson.contains("url")) {
                rlRight.setVisibility(View.GONE);
                return;
            } else {
                rlRight.setBackgroundResource(com.valrivel.common.R.color.transparent);
                rlRight.setVisibility(View.VISIBLE);

                final JSONObject jsonObject = new JSONObject(rightItemJson);
                if (jsonObject != null) {
                    rlRight.setText(jsonObject.optString("title"));
                    // optString returns "" for a missing key, so the title and the URL are never
                    // null.
                    final String rightUrl = jsonObject.optString("url");
                    rlRight.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Only a "url" extra is passed, so the opened page runs with page type
                            // 0.
                            Intent intent = new Intent(hostContext, UXinPublicWebActivity.class);
                            intent.putExtra("url", rightUrl);
                            startActivity(intent);
                        }
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FunctionDescription: web page back function refresh;
     */
    private void refreshWebView() {
        // Pausing and then resuming the web view is done after every goBack, in both back paths
        // and in the key listener.
        pageWebView.onPause();
        pageWebView.onResume();
    }

    private void prepareAndLoad() {
        // The order matters. Cookies must be in CookieManager and the cache cleared before the
        // base class starts the load, so the first request carries the cookies and does not use
        // cached files.
        urlDomain = UrlUtil.extractDomain(url);
        syncCookies(hostContext, url);
        webView.clearCache(true);
        super.loadPageUrl(url);
    }

    private void handleBack() {
        // Used by the header back button. Unlike onBackPressed, it also leaves the activity when
        // pageType is 4114 or 4118, even if the page has history.
        final boolean handledByChromeClient = chromeClient != null && chromeClient.onBackPressed();
        if (!handledByChromeClient) {
            // For retryable types, web history is never used and back always goes to the previous
            // screen.
            final boolean needsAppRetry = UrlUtil.isRetryableCode(pageType);

            final boolean usesWebHistory =
                    !needsAppRetry
                            && webView != null
                            && webView.canGoBack()
                            && pageType != 4114
                            && pageType != 4118;

            if (usesWebHistory) {
                webView.goBack();// 返回上个网页
                refreshWebView();
            } else {
                super.onBackPressed();// 退出H5,进入上个应用
            }
        }
    }

    private void readArguments(Bundle args) {
        // A non-null saved bundle is used alone, with no per-key fallback to the extras, so
        // missing keys give 0, null or false. This runs before super.onCreate, so any base-class
        // call to getLayoutId or isNoLoadingPage during creation already sees these fields.
        if (args == null) {
            args = getIntent().getExtras();
        }
        if (args != null) {
            pageType = args.getInt("mType");
            pageMode = pageType;
            // The raw URL goes through resolveUrl with this page's type. For example, mType 4132
            // takes the appendAuthParams path.
            url = resolveUrl(pageType, args.getString("url"));
            title = args.getString("title");
            userJsEnabled = args.getBoolean("userJs", false);
            paramsJson = args.getString("params_json");
            useWebTitle = args.getBoolean("webTitle", false);
        }
    }

    /**
     * The opened page receives title, url and webTitle=true, so it shows a header that follows the
     * loaded page's title. It gets no mType, so it runs as type 0.
     */
    private void bindOpenWebClick(View target, final String text, final String targetUrl) {
        target.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostContext, UXinPublicWebActivity.class);
                intent.putExtra("title", text);
                intent.putExtra("url", targetUrl);
                intent.putExtra("webTitle", true);
                startActivity(intent);
            }
        });
    }

    /**
     * 方法摘要：选中指定 Tab，并清除其他 Tab 的选中状态
     */
    private void selectTab(Button button) {
        // A fresh indicator drawable is read on every call. It is half the screen wide and spans
        // 8dp to 10dp, and is drawn below the button's text.
        Drawable d = ResourceReader.readDrawable(UXinPublicWebActivity.this, R.drawable.shape_nav_indicator);
        int width = DensityUtil.getScreenWidth(hostContext) / 2;
        d.setBounds(0, DensityUtil.dip2px(this, 8), width, DensityUtil.dip2px(this, 10));
        button.setSelected(true);
        button.setCompoundDrawables(null, null, null, d);

        // Every other child of the container is deselected and loses its indicator, matched by id,
        // so exactly one tab stays selected.
        int other = indicatorContainer.getChildCount();

        for (int i = 0; i < other; i++) {
            if (button.getId() != indicatorContainer.getChildAt(i).getId()) {
                indicatorContainer.getChildAt(i).setSelected(false);
                ((Button) indicatorContainer.getChildAt(i)).setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * Types 4121 and 4132 get the auth parameters appended; every other type goes through
     * prepareUrl.
     */
    private String resolveUrl(int type, String url) {
        final String resolved;
        if (type == 4121 || type == 4132) {
            resolved = UrlUtil.appendAuthParams(url);
        } else {
            resolved = UrlUtil.prepareUrl(url);
        }
        return resolved;
    }

    private void initPage(int type) {
        // The header is hidden only when there is neither a title nor a web title. applyParams and
        // setupCourseButton can show it again later.
        if (TextUtils.isEmpty(title) && !useWebTitle) {
            findViewById(R.id.header_layout).setVisibility(View.GONE);
        } else {
            setupHeader();
        }
        // Runs before any load because it can replace url and title with values from params_json.
        applyParams();
        switch (type) {
            case 4132:
                // 多 tab 页面：先建 tab，再异步加载第一个 tab 的链接
                initTabs();
                // No prepareAndLoad call happens here. LinkLoadTask loads the first tab's URL
                // exactly as stored in tabArray, without resolveUrl, whereas tab clicks pass
                // through resolveUrl with 4121.
                new LinkLoadTask().execute();
                break;
            case 4141:
                // The course button and the forced title are set up before the normal load.
                setupCourseButton();
                prepareAndLoad();
                break;
            default:
                prepareAndLoad();
                break;
        }
    }

    /**
     * Returns true for every type, so onCreate always registers with EventBus and onDestroy always
     * unregisters.
     */
    private boolean shouldRegisterEvents(int type) {
        return true;
    }

    private void openCommonWeb(String url) {
        // The URL is handed to CommonWebActivity and this activity finishes, so back from there
        // skips this page.
        Intent intent = new Intent(hostContext, CommonWebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
    }

    private void openTaobao(String url) {
        // First tries an explicit component in another app's package. If that throws, it falls
        // back to a plain VIEW intent for the same URI. If no app handles that either, the failure
        // is only printed.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
            startActivity(intent);
        } catch (Exception e2) {
            e2.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e3) {
                e3.printStackTrace();
            }
        }
    }

    private void loadInWebView(String urlTabIsOpen) {
        // Cookies are pushed for the new URL before loading it, because the web view reads them at
        // request time.
        syncCookies(hostContext, urlTabIsOpen);
        pageWebView.loadUrl(urlTabIsOpen);
    }

    private void runJavascript(String event) {
        // The event text runs as script in the current page through a javascript: URL, so callers
        // must quote any arguments themselves, as in onWxSharedReq('0'). Nothing happens while
        // pageWebView is null.
        if (pageWebView != null) pageWebView.loadUrl("javascript:" + event);
    }

    private void enableHttpsCache(String url) {
        // Applies only to https URLs on SDK levels above JELLY_BEAN_MR2, that is level 19 and up.
        // A null or empty url is skipped.
        if (!TextUtils.isEmpty(url) && url.startsWith("https://") && Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    private void setupPage() {
        // The login and purchase cookie strings are read before initPage, because initPage's load
        // calls syncCookies, which needs them.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loadCookies();
        loadBuyState();
        initPage(pageType);
        enableHttpsCache(url);
    }

    /**
     * Does nothing when params_json is empty. A null parse result stops here with only the header
     * shown.
     */
    private void applyParams() {
        if (!TextUtils.isEmpty(paramsJson)) {
            setupHeader();

            WebTitleParamsEntity paramEntity = new WebTitleParamsParser().parse(paramsJson);
            if (paramEntity == null) {
                return;
            }

            title = paramEntity.title;
            // Overwrites the launch title and URL even when the parsed entity's values are empty.
            url = paramEntity.url;

            if (!TextUtils.isEmpty(title)) {
                // setupHeader at the top of this method has just set titleView, so it is non-null
                // here.
                titleView.setText(title);
            }

            if (paramEntity.rightItem != null) {
                View target;
                // An image URL takes priority over a text title. With neither, the method returns
                // without binding any click.
                if (!TextUtils.isEmpty(paramEntity.rightItem.ImageUrl)) {
                    target = findViewById(R.id.image_view_right_action);
                    target.setVisibility(View.VISIBLE);

                    // Glide loads the right-hand image with a placeholder and caches the source
                    // data on disk.
                    Glide.with(hostContext)
                            .load(paramEntity.rightItem.ImageUrl)
                            .asBitmap()
                            .placeholder(R.drawable.ico_web_search)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into((ImageView) target);

                } else if (!TextUtils.isEmpty(paramEntity.rightItem.ItemTitle)) {
                    target = findViewById(R.id.save_btn_right);
                    ((TextView) target).setText(paramEntity.rightItem.ItemTitle);
                    target.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
                // The click opens the right item's URL in a new instance that uses the params
                // title.
                bindOpenWebClick(target, title, paramEntity.rightItem.ItemUrl);
            }
        }
    }

    private void setupCourseButton() {
        // The fixed title is assigned before setupHeader so the header shows it. The button's link
        // is built by CourseLinkBuilder with 4147.
        if (pageType == 4141) {
            title = "名师微课";

            setupHeader();

            ImageButton target = (ImageButton) findViewById(R.id.image_btn_right);
            target.setImageResource(R.drawable.ico_web_search);
            target.setVisibility(View.VISIBLE);

            String targetUrl = new CourseLinkBuilder().build(hostContext, 4147);
            bindOpenWebClick(target, title, targetUrl);
        }
    }

    private void setupHeader() {
        // Every call resets the title text and replaces the left button's listener with
        // handleBack. It therefore overrides a back URL set earlier by a JsBridgeEvent.
        findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        // The title view comes from another module's resource ids. Assigning it here is what lets
        // applyParams and onReceivedTitle write into it.
        titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText(title);

        ImageButton backView = (ImageButton) findViewById(R.id.image_btn_left);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBack();// 返回逻辑
            }
        });
    }

    /**
     * 读取登录 cookie
     */
    private void loadCookies() {
        // cookie stays null when there is no auth info. The log shows only whether it is set,
        // never its value.
        SSOAuthInfo authInfo = new UserSessionManager(this).getAuthInfo();
        if (authInfo != null) {
            cookie = authInfo.getCookie();
        }
        LogUtil.i("cookies信息:" + (TextUtils.isEmpty(cookie) ? "空" : "已设置"));
    }

    @Override
    protected int getLayoutId() {
        // Pages that show their own header use the layout without the loading view.
        return isNoLoadingPage()
                ? R.layout.act_public_webview_noloading
                : R.layout.act_public_webview;
    }

    /**
     * 同步 cookie 到 WebView
     */
    protected void syncCookies(Context context, String url) {
        // Every cookie is set against the host taken from url, and CookieSyncManager syncs after
        // each setCookie. The order is user cookies for five page types, then the login cookie,
        // then device cookies, then the purchase state. For example, pageType 4104 with no stored
        // user returns before anything is set.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String domain = UrlUtil.extractHost(url);
        LogUtil.i("sync Cookies Domain: " + domain);
        if (pageType == 4104 ||
                pageType == 4128 ||
                pageType == 4143 ||
                pageType == 4142 ||
                pageType == 4149) {

            User user = ProcessUtil.getUser(getHostContext());
            if(user == null){
                return;
            }
            Domain userDomain = user.getDomain();
            // The sso_url cookie is set for these types even when the login cookie is empty.
            String SSO = "sso_url=" + userDomain.getSso_url();

            cookieManager.setCookie(domain, SSO);
            CookieSyncManager.getInstance().sync();

            // With no header image the cookie is set with an empty value; otherwise it is the
            // download URL followed by the image path.
            String icon = "engm_curruserpic=" +
                    (TextUtils.isEmpty(user.getHeader_image_url()) ?
                            "" : userDomain.getDownload_url() + user.getHeader_image_url());
            cookieManager.setCookie(domain, icon);
            CookieSyncManager.getInstance().sync();

        }

        if (null == cookie || 0 == cookie.length()) {
            return;
        }

        cookieManager.setCookie(domain, cookie);
        CookieSyncManager.getInstance().sync();

        CookeiUtil.addDeviceInfoCookei(domain, cookieManager);

        if (buyState == null || 0 == buyState.length()) {
            return;
        }
        cookieManager.setCookie(domain, buyState);
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void setWebView(PBWebView webView) {
        // The base class receives the view first; the chrome client then gets the page's parent
        // layout and the videoLayout frame.
        super.setWebView(webView);
        this.webView = webView;

        final LinearLayout viewSource = (LinearLayout) findViewById(com.valrivel.qrcode.R.id.parent);
        FrameLayout target = (FrameLayout) findViewById(R.id.videoLayout);
        chromeClient = new WebViewChromeClient(this, viewSource, target, webView);

        this.webView.setWebChromeClient(chromeClient);

        this.webView.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // For retryable types the key is not consumed, so the back key reaches
                // onBackPressed instead.
                if (UrlUtil.isRetryableCode(pageType)) {
                    return false;
                }
                WebView mWebView = (WebView) v;
                // Only the first, non-repeated key-down of BACK on a page with history is handled.
                // The pending load is stopped before going back.
                if (mWebView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    stopPendingLoad();
                    mWebView.goBack();
                    refreshWebView();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected PBWebView createWebView() {
        // Both layouts chosen by getLayoutId must contain R.id.webview_layout.
        return (PBWebView) findViewById(R.id.webview_layout);
    }

    @Override
    protected boolean isNoLoadingPage() {
        // True when any header source is present, or when pageType is 4141, which forces a title.
        return !TextUtils.isEmpty(title) || useWebTitle || !TextUtils.isEmpty(paramsJson) || pageType == 4141;
    }

    @Override
    protected boolean isUserJsEnabled() {
        return userJsEnabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded both to the base's activityResultHandler, when set, and to the
        // chrome client.
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultHandler != null) {
            activityResultHandler.onActivityResult(requestCode, resultCode, data);
        }
        if (null != chromeClient) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // System back. Unlike handleBack, it does not exclude types 4114 and 4118 from web
        // history.
        final boolean handledByChromeClient = chromeClient != null && chromeClient.onBackPressed();

        if (!handledByChromeClient) {
            final boolean needsAppRetry = UrlUtil.isRetryableCode(pageType);
            final boolean usesWebHistory = !needsAppRetry && webView != null && webView.canGoBack();
            if (usesWebHistory) {
                webView.goBack();// 返回上个网页
                refreshWebView();
            } else {
                super.onBackPressed();// 退出H5,进入上个应用
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first so the fields are set before base creation. hostContext is
        // assigned only after super.onCreate returns.
        readArguments(savedInstanceState);

        super.onCreate(savedInstanceState);
        hostContext = this;

        // Pushed here and removed in onDestroy.
        ActivityStack.getInstance().push(this);

        setupPage();

        if (shouldRegisterEvents(pageType)) {
            // Registration happens last, after the page is set up, so events find the views and
            // fields ready.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shouldRegisterEvents(pageType)) {
            EventBus.getDefault().unregister(this);
        }
        ActivityStack.getInstance().remove(this);
    }

    public void onEvent(PayResultEvent event) {
        // Every registered instance receives pay results, so only the page whose id matches
        // reacts.
        if (event.pageId != getPageId()) {
            return;
        }

        String url;
        // errCode 0 loads the stored success URL, or a fixed success page when none is stored. Any
        // other code loads a fixed error page.
        if (event.errCode == 0) {
            url = (String) getStoredValue("pay_success_url");
            if (TextUtils.isEmpty(url)) {
                url = "http://pay.portal.example/phonepay/success.jsp";
            }
        } else {
            url = "http://pay.portal.example/phonepay/errors.jsp";
        }
        loadPageUrl(url);
    }

    public void onEvent(final JsBridgeEvent event) {
        // The JSON handling runs on the UI thread, which this handler needs because it changes
        // views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(event.json);
                    final String backUrl = object.optString("backUrl");
                    final String titleText = object.optString("title");
                    // The title bar stays visible unless the JSON explicitly sets showTitleBar to
                    // false.
                    boolean showTitleBar = object.optBoolean("showTitleBar", true);
                    boolean rightShow = object.optBoolean("rightShow");
                    String rightIcon = object.optString("rightIcon");
                    String rightTxt = object.optString("rightTxt");
                    String rightUrl = object.optString("rightUrl");
                    boolean showNextTitle = object.optBoolean("showNextTitle");
                    String nextTitle = object.optString("nextTitle");

                    if (showTitleBar) {
                        findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.header_layout).setVisibility(View.GONE);
                    }

                    // A back URL replaces the left button's handleBack listener with one that
                    // opens that URL in a new instance.
                    if (!StringUtil.isEmpty(backUrl)) {
                        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
                        backBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(hostContext, UXinPublicWebActivity.class);
                                intent.putExtra("title", titleText);
                                intent.putExtra("url", backUrl);
                                intent.putExtra("webTitle", true);
                                startActivity(intent);
                            }
                        });
                    }

                    if (!StringUtil.isEmpty(titleText)) {
                        titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
                        titleView.setText(titleText);
                    }
                } catch (Exception e) {
                    // Malformed JSON is only logged; the header is left as it was at the point of
                    // failure.
                    LogUtil.e(e.getMessage());
                }
            }
        });
    }

    public void onEvent(WXAuthEvent event) {
        // The error code is passed as a quoted string argument to the page's function.
        runJavascript("onWxSharedReq('" + event.errCode + "')");
    }

    public void onEvent(final Object event) {
        // Acts only on String and OpenPageEvent instances; any other event object is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (event instanceof String) {
                        // A String is read as a tab index, and only on multi-tab pages. For
                        // example, "1" loads the second entry's URL as stored and selects the
                        // button at child index 1. A bad index throws and is caught below.
                        if (pageMode == 4132) {
                            String strTemp = tabArray.getString(StringUtil.parseInt(event));
                            JSONObject tabObject = new JSONObject(strTemp);
                            loadPageUrl(tabObject.getString("url"));
                            Button selected = (Button) tabContainer.getChildAt(StringUtil.parseInt(event));
                            selectTab(selected);
                        }
                    } else if (event instanceof OpenPageEvent) {
                        // All instances receive this event, so a paused instance ignores it and
                        // only the foreground page opens the new screen.
                        if (paused) return;
                        OpenPageEvent openEvent = (OpenPageEvent) event;
                        dismissLoading();
                        if (openEvent.success && openEvent.data != null) {
                            startPage(UXinPublicWebActivity.class, openEvent.data);
                        } else if (!TextUtils.isEmpty(openEvent.message)) {
                            showMessage(openEvent.message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // needsReload makes the next onRestart schedule the delayed JavaScript call.
        paused = Boolean.TRUE;
        resumed = Boolean.FALSE;
        needsReload = Boolean.TRUE;
    }

    @Override
    public void onReceivedTitle(String title) {

        // Empty titles are ignored. Nothing happens before setupHeader has set titleView.
        if (useWebTitle && titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared first so one pause leads to at most one scheduled call.
        if (needsReload) {
            needsReload = Boolean.FALSE;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!resumed)
                        runJavascript("onWxSharedReq(0)");
                }
            }, RELOAD_DELAY_TIME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Being resumed cancels any pending need for the restart callback and makes the delayed
        // check skip its call.
        paused = Boolean.FALSE;
        needsReload = Boolean.FALSE;
        resumed = Boolean.TRUE;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Two fixed home addresses close this page. Returning true tells the WebView not to load
        // the URL itself.
        if (url.equals("http://www.portal.example/") || url.equals("http://reading.classroom.example/")) {
            finish();
            return true;
        }

        // The checks run in this order: error pages, then app schemes, then the base's
        // interceptUrl, then the special pay type, then ordinary web schemes.
        if (UrlUtil.containsErrorPage(url)) {
            openCommonWeb(url);
            return true;
        }

        if (UrlUtil.isAppScheme(url)) {
            openTaobao(url);
            return true;
        }

        // Cookies are synced before interceptUrl and before any loadUrl, so whichever path loads
        // the URL sends them.
        syncCookies(getHostContext(), url);
        if (interceptUrl(hostContext, url)) {
            return true;
        }

        if (pageType == 4150) {
            Intent intent;
            // For type 4150 the pay scheme is opened in an external app, with a message when none
            // is installed. Other URLs are loaded with a fixed Referer header.
            if (url.startsWith("weixin://wap/pay?")) {
                try {
                    intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showMessage("请安装微信最新版！");
                }
            } else {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "http://pay.portal.example");
                view.loadUrl(url, extraHeaders);
            }
            return true;
        }

        // Web and file schemes are loaded here, and the method returns false for them.
        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
            view.loadUrl(url);
            return false;
        }

        try {
            // Any other scheme is offered to external apps as a VIEW intent. Failures are ignored
            // and true is returned, so the WebView never tries the scheme.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            // 没有能处理该协议的应用时忽略
        }

        return true;
    }

    /**
     * onPreExecute shows a loading dialog. doInBackground delegates to loadLinks, which fills
     * linkInfos from tabArray, and onPostExecute delegates to onLinksLoaded, which loads entry 0
     * and dismisses the dialog.
     */
    protected class LinkLoadTask extends FixedAsyncTask<Void, Void, Void> {

        protected Void loadLinks(Void... params) {
            try {
                // The map is static and shared, so it is emptied before this page's tabs are
                // stored.
                linkInfos.clear();

                for (int i = 0; i < tabArray.length(); i++) {
                    String strTemp = tabArray.getString(i);
                    JSONObject tabObject = new JSONObject(strTemp);
                    // A parse failure stops the loop, leaving only the entries before the bad
                    // element.
                    linkInfos.put(i, new LinkInfo(tabObject.getString("title"), tabObject.getString("url")));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onLinksLoaded(Void result) {
            try {
                // If index 0 was never stored, the exception is caught here and dismissLoading is
                // not reached.
                loadPageUrl(linkInfos.get(0).getUrl());
                dismissLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadLinks(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLinksLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingDialog(null, "正在加载中...");
        }

    }

}
