/*
 * Drives the notice, comment, reminder, template and message-centre screens through Robolectric
 * from launch, with teachers and parents signing in one after the other in one app process. Tests
 * seed the server's store through Messages and server.post before signing in, and signIn waits for
 * the push login so that whatever was seeded is already stored when a list first appears. After
 * acting on a screen, tests check both the screen and the server's store: last() reads the newest
 * stored message, and rowOf and shows find a list row by its text. tearDown quits the user, stops
 * the server and ends the process, so each test starts clean.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.homework.HWRemindActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity2;
import com.obteria.macyandlarry.activity.notice.NoticeSendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.Messages;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices, daily performance and the message centre, from the launcher as users go, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * The teacher's account and password, used by every test that signs in as the teacher.
     */
    private static final String TEACHER = "zhangming", TEACHER_PWD = "123456";

    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so every test starts with the store's seeded content only.
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /** Signs in, lets the push service run and waits until what it was told of at login (what came while away) is stored. */
    private void signIn(String account, String password, String role) {
        // Launches only once: after logOut the same app is signed in again, so a test can switch
        // accounts without a new process.
        if (user == null) user = AppUser.launch(null);
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        // Waiting for the push login matters because messages seeded before sign-in reach the app
        // through it; checking a list sooner could find it empty.
        user.runServices().waitForPushLogin();
    }
    private void confirm() {
        // Confirms the latest dialog by tapping its positive button's text.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private Map<String, Object> last() {
        // Needs at least one stored message; the newest one is at the end of the list.
        List<Map<String, Object>> all = server.server.store.messages;
        return all.get(all.size() - 1);
    }

    private Map<String, Object> notice(String text, List<String> to) {
        // Sent from user 10001 to the given receivers with type 10; text goes into the JSON
        // unescaped, so it must hold no quote or backslash.
        return Messages.send(server.server.store, "10001", 10, to, List.of(),
                Map.of("content", "{\"subject\":\"通知\",\"content\":\"" + text + "\",\"url\":[]}"));
    }

    /** Waits until a list of the front screen, scrolled, shows that text. */
    private void waitForRow(String text) {
        // scrollTo fails with an AssertionError while the text is not in the list yet; turning
        // that into false lets waitFor try again.
        user.waitFor("\"" + text + "\"", () -> {
            try {
                user.scrollTo(text);
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
    }

    /** Waits for the app's notification with that text and taps it. */
    private void tapNotification(String text) throws PendingIntent.CanceledException {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda below can't assign a local variable.
        Notification[] n = {null};
        // a parent is also told of the expert recommendations at sign-in: the notification is picked by its text
        user.waitFor("the notification", () -> {
            // Every notification is checked and the last one with that text wins; the extras'
            // EXTRA_TEXT must equal text exactly.
            for (Notification each : shadowOf(nm).getAllNotifications()) {
                if (text.equals(each.extras.getString(Notification.EXTRA_TEXT))) n[0] = each;
            }
            return n[0] != null;
        });
        // Sending the notification's content intent acts like the user tapping it; the idle that
        // follows lets the screen it opens come up.
        n[0].contentIntent.send();
        user.idle();
    }

    @Test
    public void aNoticeKeptAsDraftIsSentAndTheParentCommentsOnIt() throws Exception {
        signIn(TEACHER, TEACHER_PWD, "");
        user.tap("通知").front(NoticeHistoryActivity.class);
        // The teacher starts with no notices, so the history shows its empty hint.
        user.waitForText("还没有发过通知，点击右上角“发通知”");
        user.tap("发通知").front(NoticeSendActivity.class);
        // Backing out of an unsent notice keeps it as a draft, and the next send screen must show
        // the draft text again.
        user.type(R.id.et_edit_message, "明天上午九点开家长会").pressBack();
        assertEquals("通知草稿已保存", user.waitForMessage());
        user.front(NoticeHistoryActivity.class);
        user.tap("发通知").front(NoticeSendActivity.class);
        assertTrue(user.describe(), user.shows("明天上午九点开家长会"));
        user.tap(R.id.layout_select_contact).front(GroupTreeActivity.class);
        user.waitFor("the classes", () -> user.shows("三年级(1)班"));
        // the whole class, which the picker shows as its two parents
        rowOf(user.front().getWindow().getDecorView(), "三年级(1)班").findViewById(R.id.chbSelect).performClick();
        user.tap(R.id.btn_ok).front(NoticeSendActivity.class);
        user.tap(R.id.btn_right);
        // Only the start is fixed: more text follows the class name.
        assertTrue(user.waitForMessage().startsWith("通知已发送给：三年级(1)班,"));
        user.front(NoticeHistoryActivity.class);
        user.waitForText("明天上午九点开家长会");
        assertEquals(10, last().get("type"));
        // Sent to the class as a group id, yet the server resolves that to both parents.
        assertEquals(List.of("50101"), last().get("group_ids"));
        assertEquals(Set.of("20001", "20002"), Messages.receivers(server.server.store, last()));
        user.tap(R.id.image_btn_left);
        user.logOut();

        signIn("13900000001", "654321", "家长");
        // Only the notification's text is known to the test, so it is picked by that text, not by
        // position.
        tapNotification("您有一条新的通知消息");
        user.front(NoticeHistoryActivity.class);
        user.waitForText("明天上午九点开家长会");
        user.tap("评论").type(R.id.et_msg, "收到，准时参加").tap(R.id.btn_send);
        waitForRow("李小明的家长:收到，准时参加");
        // The comment is checked both on screen and in the server's copy of the notice.
        assertTrue(last().get("comments").toString().contains("content=收到，准时参加"));
    }

    @Test
    public void theTeacherRepliesDeletesTheReplyAndRemindsWhoHasNotRead() throws Exception {
        Map<String, Object> notice = notice("周五放学后大扫除", List.of("20001", "20002"));
        // Both requests act as parent 20001 before the teacher signs in: the notice's list is
        // asked for, then a comment is posted on the notice.
        server.post("/api/get_hw_nt_list", "user_id=20001&message_type=10&page_size=10&is_send=0");
        server.post("/api/comment_like", "user_id=20001&type=2&message_id=" + notice.get("id") + "&content=" + URLEncoder.encode("好的", "UTF-8"));
        signIn(TEACHER, TEACHER_PWD, "");
        user.tap("通知").front(NoticeHistoryActivity.class);
        waitForRow("李小明的家长:好的");
        user.press("李小明的家长:好的");
        EditText reply = (EditText) user.front().findViewById(R.id.et_msg);
        // 520 characters are appended at once; the field stops at 500 and shows its limit message.
        reply.getText().append("好".repeat(520));
        assertEquals("文本内容请勿超过500个文字", user.waitForMessage());
        // Exactly the limit is kept from the 520 typed.
        assertEquals(500, reply.length());
        user.type(R.id.et_msg, "谢谢配合").tap(R.id.btn_send);
        waitForRow("张明回复李小明的家长:谢谢配合");
        user.press("张明回复李小明的家长:谢谢配合");
        confirm();
        user.waitFor("the reply deleted", () -> !user.shows("张明回复李小明的家长:谢谢配合"));
        // The deletion is checked in the server's copy of the notice, not only on screen.
        assertFalse(notice.get("comments").toString().contains("谢谢配合"));

        // One parent has read the notice, so the reminder screen lists only the one who has not.
        user.tap("李小明的家长已阅读本通知").front(HWRemindActivity.class);
        user.waitForText("赵小红的家长");
        assertTrue(user.describe(), user.shows("未阅读通知人数1人，名单如下"));
        assertFalse(user.describe(), user.shows("李小明的家长"));
        user.tap(R.id.btn_accept);
        assertEquals("阅读提醒已发送", user.waitForMessage());
        // The reminder is stored as a message of type 6 to the unread parent only.
        assertEquals(6, last().get("type"));
        assertEquals(List.of("20002"), last().get("user_ids"));
        assertTrue(String.valueOf(last().get("content")).contains("您好，您有一个通知未读,请及时阅读,张明老师"));
    }

    @Test
    public void deletingTheOlderOfTwoNoticesKeepsTheNewerOne() {
        Map<String, Object> older = notice("周五放学后大扫除", List.of("20001"));
        // Backdating this one makes it the older of the two.
        older.put("created_at", "2020-05-12 08:00:00");
        notice("下周一升旗仪式", List.of("20001"));
        signIn(TEACHER, TEACHER_PWD, "");
        user.tap("通知").front(NoticeHistoryActivity.class);
        waitForRow("周五放学后大扫除");
        // The delete button inside the row showing the older notice's text.
        rowOf(user.front().findViewById(R.id.msg_list), "周五放学后大扫除").findViewById(R.id.btn_delete).performClick();
        user.waitFor("the older notice gone, the newer shown", () -> !user.shows("周五放学后大扫除") && user.shows("下周一升旗仪式"));
        // The exact map the store held is gone, so that notice was deleted on the server.
        assertFalse(server.server.store.messages.contains(older));
    }

    /** The row of the list within v that shows that text. */
    private static View rowOf(View v, String text) {
        // A list's own rows are tried first and the first row whose views show the text is
        // returned; otherwise every child is searched depth-first, so lists nested inside other
        // views are found too. null when no row matches.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = rowOf(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // Only the whole text counts: a TextView with the text inside a longer string does not
        // match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void aReminderInTheMessageCentreIsReadAndLeadsToTheNotice() throws Exception {
        Map<String, Object> notice = notice("周五放学后大扫除", List.of("20002"));
        // Posted as the teacher: a reminder about the notice, with its JSON text URL-encoded.
        server.post("/api/remind_theme", "sender_id=10001&message_id=" + notice.get("id") + "&text=" + URLEncoder.encode(
                "{\"sub_type\":10,\"subject\":\"消息中心\",\"json_text\":\"{\\\"sub_type\\\":10}\",\"content\":\"您有一个通知未读\"}", "UTF-8"));
        // The reminder just stored, kept to check later that the app reported it read.
        Map<String, Object> reminder = last();
        // The upload returns the reference that the system message below uses as its picture's
        // source_url.
        String picture = Messages.upload(server.server.store, new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2});
        Messages.send(server.server.store, "10001", 7, List.of("20002"), List.of(), Map.of("content",
                "{\"subject\":\"系统消息\",\"content\":\"春游照片\",\"url\":[{\"type\":\"1001\",\"source_url\":\"" + picture + "\"}]}"))
                .put("created_at", "2020-05-12 08:00:00");
        signIn("13700000002", "654321", "");
        user.openTab(R.id.main_tab_chat);
        user.waitForText("张明:您有一个通知未读");
        user.tap("张明:您有一个通知未读").front(NoticesActivity.class);
        user.waitForText("您有一个通知未读");
        // Opening the message centre must report the reminder as read on the server for receiver
        // 20002.
        user.waitFor("the read report", () -> reminder.get("readers") != null && reminder.get("readers").toString().contains("20002"));
        // The picture in the system message opens the full-size viewer.
        user.scrollTo("春游照片").tap(R.id.iv_send_notice_img).front(BigImageActivity.class);
        user.pressBack().front(NoticesActivity.class);
        // a row of its own (the list may show one twice while it loads again)
        user.scrollTo("您有一个通知未读");
        // rowOf takes the first matching row, so only one of the repeats is used.
        rowOf(user.front().findViewById(R.id.msg_list), "您有一个通知未读").findViewById(R.id.jinru).performClick();
        user.idle();
        user.front(NoticeHistoryActivity.class);
        user.waitForText("周五放学后大扫除");
        user.tap(R.id.image_btn_left).front(NoticesActivity.class);
        // The reminder's detail screen, opened from its own button.
        user.tap("立即查看").front(NoticeHistoryActivity2.class);
        assertTrue(user.describe(), user.shows("消息详情") && user.shows("您有一个通知未读"));
        user.tap(R.id.image_btn_left).front(NoticesActivity.class);
        user.tap(R.id.ib_delete);
        confirm();
        assertEquals("删除成功", user.waitForMessage());
        // After the delete, the reminder's text must be gone from the screen.
        assertFalse(user.describe(), user.shows("您有一个通知未读"));
    }

    @Test
    public void aTemplateChosenInItsGroupFillsTheNotice() {
        signIn(TEACHER, TEACHER_PWD, "");
        user.tap("通知").front(NoticeHistoryActivity.class);
        user.tap("发通知").front(NoticeSendActivity.class);
        user.tap("选择模版").front(TemplateGroupActivity.class);
        user.waitForText("模版分组 ▼").tap("模版分组 ▼");
        // Opening that group from the drop-down shows its templates.
        user.tap("家长会（2）").front(TemplateContentActivity.class);
        user.waitForText("家长会改期至下周一晚七点，地点不变。").tap("家长会改期至下周一晚七点，地点不变。");
        user.tap("使用本模版").front(NoticeSendActivity.class);
        EditText text = (EditText) user.front().findViewById(R.id.et_edit_message);
        // The chosen template's text replaces the notice's text.
        assertEquals("家长会改期至下周一晚七点，地点不变。", text.getText().toString());
    }}
