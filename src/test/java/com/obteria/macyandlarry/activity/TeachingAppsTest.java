/*
 * Signs users in against a fresh test server, opens the 智学助手 tab and checks the two app grids it
 * fills, the red dots on tiles, the paid-app tip, the purchase reminder, and the screen or address
 * each tile opens. For web pages it also checks the single sign-on ticket and the cookies passed
 * along. appsTab waits until the second grid has tiles, so tile lookups must come after it.
 * Expected tickets and domains are read back from the app's own caches (CacheManager, ProcessUtil,
 * UserSessionManager, JiaoXueYingYongDBO), so they match what the app itself used.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.cloudfolder.CloudFolderActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PPTControlActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PhotoSharedActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.JiaoXueYingYongDBO;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 智学助手 tab: the grids from the server, red dots, grants, and what each tile opens. */
@RunWith(RobolectricTestRunner.class)
public class TeachingAppsTest {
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

    /**
     * Returns the tab's activity once the second grid has at least one child. The first grid is
     * not waited for, which tile copes with by searching both grids.
     */
    private TeachingApplistActivity appsTab(String mobile, String password, String role) {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, mobile, password, role).throughGuide();
        TeachingApplistActivity tab = (TeachingApplistActivity) user.openTab(R.id.main_tab_edu_app);
        // The grids fill after the tab opens, so the test polls for children instead of reading
        // the grid at once.
        user.waitFor("the grids", () -> ((GridView) tab.findViewById(R.id.applist_layout2)).getChildCount() > 0);
        return tab;
    }

    /** The tile of that name in the grids of the tab. */
    private static View tile(TeachingApplistActivity tab, String name) {
        // Searches the first grid, then the second, and returns the first child whose tv_name text
        // matches exactly. Only children currently laid out count, and a name that is not found
        // fails the test instead of returning null.
        for (int grid : new int[]{R.id.applist_layout, R.id.applist_layout2}) {
            GridView g = (GridView) tab.findViewById(grid);
            for (int i = 0; i < g.getChildCount(); i++) {
                if (name.equals(((TextView) g.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) return g.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + name);
    }

    @Test
    public void aTeacherSeesTheGridsOfHisRoleWithRedDots() {
        TeachingApplistActivity tab = appsTab("13800000001", "123456", "");
        assertEquals("教学工具", ((TextView) tab.findViewById(R.id.tv_app_title1)).getText().toString());
        assertEquals("教学资源", ((TextView) tab.findViewById(R.id.tv_app_title2)).getText().toString());
        // Waits for one dot because the dots appear after the grids are built; the two checks
        // below then read the same settled state without waiting.
        user.waitFor("the red dots", () -> tile(tab, "同步学习").findViewById(R.id.iv_new).isShown());
        assertTrue(tile(tab, "名师微课").findViewById(R.id.iv_new).isShown());
        assertFalse(tile(tab, "课程表").findViewById(R.id.iv_new).isShown());
    }

    @Test
    public void anSsoTileOpensItsPageWithTheTicketAndTheDeviceCookies() {
        // Marks the teacher's account as paid on the server before sign-in, so the tile opens its
        // page instead of the package tip.
        server.server.store.userByName("zhangming").put("paid", "true");
        appsTab("13800000001", "123456", "");
        user.tap("同步学习");
        UXinPublicWebActivity page = user.front(UXinPublicWebActivity.class);
        WebView web = (WebView) page.findViewById(R.id.webview_layout);
        // The ticket and the domain are read from the app's caches after sign-in, so the address
        // is compared with exactly what the app stored.
        String ut = CacheManager.getAuthorInfo().getUt();
        Domain d = ProcessUtil.getUser(app()).getDomain();
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the key of deviceType is checked, not its value; the area code must close the
        // address.
        assertTrue(url, url.startsWith(d.getSso_url() + "/sso/app/open.do?code=4096&ut=" + ut + "&deviceType="));
        assertTrue(url, url.endsWith("&serAreaCode=320102"));
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("ut=" + ut));
        assertTrue(cookies, cookies.contains("deviceType="));
    }

    @Test
    public void eachTileOpensWhatItsCodeSays() {
        appsTab("13800000001", "123456", "");
        user.tap("教师推荐").front(TeacherRecommand.class);
        back();
        user.tap("每日推荐").front(ExpertRecommend.class);
        back();
        // a paid app stays closed to a teacher who has not bought it
        user.waitFor("the grants", () -> !new JiaoXueYingYongDBO().getNoGrantTip(app(), "同步学习").isEmpty());
        user.tap("同步学习").waitFor("the package tip", () -> user.shows("该应用需开通学霸套餐后使用"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the dialog is dismissed with its negative button, the web page must never have
        // opened.
        assertFalse(user.opened.contains(UXinPublicWebActivity.class));
        user.tap("授课文件夹").front(CloudFolderActivity.class);
        back();
        user.tap("照片分享");
        // Both tiles ask before opening; confirm taps the dialog's positive button by its label.
        confirm();
        assertTrue(user.opened.contains(PhotoSharedActivity.class)); // it closes itself without Wi-Fi
        user.tap("PPT控制器");
        confirm();
        assertTrue(user.opened.contains(PPTControlActivity.class));
        // Brings the main screen to the front again, since the two screens above were only checked
        // as opened.
        user.front(MainActivity.class);
        user.tap("手机WIFI");
        // Under the test run no hotspot settings screen can be found, so the tile shows this
        // message instead.
        assertEquals("未找到wifi热点设置类包，请进入设置->无线和网络->更多查找移动热点", user.waitForMessage());
        user.tap("课程表");
        // 课程表 loads a page on the test server's own base with a data query.
        assertTrue(loadedUrl().startsWith(server.server.base() + "/pkgl/mobilepk!initPage.action?data="));
        back();
        // a name the app does not know: its own address, then the single sign-on page of the default code
        user.tap("校园资讯");
        assertTrue(loadedUrl().startsWith(server.server.base() + "/sso/app/open.do?code=8192&ut="));
        // After back, the same page reports the tile's own address as the last one it loaded, so
        // this back does not close the page.
        back();
        assertTrue(loadedUrl().startsWith(server.server.base() + "/apps/news.html?ut="));
    }

    @Test
    public void aParentTappingAnAppHeHasNotBoughtIsOfferedThePackage() {
        appsTab("13900000001", "654321", "家长");
        // Polls because the reminder dialog appears only after the purchase state arrives;
        // reminder() returns null until then.
        user.waitFor("the purchase reminder", () -> reminder() != null);
        assertTrue(reminder(), reminder().startsWith("欢迎使用！您可免费试用至"));
        user.waitFor("the grants", () -> !new JiaoXueYingYongDBO().getNoGrantTip(app(), "同步学习").isEmpty());
        user.tap("同步学习").waitFor("the package tip", () -> user.shows("该应用需开通学霸套餐后使用"));
        user.tap("了解学霸套餐");
        String url = loadedUrl();
        Domain d = ProcessUtil.getUser(app()).getDomain();
        String ut = CacheManager.getAuthorInfo().getUt();
        // The order-pay address is built on the domain's tms address, not on its single sign-on
        // address.
        assertTrue(url, url.startsWith(d.getTms_url() + "/api/my_order_pay_url?ut=" + ut + "&deviceType="));
        String cookies = CookieManager.getInstance().getCookie(url);
        // The cookie must carry the ut_service value stored for this parent, read back from the
        // server's store.
        assertTrue(cookies, cookies.contains("ut_services=" + server.server.store.userByName("lixiaoming_jz").get("ut_service")));
    }

    @Test
    public void aParentWhoHasBoughtIsNeitherRemindedNorStopped() {
        server.server.store.userByName("lixiaoming_jz").put("paid", "true");
        appsTab("13900000001", "654321", "家长");
        // Waits until the app has stored its ut services, so the missing reminder is checked after
        // the purchase state arrived, not before.
        user.waitFor("the purchase state", () -> !new UserSessionManager(app()).getUtServices().isEmpty());
        assertNull(reminder());
        user.tap("同步学习");
        assertFalse(user.shows("该应用需开通学霸套餐后使用"));
    }

    @Test
    public void theParentCircleOpensWithoutATicketUnderItsOwnTitle() {
        appsTab("13900000001", "654321", "家长");
        // Clearing the cached ticket before the tap makes the address carry an empty ut, which the
        // assertion below requires.
        CacheManager.clearAuthorInfo();
        user.tap("家长之友");
        String url = loadedUrl();
        assertTrue(url, url.startsWith(server.server.base() + "/sso/app/open.do?code=4114&ut=&deviceType="));
        assertTrue(user.shows("教育部信息化杂志社"));
    }

    /** The text of the main screen's purchase reminder, if one shows. */
    private static String reminder() {
        // Returns the showinfo text of the first dialog that is still showing and has that view,
        // or null when none does. Callers use the null both to wait and to assert that no reminder
        // is shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView info = (TextView) d.findViewById(R.id.showinfo);
            if (d.isShowing() && info != null) return info.getText().toString();
        }
        return null;
    }

    /** The address the front page's web view was last told to load. */
    private String loadedUrl() {
        UXinPublicWebActivity page = user.front(UXinPublicWebActivity.class);
        // Reads the last address Robolectric recorded for the page's web view, which is the
        // address the tests compare against.
        return shadowOf((WebView) page.findViewById(R.id.webview_layout)).getLastLoadedUrl();
    }

    private void confirm() {
        // Taps the positive button of the latest dialog by the text it shows.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private void back() {
        // Presses back on the current front screen, then lets queued work run so the next step
        // sees the screen beneath.
        user.front().onBackPressed();
        user.idle();
    }
}
