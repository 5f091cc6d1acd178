package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity2;
import com.obteria.macyandlarry.activity.notice.NoticeSendActivity;
import com.obteria.macyandlarry.activity.notice.PerformSendActivity;

import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.analytics.SocketConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.obteria.macyandlarry.activity.homework.HWRemindActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import stubs.server.Messages;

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

    @Test
    public void board() throws Exception {
        Map<String, Object> first = Messages.send(server.server.store, "10001", 10, List.of("20001", "20002"), List.of(),
                Map.of("content", "{\"subject\":\"通知\",\"content\":\"周五放学后大扫除\",\"url\":[]}"));
        Messages.send(server.server.store, "10001", 10, List.of("20001", "20002"), List.of(),
                Map.of("content", "{\"subject\":\"通知\",\"content\":\"下周一升旗仪式\",\"url\":[]}"));
        otherPhone("/api/get_hw_nt_list", "user_id=20001&message_type=10&page_size=10&is_send=0");
        otherPhone("/api/comment_like", "user_id=20001&type=2&message_id=" + first.get("id") + "&content=%E5%A5%BD%E7%9A%84");
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "zhangming", "123456", "").throughGuide();
        user.tap("通知").front(NoticeHistoryActivity.class);
        user.waitFor("the notices", () -> user.shows("周五放学后大扫除"));
        System.out.println(user.describe());
        System.out.println(server.server.store.messages.subList(12, 14));
        System.out.println(new com.obteria.macyandlarry.database.ThemeCommentDao().getCommentsByTheme((String) first.get("id")));
        System.out.println(com.valrivel.common.utils.GsonUtil.toJson(new com.obteria.macyandlarry.database.MessageThemeDao().listByType(0, 10)));
        user.press("李小明的家长:好的");
        user.type(R.id.et_msg, "谢谢配合").tap(R.id.btn_send);
        waitForRow("张明回复李小明的家长:谢谢配合");
        System.out.println(user.describe());
        user.press("张明回复李小明的家长:谢谢配合");
        System.out.println(user.describe());
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.waitFor("the reply gone", () -> !first.get("comments").toString().contains("谢谢配合"));
        System.out.println(user.describe());
        user.tap("李小明的家长已阅读本通知");
        user.front(HWRemindActivity.class);
        user.waitFor("the unread", () -> user.shows("赵小红的家长"));
        System.out.println(user.describe());
        user.tap(R.id.btn_accept);
        System.out.println(user.waitForMessage());
        System.out.println(server.server.store.messages.get(server.server.store.messages.size() - 1));
    }

    @Test
    public void centre() throws Exception {
        Map<String, Object> notice = Messages.send(server.server.store, "10001", 10, List.of("20001", "20002"), List.of(),
                Map.of("content", "{\"subject\":\"通知\",\"content\":\"周五放学后大扫除\",\"url\":[]}"));
        otherPhone("/api/remind_theme", "sender_id=10001&message_id=" + notice.get("id") + "&text="
                + java.net.URLEncoder.encode("{\"sub_type\":10,\"subject\":\"消息中心\",\"json_text\":\"{\\\"sub_type\\\":10,\\\"content\\\":\\\"您好，您有一个通知未读,请及时阅读,张明老师\\\"}\",\"content\":\"您好，您有一个通知未读,请及时阅读,张明老师\"}", "UTF-8"));
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "13700000002", "654321", "").throughGuide();
        user.runServices();
        user.openTab(R.id.main_tab_chat);
        user.waitFor("the row", () -> user.shows("消息中心"));
        System.out.println(user.describe());
        user.tap("消息中心").front(NoticesActivity.class);
        user.waitFor("the reminder", () -> user.shows("您好，您有一个通知未读,请及时阅读,张明老师"));
        System.out.println(user.describe());
        user.tap("进入").front(NoticeHistoryActivity.class);
        user.waitFor("the notice", () -> user.shows("周五放学后大扫除"));
        user.tap(R.id.image_btn_left).front(NoticesActivity.class);
        user.tap("立即查看").front(NoticeHistoryActivity2.class);
        System.out.println(user.describe());
        user.tap(R.id.image_btn_left).front(NoticesActivity.class);
        System.out.println(user.describe());
    }

    @Test
    public void templates() {
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "zhangming", "123456", "").throughGuide();
        user.tap("通知").front(NoticeHistoryActivity.class);
        user.tap("发通知").front(NoticeSendActivity.class);
        user.tap("选择模版").front(TemplateGroupActivity.class);
        user.waitFor("the groups", () -> user.shows("模版分组 ▼"));
        System.out.println(user.describe());
        user.tap("模版分组 ▼");
        System.out.println(user.describe());
        user.tap("家长会（2）").front(TemplateContentActivity.class);
        user.waitFor("the templates", () -> user.shows("家长会改期至下周一晚七点，地点不变。"));
        System.out.println(user.describe());
        user.tap("家长会改期至下周一晚七点，地点不变。");
        System.out.println(user.describe());
        user.tap("使用本模版");
        user.front(NoticeSendActivity.class);
        System.out.println(user.describe());
    }

    @Test
    public void perform() {
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "zhangming", "123456", "").throughGuide();
        user.runServices();
        user.tap("日常表现").front(PerformSendActivity.class);
        System.out.println(user.describe());
        user.tap(R.id.img_btn_negative);
        user.waitFor("the templates", () -> user.shows("今天上课有些走神，相信明天会更专注。"));
        System.out.println(user.describe());
        user.tap("今天上课有些走神，相信明天会更专注。");
        user.tap(R.id.layout_select_contact).front(GroupTreeActivity.class);
        user.waitFor("the groups", () -> user.shows("三年级(2)班"));
        System.out.println(user.describe());
        user.tap("三年级(2)班").tap("陈小刚的家长").tap(R.id.btn_ok);
        user.front(PerformSendActivity.class);
        System.out.println(user.describe());
        user.tap(R.id.btn_right);
        System.out.println(user.waitForMessage());
        System.out.println(server.server.store.messages.get(server.server.store.messages.size() - 1));
        logOut();
        user.signIn(AppUser.AREA, "13700000003", "654321", "").throughGuide();
        user.runServices();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        user.waitFor("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        for (Notification n : shadowOf(nm).getAllNotifications()) System.out.println(n.extras);
    }

    /** Waits until a list of the front screen, scrolled, shows that text. */
    private void waitForRow(String text) {
        user.waitFor("\"" + text + "\"", () -> {
            try {
                user.scrollTo(text);
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
    }

    private String otherPhone(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.server.base() + path).openConnection(java.net.Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
