package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.activity.notice.NoticeSendActivity;

import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.analytics.SocketConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Notices from the 作业 tab and the 消息 tab, as a user goes, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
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
    public void aNoticeReachesTheParents() {
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "zhangming", "123456", "").throughGuide();
        user.runServices();
        user.tap("通知").front(NoticeHistoryActivity.class);
        user.waitFor("the empty hint", () -> user.shows("发通知"));
        System.out.println(user.describe());
        user.tap("发通知").front(NoticeSendActivity.class);
        user.tap(R.id.layout_select_contact).front(GroupTreeActivity.class);
        user.waitFor("the classes", () -> user.shows("三年级(1)班"));
        System.out.println(user.describe());
        user.tap("三年级(1)班").tap("李小明的家长").tap(R.id.btn_ok);
        user.front(NoticeSendActivity.class);
        user.type(R.id.et_edit_message, "明天上午九点开家长会");
        user.tap("发送");
        System.out.println(user.waitForMessage());
        user.front(NoticeHistoryActivity.class);
        user.waitFor("the notice", () -> user.shows("明天上午九点开家长会"));
        System.out.println(user.describe());
        System.out.println(server.server.store.messages.get(server.server.store.messages.size() - 1));
        user.tap(R.id.image_btn_left);
        logOut();
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
        user.runServices();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        user.waitFor("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        for (Notification n : shadowOf(nm).getAllNotifications()) System.out.println(n.extras);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        try {
            all.get(all.size() - 1).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        user.idle();
        user.front(NoticeHistoryActivity.class);
        user.waitFor("the notice", () -> user.shows("明天上午九点开家长会"));
        System.out.println(user.describe());
        user.tap("评论");
        user.type(R.id.et_msg, "收到，准时参加").tap(R.id.btn_send);
        user.waitFor("the comment", () -> user.shows("李小明的家长:收到，准时参加"));
        System.out.println(user.describe());
        System.out.println(server.server.store.messages.get(server.server.store.messages.size() - 1));
    }

    private void logOut() {
        ListenterClient push = SocketConnector.getInstance().getSocketClient();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap(R.id.logout_layout);
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.front(SignInActivity.class);
        user.runServices();
        user.waitFor("the push connection to close", () -> push == null || push.isClosed());
        user.runServices();
    }
}
