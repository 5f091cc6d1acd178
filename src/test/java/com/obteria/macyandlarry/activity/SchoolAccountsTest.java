/*
 * Checks the school-account screens as a parent. A message put into the stub store must appear
 * under the followed account. Following and then leaving another account must add and remove the
 * parent in that account's follower list on the server. followers reads that list from the
 * server's seed data, so the assertions rest on the server's view rather than on the app's
 * screens.
 */
package com.obteria.macyandlarry.activity;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.server.Messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** School accounts (学校号) from the 消息 tab, as a parent goes, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class SchoolAccountsTest {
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

    @SuppressWarnings("unchecked")
    private List<String> followers(int account) {
        // Accounts are matched on schoolId as a string, so the int 802 compares as "802". If no
        // account matches, the test fails.
        for (Object o : (List<Object>) server.server.store.seed.get("school_accounts")) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (String.valueOf(account).equals(a.get("schoolId"))) return (List<String>) a.get("followers");
        }
        throw new AssertionError("no account " + account);
    }

    @Test
    public void aFollowedAccountsNewsShowsAndARecommendedAccountIsFollowedThenLeft() {
        // 玄武区实验小学 publishes to its followers (李小明的家长)
        Messages.send(server.server.store, "801", 17, List.of("20001"), List.of(),
                Map.of("content", "本周五举行春季运动会，欢迎家长观看。", "school_id", "801"));
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
        // The push login is awaited before the chat tab opens.
        user.runServices().waitForPushLogin();
        user.openTab(R.id.main_tab_chat);
        user.tap("学校号").front(SchoolNoAttentionListActivity.class);
        user.waitForText("玄武区实验小学").tap("玄武区实验小学").front(SchoolNoMessageListActivity.class);
        user.waitForText("本周五举行春季运动会，欢迎家长观看。");

        user.pressBack().front(SchoolNoAttentionListActivity.class);
        user.tap(R.id.image_btn_right).front(SchoolNoSearchActivity.class);
        user.waitForText("玄武区教育局");
        // The search list leaves out the account already followed; describe() supplies the screen
        // contents as the failure message.
        assertFalse(user.describe(), user.shows("玄武区实验小学"));
        user.tap("玄武区教育局").front(SchoolNoDetailActivity.class);
        user.tap(R.id.guanzhu_layout);
        assertEquals("关注成功", user.waitForMessage());
        // Following opens the account's message list, which is empty for this account.
        user.front(SchoolNoMessageListActivity.class);
        user.waitForText("该学校号还没有发布消息");
        // Following must add the parent's user id 20001 to account 802's followers on the server.
        assertTrue(followers(802).contains("20001"));

        // btn_right2 on the message list returns to the detail page, and the detail page's own
        // btn_right2 menu offers unfollowing.
        user.tap(R.id.btn_right2).front(SchoolNoDetailActivity.class);
        user.tap(R.id.btn_right2).tap("不再关注");
        assertEquals("已取消关注", user.waitForMessage());
        assertFalse(followers(802).contains("20001"));
    }
}
