/*
 * Opens the 同步学习 page from the 智学助手 tab as a teacher whose account is marked paid, against a fresh
 * test server. Each test then acts as the page by calling the JS bridge objects registered on its
 * web view directly. It checks the cookies and user info the bridges hand back, the screens they
 * open and the javascript: addresses they load in reply. Device answers are fed in through
 * Robolectric shadows and AppUser: gallery and crop results, the camera's code, the preview
 * surface, and WeChat's payment verdict. Every test starts with ssoPage, which sets user; tearDown
 * skips quitting only when user is still null.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.ecom.jiaxiaoxinshi.wxapi.WXPayEntryActivity;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.activity.qrcode.ZbarActivity;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.webview.SpeechJsInterface;
import com.obteria.macyandlarry.webview.UXinJSInterface;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.valrivel.common.widget.webview.PBWebView;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.vov.vitamio.activity.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's web pages and what their JS bridge does when a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /** A teacher who has bought the package opens 同步学习 from the 智学助手 tab. */
    private UXinPublicWebActivity ssoPage() {
        // The account is marked paid before sign-in so the tile opens the page instead of the
        // package tip.
        server.server.store.userByName("zhangming").put("paid", "true");
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        user.openTab(R.id.main_tab_edu_app);
        // Waits for the tile's text, because the grids fill after the tab opens.
        user.waitFor("the grids", () -> user.shows("同步学习"));
        user.tap("同步学习");
        return user.front(UXinPublicWebActivity.class);
    }

    private static WebView web(Activity page) {
        return (WebView) page.findViewById(R.id.webview_layout);
    }

    private static UXinJSInterface bridge(Activity page) {
        // Looks the bridge up by the name it was registered under on the web view, which is how a
        // page script reaches it.
        return (UXinJSInterface) shadowOf(web(page)).getJavascriptInterface("UXinJSInterface");
    }

    @Test
    public void theBridgeAnswersThePageAndOpensWhatItAsksFor() throws Exception {
        UXinPublicWebActivity page = ssoPage();
        UXinJSInterface js = bridge(page);
        // getCookieValue reads the page's cookies: ut must equal the cached ticket, and
        // serAreaCode the signed-in area.
        assertEquals(CacheManager.getAuthorInfo().getUt(), js.getCookieValue("ut"));
        assertEquals("320102", js.getCookieValue("serAreaCode"));
        assertTrue(js.getUserInfo().contains("\"userName\":\"zhangming\""));
        js.resetWebTitle("{\"title\":\"第一课\"}");
        // The new title takes effect only after the main looper runs, so idle comes before the
        // title is read.
        user.idle();
        assertEquals("第一课", ((TextView) page.findViewById(com.valrivel.qrcode.R.id.title)).getText().toString());

        // a photo for the page: the gallery and the crop app of the device answer, the page gets the picture
        shadowOf(app()).grantPermissions(PermissionConfig.READ_STORAGE_PERMISSIONS);
        // Storage permission is granted beforehand, so selectPhoto goes to its chooser screen.
        js.selectPhoto("head");
        ExitFromSettings pick = user.front(ExitFromSettings.class);
        user.tap("从相册选择");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Answers the gallery request with a content address, as the device's picker would; last
        // finds that request among intents started for other apps.
        shadowOf(pick).receiveResult(last(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(picked));
        user.idle();
        Intent crop = last("com.android.camera.action.CROP");
        // The crop request names the file it must write in EXTRA_OUTPUT. Writing a small JPEG
        // there plays the crop app, and its OK result below makes the app read that file.
        try (FileOutputStream o = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(pick).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // String.valueOf keeps the check from failing while nothing is loaded. The picture reaches
        // the page as a usePhoto call carrying the key given to selectPhoto.
        user.waitFor("the picture in the page", () -> String.valueOf(shadowOf(web(page)).getLastLoadedUrl()).startsWith("javascript:usePhoto('head','"));

        // the speech widget of the page: the play bar; its list button tells the page
        SpeechJsInterface speech = (SpeechJsInterface) shadowOf(web(page)).getJavascriptInterface("UXinJSInterfaceSpeech");
        // Gives the widget a one-item playlist served by the test server.
        speech.showWidget(0, 1, "[{\"url\":\"" + server.server.base() + "/audio/1.mp3\",\"name\":\"课文朗读\",\"format\":\"mp3\",\"size\":\"1\"}]", 3);
        user.idle();
        user.tap(R.id.ib_list_action);
        // The list button reports its event to the page with an empty argument.
        assertEquals("javascript:onWidgetEvent('WDGE_PAIHANGBANG','')", shadowOf(web(page)).getLastLoadedUrl());
        // 录音: a recitation recorded with the microphone is uploaded, its stored name goes to the page
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user.tap(R.id.ib_record_action).tap("背诵").tap(R.id.ib_record_action);
        // Advances the looper clock by three seconds so the recording's timed tasks run; the
        // button's wall-clock wait below is separate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(2000); // the button takes its next tap after two seconds of the wall clock
        user.tap(R.id.ib_record_action).tap(R.id.ib_record_confirm);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_upload_action).performClick(); // 上传
        // handedToPage steps the main looper until the upload event shows in the page, then
        // returns the name the server stored the recording under.
        String name = handedToPage(web(page), "WDGE_UPLOAD_OK");
        // ISO-8859-1 maps each byte to one char, so the header check compares bytes exactly.
        assertTrue(name, new String(server.server.store.files.get(name), StandardCharsets.ISO_8859_1).startsWith("#!AMR"));
        user.idle();
        user.tap(R.id.ib_list_action); // the play bar is back
        assertEquals("javascript:onWidgetEvent('WDGE_PAIHANGBANG','')", shadowOf(web(page)).getLastLoadedUrl());

        // a code scanned for the page comes back to it
        AppUser.holdBeforeCamera("http://qr.example/c?id=5");
        // The finally clears the held code, so a failed wait cannot leave it for the next test.
        try {
            js.scanRcodeImage(1);
            user.idle();
            ZbarActivity scan = user.front(ZbarActivity.class);
            shadowOf(scan).setCallingActivity(page.getComponentName()); // as the device records it
            // the display gives the scanner its preview surface
            SurfaceView preview = (SurfaceView) scan.findViewById(io.vov.vitamio.R.id.surface_view);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            // Calling surfaceCreated on each registered callback plays the display creating the
            // preview surface, which the scanner needs before it reads a code.
            for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
            // Both must hold: the scanner has closed so the page is in front again, and the page
            // got the result callback with the scanned text.
            user.waitFor("the code in the page", () -> user.front() == page
                    && "javascript:vcom_rcode_result('http://qr.example/c?id=5')".equals(shadowOf(web(page)).getLastLoadedUrl()));
        } finally {
            AppUser.clearCamera();
        }

        // a page's video in full screen: the end its script reports leaves full screen
        View content = page.findViewById(com.valrivel.qrcode.R.id.parent);
        shadowOf(web(page)).getWebChromeClient().onShowCustomView(new FrameLayout(page), null);
        // Showing a custom view hides the page's content, as full-screen video does.
        assertEquals(View.GONE, content.getVisibility());
        ((PBWebView.VideoEndInterface) shadowOf(web(page)).getJavascriptInterface("_VideoEnabledWebView")).notifyVideoEnd();
        user.idle();
        // The end reported through the video bridge brings the content back once the looper has
        // run.
        assertEquals(View.VISIBLE, content.getVisibility());

        js.openNewWebPage("练习", server.server.base() + "/lesson/1.html");
        user.idle();
        UXinPublicWebActivity next = user.front(UXinPublicWebActivity.class);
        assertEquals("练习", ((TextView) next.findViewById(com.valrivel.qrcode.R.id.title)).getText().toString());
        String url = shadowOf(web(next)).getLastLoadedUrl();
        // The new page gets the given title, and the given address with the ticket and the device
        // type appended.
        assertTrue(url, url.startsWith(server.server.base() + "/lesson/1.html?ut=" + CacheManager.getAuthorInfo().getUt() + "&deviceType="));
    }

    @Test
    public void aPageOpensTheSyncLearnTabs() {
        UXinPublicWebActivity page = ssoPage();
        String base = server.server.base() + "/sync/";
        // The JSON's webPages become the tabs, and menuArea gives the two side titles and the
        // address of the right-hand page, as the texts and addresses below check.
        bridge(page).openCustomerWebPage("{\"pageTitle\":\"同步学习\",\"menuArea\":{\"leftTitle\":\"三年级上册\",\"rightTitle\":\"学习报告\","
                + "\"menuClickUrl\":\"" + base + "report.html\"},\"ImageArea\":{\"isContainer\":0},\"webPages\":["
                + "{\"pageTitle\":\"课文\",\"pageUrl\":\"" + base + "text.html\"},{\"pageTitle\":\"练习\",\"pageUrl\":\"" + base + "practice.html?unit=1\"}]}");
        user.idle();
        SyncLearnActivity sync = user.front(SyncLearnActivity.class);
        for (String shown : new String[]{"同步学习", "三年级上册", "学习报告", "课文", "练习"}) assertTrue(shown, user.shows(shown));
        WebView tabs = (WebView) sync.findViewById(R.id.pb_webview);
        String ut = CacheManager.getAuthorInfo().getUt();
        // The first tab loads at once, with the ticket appended and a ticket cookie set for the
        // base.
        assertTrue(shadowOf(tabs).getLastLoadedUrl().startsWith(base + "text.html?ut=" + ut + "&deviceType="));
        assertTrue(CookieManager.getInstance().getCookie(base).contains("ut=" + ut));
        find(sync, "练习").performClick();
        // When the address already has a query, the ticket is appended after it with &.
        assertTrue(shadowOf(tabs).getLastLoadedUrl().startsWith(base + "practice.html?unit=1&ut=" + ut));
        // a video of the tab's page plays in the app's player; its end goes back to the page
        shadowOf(tabs).getWebViewClient().shouldOverrideUrlLoading(tabs, base + "lesson.3gp");
        user.idle();
        user.tap("打开");
        VideoPlayerActivity player = user.front(VideoPlayerActivity.class);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        user.idle();
        user.front(SyncLearnActivity.class);
        // Leaving the player with back returns to the tabs, which are told the video ended with
        // the argument '0'.
        assertEquals("javascript:onUxinVideoEnd('0')", shadowOf(tabs).getLastLoadedUrl());
        user.tap("学习报告");
        UXinPublicWebActivity report = user.front(UXinPublicWebActivity.class);
        // The report address carries the student id before the ticket.
        assertTrue(shadowOf(web(report)).getLastLoadedUrl().startsWith(base + "report.html?studentId=10001&ut=" + ut));
        // the report page sends the user back to the first tab
        bridge(report).popToIndexController("0");
        user.front(SyncLearnActivity.class);
        // popToIndexController("0") closes the report and reloads the first tab's address in the
        // tab screen.
        assertTrue(shadowOf(tabs).getLastLoadedUrl().startsWith(base + "text.html?ut=" + ut));
    }

    @Test
    public void aTabbedPageLoadsItsTabsAndItsRightButtonOpensItsPage() {
        UXinPublicWebActivity page = ssoPage();
        String base = server.server.base() + "/tabs/";
        // The arguments are the segment titles, the tabs as JSON, the right-hand button as JSON,
        // and the screen title.
        bridge(page).openNewWebPageList(new String[]{"本班", "全年级"}, "[{\"title\":\"作业\",\"url\":\"" + base + "hw.html\"},"
                + "{\"title\":\"成绩\",\"url\":\"" + base + "score.html\"}]", "{\"title\":\"更多\",\"url\":\"" + base + "more.html\"}", "学情");
        user.idle();
        UXinPublicWebActivity tabs = user.front(UXinPublicWebActivity.class);
        // Polls because the first tab's address loads after the screen opens.
        user.waitFor("the first tab", () -> String.valueOf(shadowOf(web(tabs)).getLastLoadedUrl()).startsWith(base + "hw.html?ut="));
        for (String shown : new String[]{"学情", "本班", "全年级", "作业", "成绩", "更多"}) assertTrue(shown, user.shows(shown));
        user.tap("成绩");
        assertTrue(shadowOf(web(tabs)).getLastLoadedUrl().startsWith(base + "score.html?ut="));
        user.tap("更多");
        UXinPublicWebActivity more = user.front(UXinPublicWebActivity.class);
        assertTrue(shadowOf(web(more)).getLastLoadedUrl().startsWith(base + "more.html?ut="));
        // the page it opened sends the user back to a tab
        bridge(more).popToIndexController("0");
        user.idle();
        // Going back to tab 0 closes the page above and leaves the same tabbed activity in front,
        // reloaded with the first tab.
        assertTrue(user.front() == tabs && shadowOf(web(tabs)).getLastLoadedUrl().startsWith(base + "hw.html?ut="));
    }

    @Test
    public void anErrorPageGoesOnInThePlainWebPageAndThePortalHomeClosesThePage() {
        UXinPublicWebActivity page = ssoPage();
        String error = server.server.base() + "/common/error_500.jsp";
        // The client claims the error address by returning true, opens it in the plain page, and
        // finishes the page it came from.
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), error));
        user.idle();
        CommonWebActivity plain = user.front(CommonWebActivity.class);
        assertEquals(error, shadowOf(web(plain)).getLastLoadedUrl());
        assertTrue(user.texts().contains(app().getString(R.string.webview_common_title)));
        assertTrue(page.isDestroyed());
        back();
        user.tap("同步学习");
        page = user.front(UXinPublicWebActivity.class);
        // The portal home address closes the page and leaves the main screen in front.
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "http://www.portal.example/");
        user.idle();
        assertTrue(user.front() instanceof MainActivity);
    }

    @Test
    public void aSignedOutSessionForcesTheLogout() {
        UXinPublicWebActivity page = ssoPage();
        server.server.store.userByName("zhangming").remove("session_id"); // signed out on the server
        // The bridge's timeout call makes the app check the session, which the server now rejects.
        bridge(page).AuthenticTimeout();
        assertEquals(app().getString(R.string.service_invalid), user.waitForMessage());
        back(); // the main screen asks for a new ticket when it comes back
        PopDialog pop = user.front(PopDialog.class);
        assertEquals(app().getString(R.string.auth_error), ((TextView) pop.findViewById(R.id.tvAlertDialogMessage)).getText().toString());
        pop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        user.idle();
        // A back key press and release does not dismiss this dialog; only its 确定 button goes on to
        // sign-in.
        assertTrue(user.front() instanceof PopDialog);
        user.tap("确定");
        user.front(SignInActivity.class);
        // After the forced logout no user is stored in the process.
        assertNull(ProcessUtil.getUser(app()));
    }

    @Test
    public void aWeChatPaymentEndsOnTheAddressThePageGave() {
        UXinPublicWebActivity page = ssoPage();
        String paid = server.server.base() + "/pay/done.html";
        // The last argument is the address the page loads once the payment ends.
        bridge(page).towxpay("wx-app", "1900000109", "wx2016", "nonce5", "1600000000", "Sign=WXPay", paid);
        user.idle();
        // WeChat answers the app's pay entry with its verdict
        PayResp resp = new PayResp();
        // Builds the success verdict for the same prepay id, and puts the token key alongside the
        // response fields in the bundle.
        resp.errCode = 0;
        resp.prepayId = "wx2016";
        Bundle verdict = new Bundle();
        resp.toBundle(verdict);
        verdict.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = app().getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://pay";
        args.bundle = verdict;
        // Sends the verdict to the app's pay entry screen, named by package and class, as WeChat
        // would.
        MMessageActV2.send(app(), args);
        user.idle();
        // The entry screen only passes through: it must be recorded as opened, and the page must
        // be in front again.
        assertTrue(user.opened.contains(WXPayEntryActivity.class));
        user.front(UXinPublicWebActivity.class);
        String url = shadowOf(web(page)).getLastLoadedUrl();
        // The address from the page is loaded with the ticket appended.
        assertTrue(url, url.startsWith(paid + "?ut=" + CacheManager.getAuthorInfo().getUt()));
    }

    private void back() {
        user.front().onBackPressed();
        user.idle();
    }

    private static View find(Activity a, String text) {
        // Searches from the window's decor view, so texts outside the content view are found as
        // well.
        return find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the given
        // text, or null when the tree has none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * What the widget hands to the page with the next event of that name: the main looper runs a task at a time, as
     * the popup that the widget shows next tells the page its size at once.
     */
    private static String handedToPage(WebView web, String event) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs queued main-thread tasks one at a time and checks the page's last address between
        // tasks. It sleeps 20 ms only when the queue is empty, so background work can post, and
        // gives up after 30 seconds of wall time.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            String url = String.valueOf(shadowOf(web).getLastLoadedUrl());
            // Splitting javascript:onWidgetEvent('E','V') on quotes gives
            // javascript:onWidgetEvent(, E, the comma, V and ), so index 3 is the value handed to
            // the page.
            if (url.startsWith("javascript:onWidgetEvent('" + event + "','")) return url.split("'")[3];
            if (main.isIdle()) Thread.sleep(20);
            else main.runOneTask();
        }
        throw new AssertionError("the page was not told of " + event);
    }

    /** The last intent of that action started for another app of the device. */
    private Intent last(String action) {
        // Scans the intents started for other apps from newest to oldest, so a repeated action
        // yields its latest request; the test fails if none matches.
        for (int i = user.outside.size() - 1; i >= 0; i--) {
            if (action.equals(user.outside.get(i).getAction())) return user.outside.get(i);
        }
        throw new AssertionError("nothing started for " + action);
    }
}
