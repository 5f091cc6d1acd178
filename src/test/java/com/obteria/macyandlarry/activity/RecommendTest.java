/*
 * Drives a signed-in teacher through one recommendation from start to finish. The test waits for
 * the push login and opens the recommendation list. It then injects a message into the stub
 * server's store and follows the resource page through every menu action and into favourites. Each
 * step asserts on the screen or on the server's store, so the order matters: the message is sent
 * only once the empty list shows, and the favourite is checked only after the detail page added
 * it.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubs.server.Messages;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Teacher recommendations from the 智学助手 tab, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * Started anew before each test; its store is read directly to see what the app sent and what
     * it holds.
     */
    private TestServer server;
    /**
     * Stays null until the test launches the app, which is why tearDown checks it before quitting.
     */
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // The app is quit first, then the server is stopped, and the process is ended last, so the
        // next test launches from scratch.
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    @Test
    public void aRecommendedResourceOpensItsPageToCopyFavouriteAndForwardAndTheFavouriteIsKept() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "zhangming", "123456", "").throughGuide();
        // The recommendation below reaches the app over the push socket, so the test waits for the
        // push login before sending it.
        user.runServices().waitForPushLogin();
        user.openTab(R.id.main_tab_edu_app);
        user.waitForText("教师推荐").tap("教师推荐").front(TeacherRecommand.class);
        // The list must be shown, and empty, before the message is sent, so the row that appears
        // next can only come from that message.
        user.waitFor("the empty list", () -> user.front().findViewById(R.id.rl_content).isShown());
        // while the empty list shows, 王芳 recommends a resource of hers to 张明
        Messages.send(server.server.store, "10002", 11, List.of("10001"), List.of(), Map.of("content",
                "{\"title\":\"认识图形\",\"content\":\"王老师推荐：认识长方形和正方形\",\"format\":\"html\",\"rcode\":\"R3001\",\"studentId\":\"wangfang\",\"sourceType\":1,\"image_url\":\"\"}"));
        // The message's content field is itself a JSON string: its content text becomes the row
        // label, and its rcode R3001 becomes the page path checked below.
        user.waitForText("王老师推荐：认识长方形和正方形");
        user.press("王老师推荐：认识长方形和正方形");
        // The expected URL is built from the stub server's port, the rcode-based resource path and
        // the areacode query. The same string must come back from copying and from reopening the
        // page out of favourites.
        String page = "http://127.0.0.1:" + server.server.port() + "/resource/R3001.html?areacode=320102";
        WebView web = (WebView) user.front(RecommendDetail.class).findViewById(R.id.webview_layout);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // btn_right2 opens the page's menu, and each action below is chosen from a freshly opened
        // menu.
        user.tap(R.id.btn_right2).tap("复制链接");
        assertEquals("复制成功", user.waitForMessage());
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, clip.getPrimaryClip().getItemAt(0).getText().toString());
        user.tap(R.id.btn_right2).tap("添加到收藏");
        assertEquals("收藏成功", user.waitForMessage());
        // Adding the same resource a second time gives a different message, so a duplicate
        // favourite is detected rather than stored twice.
        user.tap(R.id.btn_right2).tap("添加到收藏");
        assertEquals("已收藏", user.waitForMessage());
        user.tap(R.id.btn_right2).tap("分享到微信");
        // No WeChat app is installed under Robolectric, so sharing stops at the not-installed
        // message.
        assertEquals("未安装微信", user.waitForMessage());

        user.tap(R.id.btn_right2).tap("转发").front(GroupTreeActivity.class);
        user.waitFor("the classes", () -> user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("李小明的家长").tap(R.id.btn_ok);
        assertEquals("转发成功", user.waitForMessage());
        // The forward is read as the last message in the store: type 11, the same type as the
        // injected recommendation, addressed only to the one parent picked.
        Map<String, Object> forwarded = server.server.store.messages.get(server.server.store.messages.size() - 1);
        assertEquals(11, forwarded.get("type"));
        assertEquals(List.of("20001"), forwarded.get("user_ids"));

        // the favourite is kept on the phone: 我的 → 我的收藏 lists it, opens its page again and removes it
        user.front(RecommendDetail.class);
        // Two backs leave the detail page and the recommendation list to return to the main
        // screen.
        user.pressBack().pressBack().front(MainActivity.class);
        user.openTab(R.id.main_tab_me);
        user.tap("我的收藏").front(FavoritesActivity.class);
        user.tap("认识图形");
        web = (WebView) user.front(RecommendDetail.class).findViewById(R.id.webview_layout);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        user.pressBack().front(FavoritesActivity.class);
        user.longPress("认识图形");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button is clicked directly; the wait passes once the favourite's
        // title no longer shows.
        user.waitFor("the favourite removed", () -> !user.shows("认识图形"));
    }
}
