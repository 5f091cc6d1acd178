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
import com.obteria.macyandlarry.service.analytics.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.server.Feedback;
import stubs.server.Json;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Red flowers, feedback history and expert recommendations, from the launcher against stubs/server. */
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

    @Test
    public void aRedFlowerGoesToTheParentAndTheClassCircle() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, ClassCircleTest.TEACHER, ClassCircleTest.TEACHER_PWD, "").throughGuide();
        user.tap("日常表现").front(PerformSendActivity.class);
        user.tap(R.id.layout_select_contact).front(GroupTreeActivity.class);
        user.waitFor("the groups", () -> user.shows("三年级(2)班"));
        user.tap("三年级(2)班").tap("陈小刚的家长").tap(R.id.btn_ok);
        user.front(PerformSendActivity.class);
        user.type(R.id.et_edit_message, "今天主动帮助同学");
        user.tap(R.id.btn_right);
        assertEquals("好评已发送", user.waitForMessage());
        user.front(MainActivity.class);
        user.tap(R.id.header_business_attendance).front(BJQActivity.class);
        user.tap(R.id.tv_slect_class).tap("三年级(2)班");
        user.waitFor("the flower", () -> ClassCircleTest.topics(user).startsWith("#送红花#陈小刚,今日被送小红花  今天主动帮助同学"));

        // the parent's feedback (type 20, 日常表现 好评) waits on the server for the push link
        String value = String.valueOf(Feedback.push(server.server.store, "20003", 20).get("value"));
        assertTrue(value, value.contains("今天主动帮助同学") && value.contains("好评"));
    }

    @Test
    public void feedbackPushedToAParentIsListedReadAndPagedToItsEnd() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
        tapNotification(pushed("20001", 20)).front(AssessmentActivity.class);
        user.waitFor("the feedback", () -> user.shows("上课认真听讲，积极发言"));
        // the newest is reported read, and then the type is read here
        user.waitFor("read", () -> new MessageDao().countUnreadByType(20) == 0);
        pullUp(user.front().findViewById(R.id.msg_list));
        assertEquals("已经加载全部数据", user.waitForMessage());
    }

    @Test
    public void expertRecommendationsPushedToAParentShowByCategory() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
        tapNotification(pushed("20001", 5)).front(ExpertRecommend.class);
        user.waitForText("每天二十分钟亲子阅读");
        user.tap("名人故事").waitForText("居里夫人的童年");
        user.tap("学习方法").waitForText("每天二十分钟亲子阅读");
    }

    /** The push link tells the app what the server has for the user (the app's push handler, as its socket calls it). */
    private NotificationManager pushed(String userId, int type) {
        Map<String, Object> payload = Feedback.push(server.server.store, userId, type);
        try {
            Analytics.getInstance().handleNotify(app(), new JSONObject(Json.write(payload)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        user.waitFor("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        return nm;
    }

    /** A finger drags the list up from its end and lets go. */
    private void pullUp(View list) {
        long t = SystemClock.uptimeMillis();
        float y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, y - 40 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y - 400, 0));
        user.idle();
    }

    /** Taps the newest notification. */
    private AppUser tapNotification(NotificationManager nm) {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        try {
            all.get(all.size() - 1).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        user.idle();
        return user;
    }
}
