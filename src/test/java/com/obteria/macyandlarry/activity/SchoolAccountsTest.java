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
import static org.junit.Assert.assertTrue;

/** School accounts (学校号) from the 消息 tab, as a user goes, against stubs/server and its push socket. */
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

    @Test
    public void explore() {
        Messages.send(server.server.store, "801", 17, List.of("20001"), List.of(),
                Map.of("content", "本周五举行春季运动会，欢迎家长观看。", "school_id", "801"));
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
        user.runServices();
        user.openTab(R.id.main_tab_chat);
        System.out.println(user.describe());
        user.tap("学校号").front(SchoolNoAttentionListActivity.class);
        user.waitFor("the followed", () -> user.shows("玄武区实验小学"));
        System.out.println(user.describe());
        user.tap("玄武区实验小学").front(SchoolNoMessageListActivity.class);
        user.waitFor("the message", () -> user.shows("本周五举行春季运动会，欢迎家长观看。"));
        System.out.println(user.describe());
        user.tap(R.id.image_btn_left).front(SchoolNoAttentionListActivity.class);
        user.tap(R.id.image_btn_right).front(SchoolNoSearchActivity.class);
        user.waitFor("the recommended", () -> user.shows("玄武区教育局"));
        System.out.println(user.describe());
        user.tap("玄武区教育局").front(SchoolNoDetailActivity.class);
        System.out.println(user.describe());
        user.tap(R.id.guanzhu_layout);
        System.out.println(user.waitForMessage());
        user.front(SchoolNoMessageListActivity.class);
        System.out.println(user.describe());
    }
}
