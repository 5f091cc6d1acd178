/*
 * Drives the class circle end to end under Robolectric against a TestServer started fresh for each
 * test. Each test launches the app through AppUser, signs in, opens the circle and then checks
 * what the topic list's adapter holds or draws. The static helpers all read the ExpandableListView
 * inside FriendRefreshView. topics() joins the group texts with "|", topic() renders one group's
 * likes line and its child comments the same way, and tapInTopic() selects a group before clicking
 * inside its laid-out row. Tests that check what another member sees call switchTo(), which backs
 * out to MainActivity, logs out and reopens the circle under another account in the same process.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.messages.BJQActivity;
import com.obteria.macyandlarry.activity.messages.SendTopicActivity;
import com.obteria.macyandlarry.activity.messages.SmallVideoActivity;
import com.obteria.macyandlarry.entity.BJQAttach;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.widget.page.FriendRefreshView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The class circle (消息 → 班级圈) from the launcher against stubs/server: topics, comments, likes, deletes. */
@RunWith(RobolectricTestRunner.class)
public class ClassCircleTest {
    /**
     * The teacher account most tests sign in with; the other accounts are written inline at their
     * openCircle and switchTo calls.
     */
    static final String TEACHER = "13800000001", TEACHER_PWD = "123456";

    /**
     * Started in setUp and stopped in tearDown, so every test begins from the server's seeded
     * topics; the video test also reads its stored files directly.
     */
    private TestServer server;
    /**
     * Assigned inside each test rather than in setUp, which is why tearDown checks it for null.
     */
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // A test that fails before launching leaves user null, and the server must still be
        // stopped.
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /** Signs in and opens 消息 → 班级圈; returns when its first topics show. */
    static AppUser openCircle(AppUser user, String account, String password, String role, String shown) {
        // Teacher accounts pass an empty role, while the parent account in the photo test passes a
        // role name.
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        user.openTab(R.id.main_tab_chat);
        user.tap(R.id.ll_class_spaces).front(BJQActivity.class);
        // The wait's label is the quoted text, so a timeout names the topic that never showed;
        // returning the user lets a test launch and open in one assignment.
        return user.waitFor("\"" + shown + "\"", () -> user.shows(shown));
    }
    /** Leaves the circle, signs out and signs in as another account to its circle. */
    static void switchTo(AppUser user, String account, String password, String role, String shown) {
        // One press of back must land on MainActivity, so switchTo expects the circle to be the
        // only screen above it.
        user.pressBack().front(MainActivity.class);
        user.logOut();
        openCircle(user, account, password, role, shown);
    }

    static ExpandableListView list(AppUser user) {
        // Topics are the groups of this inner ExpandableListView and their comments are its
        // children.
        return ((FriendRefreshView) user.front().findViewById(R.id.lv_page)).getContentView();
    }

    /** The topics the list holds, newest first. */
    static String topics(AppUser user) {
        ExpandableListView list = list(user);
        StringBuilder b = new StringBuilder();
        // The adapter null check is made on every pass, so before the adapter is set the result is
        // "" rather than an exception; waitFor can therefore poll this as soon as the screen
        // opens.
        for (int i = 0; list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // The separator goes only before the second and later topics, so groups "A" and "B"
            // give "A|B".
            b.append(i == 0 ? "" : "|").append(((Topic) list.getExpandableListAdapter().getGroup(i)).content);
        }
        return b.toString();
    }

