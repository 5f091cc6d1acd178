/*
 * Drives the parents' homework tab through Robolectric: submitting with text, time and a photo;
 * online homework and its links; submit checks and drafts; likes and edits; and a teacher's
 * actions reaching a parent by push. Tests seed homework and submissions straight into the
 * server's store through Homework and Messages, then sign in; signIn waits for the push login and
 * opens the homework tab, so lists are checked only after seeded items are stored. Results are
 * checked both on screen and in the server's store, and toast clears Robolectric's toast record
 * after each match so later checks see only new toasts.
 */
package com.obteria.macyandlarry.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.homework.HWCircleActivity;
import com.obteria.macyandlarry.activity.homework.HWHistoryActivity;
import com.obteria.macyandlarry.activity.homework.HWSubmitActivity;
import com.obteria.macyandlarry.database.ThemeCommentDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import stubs.server.Homework;
import stubs.server.Messages;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homework from the parents' 学习中心 tab, as parents go, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeworkTest {
    /**
     * The homework's text, written into the JSON that homework() seeds.
     */
    private static final String TEXT = "背诵课文《找春天》第一自然段";

    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so seeded homework starts from an empty store.
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    private void signIn(String account, String password, String role) {
        // Launched only once, so the same app can sign in again after logOut with another account.
        if (user == null) user = AppUser.launch(null);
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        // what the push login names (new homework, submissions) is stored before a list is seen: stored, it reloads them
        user.runServices().waitForPushLogin();
        // Every test works from the homework tab, so signing in ends there.
        user.openTab(R.id.main_tab_zy);
    }
    private void toast(String text) {
        // showedToast looks at every toast shown since the last reset; resetting after a match
        // keeps a later check from passing on this one.
        user.waitFor("the message " + text, () -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    /** Pulls the list down with a finger and lets go (AppUser.dragDown, on the tab's screen). */
    private void pullDown(View v) {
        // All events carry the same down time, as one gesture needs.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Ten moves of 40 px, each 10 ms apart, take the finger from y = 10 to y = 410 at x = 100;
        // the up comes at 120 ms, 10 ms after the last move.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 10 + 40 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 410, 0));
        user.idle();
    }

    private Map<String, Object> homework() throws Exception {
        // Sent from user 10001 to two receivers; the end time and the last argument are passed
        // through as they are.
        return Homework.send(server.server.store, "10001", List.of("20001", "20002"),
                "{\"content\":\"" + TEXT + "\",\"url\":[],\"endTime\":\"4102444800000\"}", 1);
    }

    /** A picture in the phone's gallery. */
    private static Uri photo() throws Exception {
        // A real file, because the app reads the picked picture from its path.
        File f = File.createTempFile("homework", ".png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            // A 40 × 30 blank bitmap written as PNG, enough for the app to load and upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void aSubmissionWithTextPhotoAndTimeReachesTheTeacher() throws Exception {
        Map<String, Object> hw = homework();
        signIn("13900000001", "654321", "家长");
        user.tap("老师布置的离线作业").front(HWHistoryActivity.class);
        user.waitForText("提交");
        user.tap("提交").front(HWSubmitActivity.class);
        user.type(R.id.et_edit_message, "已背诵，家长已检查。");
        // Confirming the time picker without changes sets 60 minutes, which the screen then shows.
        user.tap(R.id.tv_work_time).tap(R.id.btn_confirm);
        assertTrue(user.describe(), user.shows("作业用时：60分钟"));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.tap(R.id.tv_work_photo);
        // Answers the app's ACTION_GET_CONTENT request with the PNG's URI.
        user.answerOutside(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(photo()));
        user.waitForText("图片");
        user.tap("提交");
        toast("作业提交成功");
        // The newest stored message is taken to be the submission just made.
        Map<String, Object> theme = server.server.store.messages.get(server.server.store.messages.size() - 1);
        assertEquals(hw.get("id"), theme.get("message_id"));
        // The submission names the signed-in parent and 30001 as its submitter.
        assertEquals("30001", theme.get("submitter_id"));
        assertEquals("20001", theme.get("parent_id"));
        assertEquals(60, theme.get("cost_time"));
        String content = (String) theme.get("content");
        // The photo went up before submitting, so the content holds its server reference.
        assertTrue(content, content.contains("已背诵，家长已检查。") && content.contains("\"source_url\":\"/cache?file"));
        user.front(HWHistoryActivity.class);
        user.waitForText("查看");
        user.pressBack();
        // The tab's "1" badge disappears once the parent's homework is done.
        user.waitFor("the homework's badge gone", () -> !user.shows("1"));
        server.post("/api/hw_theme_correct", "message_id=" + hw.get("id") + "&theme_ids=" + theme.get("id"));
        user.openTab(R.id.main_tab_chat);
        // Each poll opens the homework tab again and checks whether the badge is back after the
        // correction was posted.
        user.waitFor("the correction told", () -> {
            user.openTab(R.id.main_tab_zy);
            return user.shows("1"); // 老师布置的离线作业 has news
        });
        user.logOut();

        signIn("13800000001", "123456", "");
        // One of the two receivers has submitted.
        user.waitForText("已提交:1/2");
        user.tap(R.id.id_rl_hw_lixian).front(HWHistoryActivity.class);
        // The submission was corrected, so the teacher's row shows view instead of submit.
        user.waitForText("查看"); // corrected already
        user.tap("查看").front(HWCircleActivity.class);
        user.waitForText("已背诵，家长已检查。");
        user.waitFor("the student's name", () -> user.shows("李小明") && user.shows("作业用时：60分钟") && user.shows("已批阅"));
    }

    @Test
    public void theLinksOpenOnlineHomeworkTheGuideAndRecommendations() throws Exception {
        // Online homework of type 18 for two receivers; the URL and batch id are what the app must
        // open.
        Map<String, Object> online = Messages.send(server.server.store, "10001", 18, List.of("30001", "20001"), List.of(), Map.of(
                "receivers", "30001,30002", "content", "{\"content\":\"第二单元口算练习\",\"url\":\"http://app.example/online/hw?batch=B301\","
                        + "\"batch_id\":\"B301\",\"course\":\"数学\",\"end_time\":\"2100-01-01 00:00:00\",\"questions\":\"10\"}"));
        signIn("13900000001", "654321", "家长");
        user.tap("在线完成的作业").front(HWHistoryActivity.class);
        user.waitForText("第二单元口算练习");
        // Neither of the two students has finished yet.
        assertTrue(user.describe(), user.shows("已提交:0/2"));
        user.tap("第二单元口算练习").front(UXinPublicWebActivity.class);
        assertTrue(user.front().getIntent().getStringExtra("url").startsWith("http://app.example/online/hw?batch=B301"));
        user.pressBack();
        user.pressBack();
        // The badge stays while the online homework is undone.
        user.waitForText("1"); // the online homework not done yet
        // Marks one student finished with 95 on the server; 95 s is what later shows as 1 minute
        // 35 seconds.
        online.put("finished", new java.util.LinkedHashMap<>(Map.of("lixiaoming", 95)));
        // Pulling the tab's list down makes the app ask the server again.
        pullDown(user.tabScreen(user.front(MainActivity.class)).findViewById(R.id.zuoye_list));
        user.waitFor("the homework done", () -> !user.shows("1"));
        user.tap("在线完成的作业").front(HWHistoryActivity.class);
        user.waitForText("用时:1分35秒");
        user.pressBack();

        user.tap("课前导学，预习新课").front(UXinPublicWebActivity.class);
        // The guide's link carries its own code in the URL.
        assertTrue(user.front().getIntent().getStringExtra("url").contains("code=4129"));
        user.pressBack();
        user.tap("老师推荐的学习资源").front(TeacherRecommand.class);
    }
    @Test
    public void submittingNeedsTheTimeSpentAndContentAndKeepsADraft() throws Exception {
        homework();
        signIn("13900000001", "654321", "家长");
        user.tap("老师布置的离线作业").front(HWHistoryActivity.class);
        user.waitForText("提交");
        user.tap("提交").front(HWSubmitActivity.class);
        user.tap("提交");
        toast("请填写作业用时后再提交");
        // Tapping submit without a time opened the time picker; confirming it sets 60 minutes.
        user.tap(R.id.btn_confirm); // on the time picker that opened
        user.tap("提交");
        toast("作业内容为空，请输入作业内容");
        user.type(R.id.et_edit_message, "还差最后一句");
        // Leaving through the screen's back button keeps a draft with the text and the time.
        user.tap(R.id.image_btn_left);
        toast("作业草稿已保存");
        user.front(HWHistoryActivity.class);
        user.tap("提交").front(HWSubmitActivity.class);
        // The reopened form restores both the draft text and the time.
        assertTrue(user.describe(), user.shows("还差最后一句") && user.shows("作业用时：60分钟"));
        assertTrue(server.server.store.messages.stream().noneMatch(m -> ((Number) m.get("type")).intValue() == 109)); // nothing submitted
    }
    @Test
    public void aParentLikesAnExcellentSubmissionAndChangesTheirOwn() throws Exception {
        Map<String, Object> hw = homework();
        String id = (String) hw.get("id");
        // Marked excellent on the server, so it shows with the excellent label.
        Map<String, Object> excellent = Homework.submit(server.server.store, id, "30002", "20002", 20, "{\"content\":\"赵小红背完了\",\"url\":[]}");
        excellent.put("is_excellent", 1);
        // The signed-in parent's own submission, which the test later changes.
        Map<String, Object> mine = Homework.submit(server.server.store, id, "30001", "20001", 30, "{\"content\":\"李小明背完了\",\"url\":[]}");
        signIn("13900000001", "654321", "家长");
        user.tap("老师布置的离线作业").front(HWHistoryActivity.class);
        user.waitForText("查看");
        user.tap("查看").front(HWCircleActivity.class);
        user.waitFor("mine and the excellent one", () -> user.shows("李小明背完了") && user.shows("赵小红背完了") && user.shows("优秀作业"));
        // Like buttons are collected depth-first in layout order; only shown ones count.
        List<View> likes = views(user.front().getWindow().getDecorView(), "点赞", new java.util.ArrayList<>());
        likes.get(likes.size() - 1).performClick(); // on 赵小红's
        user.waitForText("李小明的家长给本次作业点赞");
        // The like is stored on the excellent submission under the parent's user id.
        assertEquals("20001", ((Map<?, ?>) ((List<?>) excellent.get("likes")).get(0)).get("user_id"));

        user.scrollTo("修改").tap("修改").front(HWSubmitActivity.class);
        user.type(R.id.et_edit_message, "李小明背完了，还默写了一遍");
        user.tap("提交");
        toast("作业提交成功");
        user.front(HWCircleActivity.class);
        user.waitForText("李小明背完了，还默写了一遍");
        // The edit is checked in the server's own copy of the submission.
        assertTrue((String) mine.get("content"), ((String) mine.get("content")).contains("还默写了一遍"));
    }

    @Test
    public void theTeachersCommentAndDeletionOnTheirPhoneReachTheSubmissionByPush() throws Exception {
        Map<String, Object> hw = homework();
        Map<String, Object> mine = Homework.submit(server.server.store, (String) hw.get("id"), "30001", "20001", 30, "{\"content\":\"李小明背完了\",\"url\":[]}");
        signIn("13900000001", "654321", "家长");
        user.tap("老师布置的离线作业").front(HWHistoryActivity.class);
        user.waitForText("查看");
        user.tap("查看").front(HWCircleActivity.class);
        user.waitForText("李小明背完了");
        // The teacher comments on the submission through the server while the parent's screen is
        // open.
        server.post("/api/comment_like", "type=2&user_id=10001&message_id=" + mine.get("id") + "&content=" + URLEncoder.encode("背得很熟练", "UTF-8"));
        // The push is taken as handled once the comment is in the local database.
        user.waitFor("the pushed comment kept", () -> !new ThemeCommentDao().getCommentsByTheme((String) mine.get("id")).isEmpty());
        // Reopening the screen reloads its comments from storage.
        user.pressBack().tap("查看").front(HWCircleActivity.class);
        user.waitForText("张明:背得很熟练");
        // Deleting the homework on the server must also remove the submission from the parent's
        // open screen by push.
        server.post("/api/delete_message", "user_id=10001&message_id=" + hw.get("id"));
        user.waitFor("the submission gone", () -> !user.shows("李小明背完了"));
    }

    private static List<View> views(View v, String text, List<View> out) {
        // Only shown TextViews with exactly that text are added; the same list is filled and
        // returned.
        if (v instanceof android.widget.TextView && v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views(((android.view.ViewGroup) v).getChildAt(i), text, out);
        }
        return out;
    }
}
