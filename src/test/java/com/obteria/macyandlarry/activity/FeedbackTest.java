/*
 * Covers 日常表现 from both the teacher's side and the parent's. perform signs a teacher in and picks
 * one parent through the contact picker. The tests then send praise or an encouragement template
 * and check the class circle, the message the stub server stored, or what the parent sees. Parent
 * screens are reached the way a push arrives: signInToNotification starts the services, waits for
 * a notification aimed at the screen and fires its PendingIntent. The user field is set by
 * whichever helper runs first and is kept across a log-out.
 */
package com.obteria.macyandlarry.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.messages.AssessmentActivity;
import com.obteria.macyandlarry.activity.messages.BJQActivity;
import com.obteria.macyandlarry.activity.messages.ExpertRecommend;
import com.obteria.macyandlarry.activity.notice.PerformSendActivity;
import com.obteria.macyandlarry.database.MessageDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 日常表现 (red flowers), the feedback it brings a parent and expert recommendations, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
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

    /** The teacher's 作业 tab → 日常表现, with a parent of a class group picked as receiver. */
    private void perform(String group, String parent) {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, ClassCircleTest.TEACHER, ClassCircleTest.TEACHER_PWD, "").throughGuide();
        user.tap("日常表现").front(PerformSendActivity.class);
        user.tap(R.id.layout_select_contact).front(GroupTreeActivity.class);
        user.waitFor("the groups", () -> user.shows(group));
        // Tapping the class expands it, tapping the parent selects them, and confirming hands
        // control back to the send screen.
        user.tap(group).tap(parent).tap(R.id.btn_ok);
        user.front(PerformSendActivity.class);
    }

    /** Signs in with the push service running and taps its notification that opens that screen. */
    private void signInToNotification(String account, String password, String role, Class<?> screen) {
        // Reuses the running AppUser after a log-out and launches a new one only when none exists.
        if (user == null) user = AppUser.launch(null);
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        // Starts the app's services so that the push can post the notification.
        user.runServices();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification comes after the server pushes, so this polls, and null from
        // notification means it has not come yet.
        user.waitFor("the notification", () -> notification(nm, screen) != null);
        try {
            notification(nm, screen).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the test as an assertion error instead of a checked
            // exception.
            throw new AssertionError(e);
        }
        user.idle();
    }

    private static Notification notification(NotificationManager nm, Class<?> screen) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Matches on the class name of the component the content intent would start, and the
            // first match wins.
            if (screen.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())) return n;
        }
        return null;
    }

    /** A finger drags the list up from its end and lets go. */
    private void pullUp(View list) {
        long t = SystemClock.uptimeMillis();
        // Starts at mid-height and moves 40 px up ten times, 10 ms apart, then lets go 400 px
        // higher at 120 ms.
        float y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, y - 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y - 400, 0));
        user.idle();
    }

    @Test
    public void aRedFlowerGoesToTheParentAndTheClassCircle() {
        perform("三年级(2)班", "陈小刚的家长");
        user.type(R.id.et_edit_message, "今天主动帮助同学");
        user.tap(R.id.btn_right);
        assertEquals("好评已发送", user.waitForMessage());
        user.front(MainActivity.class);
        user.tap(R.id.header_business_attendance).front(BJQActivity.class);
        user.tap(R.id.tv_slect_class).tap("三年级(2)班");
        // The class circle post carries the student's name and the text under the #送红花# tag.
        user.waitFor("the flower", () -> ClassCircleTest.topics(user).startsWith("#送红花#陈小刚,今日被送小红花  今天主动帮助同学"));
        // the parent's feedback: 日常表现, 好评
        List<Map<String, Object>> stored = server.server.store.messages;
        // The parent's feedback is the newest message the server stored.
        Map<String, Object> feedback = stored.get(stored.size() - 1);
        // Type 20 is the same type whose unread count is checked in the next test. user_ids holds
        // only the parent 20003, and the content says 好评 without the circle's 送红花 tag.
        assertEquals(20, feedback.get("type"));
        assertEquals(List.of("20003"), feedback.get("user_ids"));
        String text = String.valueOf(feedback.get("content"));
        assertTrue(text, text.contains("今天主动帮助同学") && text.contains("好评") && !text.contains("送红花"));
    }

    @Test
    public void encouragementFromATemplateReachesTheParentsFeedbackList() {
        perform("三年级(1)班", "李小明的家长");
        user.tap("鼓励").waitFor("the templates", () -> user.shows("今天上课有些走神，相信明天会更专注。"));
        user.tap("今天上课有些走神，相信明天会更专注。");
        user.tap(R.id.btn_right);
        assertEquals("鼓励已发送", user.waitForMessage());
        user.front(MainActivity.class);
        user.logOut();
        // The parent signs in on the same app after the teacher logs out, and opens the feedback
        // from its notification.
        signInToNotification("13900000001", "654321", "家长", AssessmentActivity.class);
        user.front(AssessmentActivity.class);
        user.waitFor("the feedback", () -> user.shows("今天上课有些走神，相信明天会更专注。"));
        // the newest is reported read, and then the type is read here
        user.waitFor("read", () -> new MessageDao().countUnreadByType(20) == 0);
        // Pulling past the end asks for a next page, and since there is none the end message
        // appears.
        pullUp(user.front().findViewById(R.id.msg_list));
        assertEquals("已经加载全部数据", user.waitForMessage());
    }

    @Test
    public void expertRecommendationsReachAParentByCategory() {
        signInToNotification("13900000001", "654321", "家长", ExpertRecommend.class);
        user.front(ExpertRecommend.class);
        // Opens on the category with 每天二十分钟亲子阅读. Switching tabs swaps the list, and switching back
        // restores it.
        user.waitForText("每天二十分钟亲子阅读");
        user.tap("名人故事").waitForText("居里夫人的童年");
        user.tap("学习方法").waitForText("每天二十分钟亲子阅读");
    }
}