    /** What the list draws for the topic with that text, scrolled to or not: its likes line and its comments. */
    static String topic(AppUser user, String text) {
        ExpandableListView list = list(user);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The first group whose content equals the text wins; other groups are skipped.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (!text.equals(((Topic) adapter.getGroup(g)).content)) continue;
            // A null convertView makes the adapter build a fresh row, so the result does not
            // depend on whether that row is on screen.
            View row = adapter.getGroupView(g, true, null, list);
            // An empty likes line leaves the string to start with "|" before the first comment, as
            // the reopening test expects.
            StringBuilder b = new StringBuilder(((TextView) row.findViewById(R.id.tv_like_result)).getText());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Children are appended in adapter order, so the expected strings pin down the
                // order in which comments and replies are listed.
                b.append("|").append(((TextView) adapter.getChildView(g, c, false, null, list).findViewById(R.id.tv_content)).getText());
            }
            return b.toString();
        }
        // Null when no topic has that text; callers that call endsWith or startsWith on the result
        // need the topic to be present.
        return null;
    }

    /** Taps the view with that id in the shown row of the topic with that text. */
    static void tapInTopic(AppUser user, String text, int id) {
        ExpandableListView list = list(user);
        // The group position is the text's index among topics() split on "|", so the text must not
        // itself contain "|"; selecting the group brings its row among the list's laid-out
        // children.
        list.setSelectedGroup(Arrays.asList(topics(user).split("\\|")).indexOf(text));
        // Lets layout run, so the children searched below reflect the new selection.
        user.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Comment rows also carry tv_content, but their text never equals the topic's, so only
            // the topic row with the wanted view matches.
            if (row.findViewById(R.id.tv_content) instanceof TextView
                    && text.equals(((TextView) row.findViewById(R.id.tv_content)).getText().toString())
                    && row.findViewById(id) != null) {
                row.findViewById(id).performClick();
                user.idle();
                return;
            }
        }
        // The screen description is included so a failure shows what was on screen instead.
        throw new AssertionError("no topic row \"" + text + "\":\n" + user.describe());
    }

    /** Scrolls the list to its end, as a finger does; the circle asks for the next page there. */
    static void scrollToEnd(AppUser user) {
        ExpandableListView list = list(user);
        // getCount counts every flat row, including expanded children and any header or footer, so
        // count - 1 is the last row.
        list.setSelection(list.getCount() - 1);
        user.idle();
    }

    @Test
    public void theCircleShowsItsClassPageByPageAndAnotherClassOnItsOwn() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER, TEACHER_PWD, "").throughGuide();
        // from the teacher's 作业 tab: its 班级圈 header
        user.tap(R.id.header_business_attendance).front(BJQActivity.class);
        // The first page runs from week 11 down to week 2, ten topics.
        user.waitFor("the first page", () -> topics(user).startsWith("第11周班级小结|第10周班级小结") && topics(user).endsWith("第2周班级小结"));
        scrollToEnd(user);
        user.waitFor("the next page", () -> topics(user).endsWith("第2周班级小结|第1周班级小结"));
        scrollToEnd(user);
        user.waitFor("the end", () -> user.shows("没有更多了"));
        // The first scroll adds week 1 (10 + 1 = 11), and the second only brings the end-of-list
        // text, so the count stays 11.
        assertEquals(11, list(user).getExpandableListAdapter().getGroupCount());
        user.tap("发动态").tap("我的动态");
        // Three screens means the own-topics list sits above the circle and main screens; it holds
        // every third week from 10 down.
        user.waitFor("my topics", () -> user.screenCount() == 3 && "第10周班级小结|第7周班级小结|第4周班级小结|第1周班级小结".equals(topics(user)));
        user.pressBack().front(BJQActivity.class);

        // The class picker reloads the list for the chosen class, which has no topics.
        user.tap(R.id.tv_slect_class).tap("三年级(2)班");
        user.waitFor("the other class", () -> user.shows("还没有动态，快来发表第一条吧"));
        // The title view is looked up through the qrcode library's R class, not the app's.
        assertEquals("三年级(2)班", ((TextView) user.front().findViewById(com.valrivel.qrcode.R.id.title)).getText().toString());
        // With no groups, topics() yields the empty string.
        assertEquals("", topics(user));
    }

    /** Sends a comment from the input bar. */
    static void send(AppUser user, String text) {
        // The same bar posts a comment or a reply, depending on whether "评论" or an existing
        // comment was tapped before it.
        user.type(R.id.et_msg, text).tap(R.id.btn_send);
    }

    static void confirm(AppUser user) {
        // Taps the positive button of the most recent dialog by its label, so the confirmation
        // must be an AlertDialog and the last dialog shown.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void likesCommentsRepliesAndDeletesReachTheOtherMembers() {
        user = openCircle(AppUser.launch(null), TEACHER, TEACHER_PWD, "", "第11周班级小结");
        // The comment button opens the menu that offers both liking and commenting.
        tapInTopic(user, "第11周班级小结", R.id.tv_comment);
        user.tap("赞");
        // The new liker is listed before the member who had already liked the topic.
        user.waitFor("the like", () -> "张明、王芳已点赞|王芳：辛苦了".equals(topic(user, "第11周班级小结")));
        tapInTopic(user, "第11周班级小结", R.id.tv_comment);
        user.tap("评论");
        send(user, "很棒");
        user.waitFor("the comment", () -> topic(user, "第11周班级小结").endsWith("|王芳：辛苦了|张明：很棒"));
        user.tap("王芳：辛苦了");
        send(user, "谢谢");
        // Locally the reply is added after the newest comment; after switching accounts the
        // server's order places it under the comment it answers.
        user.waitFor("the reply", () -> topic(user, "第11周班级小结").endsWith("|张明：很棒|张明回复王芳：谢谢"));
        tapInTopic(user, "第10周班级小结", R.id.tv_delete);
        // Deleting a topic asks for confirmation first.
        confirm(user);
        user.waitFor("the topic gone", () -> !topics(user).contains("第10周班级小结"));

        // The other member's circle must not show the deleted topic either.
        switchTo(user, "wangfang", "123456", "", "第11周班级小结");
        // the server's thread: each comment followed by its replies
        user.waitFor("what 张明 did", () -> "张明、王芳已点赞|王芳：辛苦了|张明回复王芳：谢谢|张明：很棒".equals(topic(user, "第11周班级小结")));
        assertFalse(topics(user).contains("第10周班级小结"));
        // Tapping one's own comment offers to delete it, and confirming removes the comment
        // together with its reply.
        user.tap("王芳：辛苦了");
        confirm(user);
        user.waitFor("her comment and its reply gone", () -> "张明、王芳已点赞|张明：很棒".equals(topic(user, "第11周班级小结")));
    }

    @Test
    public void aTopicWithAPhotoFromTheCameraIsPostedToTheClass() {
        user = openCircle(AppUser.launch(null), TEACHER, TEACHER_PWD, "", "第11周班级小结");
        // The first tap opens a chooser whose entry carries the same label.
        user.tap("发动态").tap("发动态").front(SendTopicActivity.class);
        user.type(R.id.et_edit_message, "今天的手工课");
        user.tap(R.id.iv_send_notice_img).tap("小视频").front(SmallVideoActivity.class);
        // A tap on the shutter takes a photo and returns to the compose screen.
        user.tap("●").front(SendTopicActivity.class);
        // One photo gives two grid entries, while the posted topic carries one attachment, so the
        // grid holds one entry beyond the photos.
        user.waitFor("the photo", () -> ((GridView) user.front().findViewById(R.id.fgv_pic_list)).getCount() == 2);
        user.tap("发表");
        assertEquals("发表成功", user.waitForMessage());
        user.front(BJQActivity.class);
        user.waitFor("the new topic first", () -> topics(user).startsWith("今天的手工课|第11周班级小结"));
        // Group 0 is the newest topic.
        assertEquals(1, ((Topic) list(user).getExpandableListAdapter().getGroup(0)).cattList.size());

        // A parent account with its role; opening waits for the new topic's text, so the teacher's
        // post has reached this member.
        switchTo(user, "13900000001", "654321", "家长", "今天的手工课");
        Topic seen = (Topic) list(user).getExpandableListAdapter().getGroup(0);
        assertEquals("今天的手工课", seen.content);
        assertEquals("张明", seen.truename);
        assertEquals(1, seen.cattList.size());
    }

    @Test
    public void aSmallVideoIsUploadedAndPostedAsAVideoTopic() {
        user = openCircle(AppUser.launch(null), TEACHER, TEACHER_PWD, "", "第11周班级小结");
        user.tap("发动态").tap("发动态").front(SendTopicActivity.class);
        user.type(R.id.et_edit_message, "运动会入场");
        user.tap(R.id.iv_send_notice_img).tap("小视频").front(SmallVideoActivity.class);
        // Holding the shutter for three seconds records a video rather than taking a photo.
        user.hold("●", 3000);
        user.front(SendTopicActivity.class);
        user.waitFor("the video", () -> user.front().findViewById(R.id.rl_small_video).isShown());
        user.tap("发表");
        assertEquals("发表成功", user.waitForMessage());
        user.front(BJQActivity.class);
        user.waitFor("the new topic first", () -> topics(user).startsWith("运动会入场|第11周班级小结"));
        // sent once, after both files went up: the video and its first frame are the server's
        BJQAttach video = ((Topic) list(user).getExpandableListAdapter().getGroup(0)).bjqAttach;
        // Attachment paths have the form "/cache?file=<key>"; stripping the prefix gives the key
        // into the server's file store. The video must be non-empty, while the frame only has to
        // exist.
        assertTrue(server.server.store.files.get(video.video.replace("/cache?file=", "")).length > 0);
        assertTrue(server.server.store.files.containsKey(video.pic.replace("/cache?file=", "")));
    }

    @Test
    public void aSecondLikeTakesTheLikeBack() {
        user = openCircle(AppUser.launch(null), TEACHER, TEACHER_PWD, "", "第11周班级小结");
        tapInTopic(user, "第11周班级小结", R.id.tv_comment);
        user.tap("赞");
        user.waitFor("the like", () -> topic(user, "第11周班级小结").startsWith("张明、王芳已点赞|"));
        tapInTopic(user, "第11周班级小结", R.id.tv_comment);
        // A second like on the same topic takes the first one back.
        user.tap("赞");
        // the server answers a cancel as an error that carries the like it removed
        assertEquals("取消点赞成功", user.waitForMessage());
        // Only the teacher's name leaves the likes line; the other like and the comment stay.
        assertEquals("王芳已点赞|王芳：辛苦了", topic(user, "第11周班级小结"));
    }

    @Test
    public void theNewestTopicOfAnotherMemberShowsOnTheMessagesTab() {
        // This member posts a text-only topic for the teacher to be notified of.
        user = openCircle(AppUser.launch(null), "wangfang", "123456", "", "第11周班级小结");
        user.tap("发动态").tap("发动态").front(SendTopicActivity.class);
        user.type(R.id.et_edit_message, "明天春游");
        user.tap("发表");
        assertEquals("发表成功", user.waitForMessage());
        user.pressBack().front(MainActivity.class);
        user.logOut();
        user.signIn(AppUser.AREA, TEACHER, TEACHER_PWD, "").throughGuide();
        // the teacher's 作业 tab marks the class circle (the dot it shares with 批假)
        View dot = user.tabScreen(user.front(MainActivity.class)).findViewById(R.id.tab_qj_tip);
        user.waitFor("the dot", () -> dot.getVisibility() == View.VISIBLE);
        TextView header = (TextView) user.openTab(R.id.main_tab_chat).findViewById(R.id.tv_class_spaces);
        // The header shows the newest topic as author, colon and text.
        user.waitFor("the header", () -> "王芳:明天春游".equals(header.getText().toString()));
    }

    @Test
    public void aMemberWhoHoldsTheCircleSeesNewCommentsOnReopening() {
        user = openCircle(AppUser.launch(null), TEACHER, TEACHER_PWD, "", "第11周班级小结");
        switchTo(user, "wangfang", "123456", "", "第11周班级小结");
        tapInTopic(user, "第10周班级小结", R.id.tv_comment);
        user.tap("评论");
        send(user, "周末愉快");
        // The topic had no likes, so its empty likes line is followed directly by the single
        // comment.
        user.waitFor("the comment", () -> "|王芳：周末愉快".equals(topic(user, "第10周班级小结")));
        // 张明's circle opens from what it holds, and the statuses since then bring the comment
        switchTo(user, TEACHER, TEACHER_PWD, "", "第11周班级小结");
        user.waitFor("the new comment", () -> "|王芳：周末愉快".equals(topic(user, "第10周班级小结")));
    }

    @Test
    public void takingBackAnOwnLikeKeepsTheLikeAnotherMemberAddedMeanwhile() {
        user = openCircle(AppUser.launch(null), TEACHER, TEACHER_PWD, "", "第11周班级小结");
        tapInTopic(user, "第10周班级小结", R.id.tv_comment);
        user.tap("赞");
        user.waitFor("the like", () -> "张明已点赞".equals(topic(user, "第10周班级小结")));
        switchTo(user, "wangfang", "123456", "", "第11周班级小结");
        tapInTopic(user, "第10周班级小结", R.id.tv_comment);
        user.tap("赞");
        // The newest liker is listed first.
        user.waitFor("her like", () -> "王芳、张明已点赞".equals(topic(user, "第10周班级小结")));
        // 张明's circle opens from what it holds, and the statuses since then bring both likes
        switchTo(user, TEACHER, TEACHER_PWD, "", "第11周班级小结");
        user.waitFor("both likes", () -> "王芳、张明已点赞".equals(topic(user, "第10周班级小结")));
        tapInTopic(user, "第10周班级小结", R.id.tv_comment);
        user.tap("赞");
        assertEquals("取消点赞成功", user.waitForMessage());
        // Only the teacher's own like is removed; the like added in between stays.
        assertEquals("王芳已点赞", topic(user, "第10周班级小结"));
    }
}
