/*
 * Drives the teacher's homework flows end to end under Robolectric. Each test seeds or reads the
 * stub server's message store, signs one or more accounts in through AppUser, taps through the
 * homework activities, and then checks both the screens and what the server stored. setUp gives
 * every test a fresh TestServer, and tearDown quits the user, stops the server and ends the
 * simulated process, so no test sees another's messages. Seeding must come before signIn, because
 * signIn waits for the push login that reports what is already stored. The toast, rows and last
 * helpers read Robolectric shadows and the store, so their results depend on the order of calls
 * within a test.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.homework.HWCircleActivity;
import com.obteria.macyandlarry.activity.homework.HWHistoryActivity;
import com.obteria.macyandlarry.activity.homework.HWRemindActivity;
import com.obteria.macyandlarry.activity.homework.HWRenameActivity;
import com.obteria.macyandlarry.activity.homework.HWSendActivity;
import com.obteria.macyandlarry.activity.homework.Share2BjqActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.activity.notice.PerformSendActivity;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.webview.UXinJSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.server.Homework;
import stubs.server.Messages;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homework from the teacher's 作业 tab, as teachers go, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
    /**
     * Tests wait for this text on several screens, and CONTENT embeds it so that seeded homework
     * shows the same body.
     */
    private static final String TEXT = "背诵课文《找春天》第一自然段";
    /**
     * Holds a single class entry. The class-filter test appends a second class by replacing "]}",
     * which only works because class_info is the last key; the empty url array ends in "]," and so
     * is not matched.
     */
    private static final String CONTENT = "{\"content\":\"" + TEXT + "\",\"url\":[],\"endTime\":\"4102444800000\","
            + "\"class_info\":[{\"classId\":\"3101\",\"className\":\"三年级(1)班\",\"gradeCode\":\"3\"}]}";

    private TestServer server;
    /**
     * Created lazily by signIn and reused after logOut within one test, so tearDown must check for
     * null when a test fails before signing in.
     */
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // Quits the user before the server stops, then ends the process so the next test starts
        // from fresh app state.
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /**
     * Role is empty for teacher accounts and the parent label for parent accounts; the app
     * launches only on the first call of a test.
     */
    private void signIn(String account, String password, String role) {
        if (user == null) user = AppUser.launch(null);
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        // what the push login names is stored before a list is seen: stored, it reloads the open lists
        user.runServices().waitForPushLogin();
        // Opens the tab the tests treat as the homework tab; tests that need another tab open it
        // afterwards.
        user.openTab(R.id.main_tab_zy);
    }
    /** 张明's homework to 三年级(1)班 (李小明 and 赵小红), 赵小红's parent having submitted it. */
    private Map<String, Object> homeworkWithASubmission() throws Exception {
        // Sends as "10001" to students "20001" and "20002"; the returned map's id is what the
        // submission refers to.
        Map<String, Object> hw = Homework.send(server.server.store, "10001", List.of("20001", "20002"), CONTENT, 1);
        // The 20 reappears on the recommend page as the minutes taken. Callers that need the
        // submission itself take last() straight after this call.
        Homework.submit(server.server.store, (String) hw.get("id"), "30002", "20002", 20, "{\"content\":\"已背诵，家长已检查。\",\"url\":[]}");
        return hw;
    }

    /** Waits until a message (toast) with that text shows; later waits see only later messages. */
    private void toast(String text) {
        user.waitFor("the message " + text, () -> ShadowToast.showedToast(text));
        // Clearing matters when the same text is awaited twice: the second wait for the all-loaded
        // message after correcting must see a new toast, not the first one.
        ShadowToast.reset();
    }

    /** Whether a text shown holds that part (a line of a longer text). */
    /** The rows the front screen's list holds (not its header and footer). */
    private int rows() {
        // The pull-to-refresh view wraps a plain ListView, and the counts are read from that inner
        // list.
        ListView list = ((PullToRefreshListView) user.front().findViewById(R.id.msg_list)).getRefreshableView();
        // For example, an adapter count of 3 with one header and one footer gives 1 row.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Matches substrings, because a message row joins several lines and an exact match against the
     * whole text would fail.
     */
    private boolean showsPart(String part) {
        for (String t : user.texts()) {
            if (t.contains(part)) return true;
        }
        return false;
    }

    /**
     * Messages are in the order they were stored, so the last one is the newest.
     */
    private List<Map<String, Object>> stored() {
        return server.server.store.messages;
    }

    private Map<String, Object> last() {
        // On an empty store this asks for index -1 and throws IndexOutOfBoundsException.
        return stored().get(stored().size() - 1);
    }

    @Test
    public void theTabShowsTheNewestOfEachKindAndOpensTheirPages() throws Exception {
        homeworkWithASubmission();
        signIn("13800000001", "123456", "");
        user.waitForText(TEXT);
        // Both spacings of the submitted count must show: one of the two receivers has submitted.
        for (String shown : new String[]{"《找春天》课前预习", "已提交: 1/2", "已提交:1/2", "第二单元口算练习", "古诗二首拓展阅读"}) {
            assertTrue(shown + "\n" + user.describe(), user.shows(shown));
        }
        user.tap(R.id.id_rl_hw_online).front(UXinPublicWebActivity.class);
        String url = user.front().getIntent().getStringExtra("url");
        // The online page must carry both the code parameter and a ut parameter.
        assertTrue(url, url.contains("code=4121") && url.contains("ut="));
        // Each entry opens its own page, and back returns to the tab before the next tap.
        user.pressBack();
        user.tap("日常表现").front(PerformSendActivity.class);
        user.pressBack();
        user.tap("通知").front(NoticeHistoryActivity.class);
        user.pressBack();
        user.tap(R.id.id_rl_hw_lixian).front(HWHistoryActivity.class);
        user.waitForText(TEXT);
    }

    @Test
    public void homeworkSentFromTheTabReachesTheClassAndItsParents() throws Exception {
        signIn("13800000001", "123456", "");
        user.tap(R.id.id_tv_lixian_send).front(HWSendActivity.class);
        user.waitForText("《找春天》");
        user.tap(R.id.layout_select_contact);
        user.waitFor("the classes", () -> user.front() instanceof GroupTreeActivity && user.shows("三年级(1)班"));
        // Picks the class and both parents, then confirms back to the send screen.
        user.tap("三年级(1)班").tap("李小明的家长").tap("赵小红的家长").tap(R.id.btn_ok);
        user.front(HWSendActivity.class);
        user.type(R.id.et_edit_message, TEXT);
        user.tap("1天");
        user.tap(R.id.offline_homework_name_ll).front(HWRenameActivity.class);
        user.type(R.id.homework_name_et, "《找春天》背诵").tap("保存");
        user.front(HWSendActivity.class);
        user.tap("发送");
        assertTrue(user.waitForMessage().startsWith("作业已发送给："));
        Map<String, Object> hw = last();
        // Type 9 is what the draft test later counts to prove nothing was sent.
        assertEquals(9, hw.get("type"));
        // The receivers are compared as the exact string, so their order matters.
        assertEquals("30002,30001", hw.get("receivers"));
        // Fans out to both students and both parents.
        assertTrue(Messages.receivers(server.server.store, hw).containsAll(List.of("20001", "20002", "30001", "30002")));
        String content = (String) hw.get("content");
        // The renamed subject and the default lesson id both travel in the content JSON.
        assertTrue(content, content.contains("\"subject\":\"《找春天》背诵\"") && content.contains("\"lessionId\":\"L30102\""));
        user.front(MainActivity.class);
        // The tab's count starts at zero submissions out of two.
        user.waitForText("已提交:0/2");
        user.logOut();

        signIn("13900000001", "654321", "家长");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        user.waitFor("the homework's notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("离线作业", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertTrue("posted under the homework's id 9", shadowOf(nm).getNotification(9) != null);
        user.tap("老师布置的离线作业").front(HWHistoryActivity.class);
        user.waitForText(TEXT);
        // The first 16 characters of created_at are the part the list shows beside the sender's
        // name.
        assertTrue(user.describe(), user.shows("提交") && user.shows("张明 " + ((String) hw.get("created_at")).substring(0, 16)));
        // Opening the list must also have cancelled notification 9.
        assertNull("the homework notification is cleared by opening the list", shadowOf(nm).getNotification(9));
    }

    @Test
    public void theChapterChosenOnTheCoursePageGoesWithTheHomework() throws Exception {
        signIn("13800000001", "123456", "");
        user.tap(R.id.id_tv_lixian_send).front(HWSendActivity.class);
        user.waitForText("《找春天》");
        user.tap(R.id.rl_hw_course);
        UXinPublicWebActivity page = user.front(UXinPublicWebActivity.class);
        WebView web = (WebView) page.findViewById(R.id.webview_layout);
        Uri address = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The course page loads the catalogue endpoint with the cached author's ut token.
        assertTrue(address.getPath(), address.getPath().endsWith("/api/open_course_catalogue"));
        assertEquals(CacheManager.getAuthorInfo().getUt(), address.getQueryParameter("ut"));
        // the page reports the chapter a teacher picks on it through the bridge
        ((UXinJSInterface) shadowOf(web).getJavascriptInterface("UXinJSInterface"))
                .setCurrentEduChapter("{\"lessionId\":\"L30201\",\"ksName\":\"第二单元 金秋时节\",\"courseId\":\"1\"}");
        // Returning from the page shows the picked chapter in the send form.
        user.front(HWSendActivity.class);
        user.waitForText("《第二单元 金秋时节》");
        user.tap(R.id.layout_select_contact);
        user.waitFor("the classes", () -> user.front() instanceof GroupTreeActivity && user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("李小明的家长").tap(R.id.btn_ok);
        user.front(HWSendActivity.class);
        user.type(R.id.et_edit_message, TEXT);
        user.tap("发送");
        assertTrue(user.waitForMessage().startsWith("作业已发送给："));
        String content = (String) last().get("content");
        // The content carries the picked lesson id and a title built from the chapter name.
        assertTrue(content, content.contains("\"lessionId\":\"L30201\"") && content.contains("《第二单元 金秋时节》 离线作业"));
    }

    @Test
    public void theTeacherRemindsThoseWhoHaveNotSubmittedAndCorrectsTheSubmission() throws Exception {
        Map<String, Object> hw = homeworkWithASubmission();
        // Taken straight after seeding, this is the submission. The later checks read marking,
        // rating and comments from this same map, so they rely on the store updating it in place.
        Map<String, Object> theme = last();
        signIn("13800000001", "123456", "");
        // the submission named at the push login is stored before the list reads the homework's state
        user.waitFor("the pushed submission", () -> new MessageThemeDao().findById((String) theme.get("id")) != null);
        user.waitForText(TEXT);
        user.tap(R.id.id_rl_hw_lixian).front(HWHistoryActivity.class);
        user.waitForText("去批改");
        user.tap("一键催交").front(HWRemindActivity.class);
        user.waitForText("李小明");
        // Only one of the two receivers has not submitted.
        assertTrue(user.describe(), user.shows("未提交作业人数1人，名单如下"));
        user.tap("一键提醒提交作业");
        toast("催交提醒已发送");
        Map<String, Object> reminder = last();
        // The reminder is stored as type 6, addressed only to the student who has not submitted,
        // and names the homework id in its content.
        assertEquals(6, ((Number) reminder.get("type")).intValue());
        assertEquals(List.of("20001"), reminder.get("user_ids"));
        assertTrue((String) reminder.get("content"), ((String) reminder.get("content")).contains(hw.get("id") + ""));

        user.front(HWHistoryActivity.class);
        user.tap("去批改").front(HWCircleActivity.class);
        user.waitForText("已背诵，家长已检查。");
        toast("已经加载全部数据");
        user.tap("批阅");
        toast("已经加载全部数据"); // reloaded after the correction
        assertTrue(user.describe(), user.shows("已批阅"));
        user.tap("评优");
        user.waitForText("已评优");
        user.tap("评论");
        user.type(R.id.et_msg, "背得很熟练，真棒！").tap(R.id.btn_send);
        user.waitForText("张明:背得很熟练，真棒！");
        user.tap("评论");
        user.type(R.id.et_msg, "再接再厉").tap(R.id.btn_send);
        user.waitForText("张明:再接再厉");
        // Tapping one's own comment opens a confirm dialog; its positive button is tapped by its
        // text.
        user.tap("张明:再接再厉"); // an own comment: delete it
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.waitFor("the comment gone", () -> !user.shows("张明:再接再厉"));
        assertEquals(1, theme.get("is_marking"));
        assertEquals(1, theme.get("is_excellent"));
        // Of the two comments added, only the first remains after the delete.
        assertEquals(1, ((List<?>) theme.get("comments")).size());
        assertEquals("背得很熟练，真棒！", ((Map<?, ?>) ((List<?>) theme.get("comments")).get(0)).get("content"));
        user.tap(R.id.image_btn_left).front(HWHistoryActivity.class);
        // Backs out twice to the main screen before logging out.
        user.tap(R.id.image_btn_left);
        user.logOut();

        // The parent of the student who was reminded.
        signIn("13900000001", "654321", "家长"); // reminded
        user.openTab(R.id.main_tab_chat);
        user.waitForText("消息中心");
        user.tap("消息中心").front(NoticesActivity.class);
        // Waits for the row count as well as the text, so that tapping the entry only happens once
        // a list row exists.
        user.waitFor("the reminder", () -> showsPart("作业尚未提交,请及时提交,张明老师") && rows() > 0);
        user.tap("进入").front(HWHistoryActivity.class);
        user.waitForText("提交");
        user.pressBack();
        user.pressBack();
        user.logOut();

        // The account whose child's submission was corrected.
        signIn("13700000002", "654321", ""); // corrected
        user.tap("老师布置的离线作业").front(HWHistoryActivity.class);
        user.waitFor("the correction", () -> showsPart("老师已批阅"));
        user.tap("查看").front(HWCircleActivity.class);
        user.waitForText("张明:背得很熟练，真棒！");
        user.waitForText("张明评定本次作业为“优秀”");
        assertTrue(user.describe(), user.shows("我的作业") && user.shows("已背诵，家长已检查。"));
    }
    @Test
    public void aSubmissionIsRecommendedToAClassCircle() throws Exception {
        homeworkWithASubmission();
        signIn("13800000001", "123456", "");
        user.waitForText(TEXT);
        user.tap(R.id.id_rl_hw_lixian).front(HWHistoryActivity.class);
        user.waitForText("去批改");
        user.tap("去批改").front(HWCircleActivity.class);
        user.waitForText("已背诵，家长已检查。");
        user.tap("推荐").front(Share2BjqActivity.class);
        // The recommend page joins the time taken and the submission text without a separator.
        assertTrue(user.describe(), user.shows("作业用时:20分钟已背诵，家长已检查。"));
        user.tap("发送");
        // Sending without a chosen class is refused with a toast and no navigation.
        toast("请选择班级");
        user.tap("三年级(1)班").tap("发送");
        toast("推荐成功");
        user.front(HWCircleActivity.class);
    }

    @Test
    public void theCircleShowsTheChosenClassOnly() throws Exception {
        // Three students across two classes, with the second class added to class_info.
        Map<String, Object> hw = Homework.send(server.server.store, "10001", List.of("20001", "20002", "20003"), CONTENT.replace("]}",
                ",{\"classId\":\"3102\",\"className\":\"三年级(2)班\",\"gradeCode\":\"3\"}]}"), 1);
        Homework.submit(server.server.store, (String) hw.get("id"), "30002", "20002", 20, "{\"content\":\"赵小红背完了\",\"url\":[]}");
        Homework.submit(server.server.store, (String) hw.get("id"), "30003", "20003", 30, "{\"content\":\"陈小刚背完了\",\"url\":[]}");
        signIn("13800000001", "123456", "");
        user.waitForText(TEXT);
        user.tap(R.id.id_rl_hw_lixian).front(HWHistoryActivity.class);
        user.waitForText("去批改");
        user.tap("去批改").front(HWCircleActivity.class);
        user.waitFor("both submissions", () -> user.shows("赵小红背完了") && user.shows("陈小刚背完了"));
        user.tap("切换班级").tap("三年级(2)班");
        // After switching, only the submission from the chosen class stays.
        user.waitFor("the class's submission only", () -> user.shows("陈小刚背完了") && !user.shows("赵小红背完了"));
    }

    @Test
    public void sendingNeedsReceiversAndContentAndKeepsADraft() throws Exception {
        signIn("13800000001", "123456", "");
        user.tap(R.id.id_tv_lixian_send).front(HWSendActivity.class);
        user.waitForText("《找春天》");
        user.tap("发送");
        // Receivers are checked before content: with neither given, only the contact message
        // shows.
        toast("请选择联系人");
        user.tap(R.id.layout_select_contact);
        user.waitFor("the classes", () -> user.front() instanceof GroupTreeActivity && user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("李小明的家长").tap(R.id.btn_ok);
        user.front(HWSendActivity.class).findViewById(R.id.et_edit_message);
        user.tap("发送");
        toast("内容不能为空");
        user.type(R.id.et_edit_message, TEXT);
        // Leaving the form with content saves a draft.
        user.tap(R.id.image_btn_left);
        toast("作业草稿已保存");
        user.tap(R.id.id_tv_lixian_send).front(HWSendActivity.class);
        // Reopening restores both the text and the chosen parent.
        assertTrue(user.describe(), user.shows(TEXT) && user.shows("李小明的家长"));
        user.tap(R.id.offline_homework_name_ll).front(HWRenameActivity.class);
        user.type(R.id.homework_name_et, "").tap("保存");
        toast("作业名称不能为空");
        // These are 21 characters, one over the limit of 20.
        user.type(R.id.homework_name_et, "一二三四五六七八九十一二三四五六七八九十一").tap("保存");
        toast("作业名称不能超过20个字");
        user.front(HWRenameActivity.class);
        // No type-9 message was ever stored, so none of these steps sent anything.
        assertEquals(0, stored().stream().filter(m -> Integer.valueOf(9).equals(m.get("type"))).count());
    }
}
