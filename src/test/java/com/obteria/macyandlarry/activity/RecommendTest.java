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

import static org.robolectric.Shadows.shadowOf;

/** Teacher recommendations from the 智学助手 tab, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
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
        Messages.send(server.server.store, "10002", 11, List.of("10001"), List.of(), Map.of("content",
                "{\"title\":\"认识图形\",\"content\":\"王老师推荐：认识长方形和正方形\",\"format\":\"html\",\"rcode\":\"R3001\",\"studentId\":\"wangfang\",\"sourceType\":1,\"image_url\":\"\"}"));
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "zhangming", "123456", "").throughGuide();
        user.runServices();
        user.openTab(R.id.main_tab_edu_app);
        user.tap("教师推荐").front(TeacherRecommand.class);
        user.waitFor("the recommendation", () -> user.shows("王老师推荐：认识长方形和正方形"));
        System.out.println(user.describe());
        user.press("王老师推荐：认识长方形和正方形");
        user.front(RecommendDetail.class);
        System.out.println(user.describe());
        System.out.println(shadowOf(((RecommendDetail) user.front()).findViewById(R.id.webview_layout) instanceof android.webkit.WebView ? (android.webkit.WebView) user.front().findViewById(R.id.webview_layout) : null).getLastLoadedUrl());
        user.tap(R.id.btn_right2);
        System.out.println(user.describe());
        user.tap("复制链接");
        System.out.println(user.waitForMessage());
        user.tap(R.id.btn_right2).tap("添加到收藏");
        System.out.println(user.waitForMessage());
        user.tap(R.id.btn_right2).tap("添加到收藏");
        System.out.println(user.waitForMessage());
        user.tap(R.id.btn_right2).tap("分享到微信");
        System.out.println(user.describe());
        user.tap(R.id.btn_right2).tap("转发");
        user.front(GroupTreeActivity.class);
        user.waitFor("the groups", () -> user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("李小明的家长").tap(R.id.btn_ok);
        System.out.println(user.waitForMessage());
        System.out.println(server.server.store.messages.get(server.server.store.messages.size() - 1));
    }
}
