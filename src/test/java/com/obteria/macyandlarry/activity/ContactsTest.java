/*
 * Drives the contact book end to end under Robolectric. Each test starts a stub server, launches
 * the app through AppUser, signs in and walks from the chat tab into 联系人 and its sub-screens. It
 * then checks the rows the lists hold, the intents sent out of the app and the records in the
 * server store. GroupsTest reuses the static contacts helper and the account constants. Each test
 * owns one server and at most one AppUser, and tearDown quits the user, stops the server and ends
 * the process so the next test starts from nothing.
 */
package com.obteria.macyandlarry.activity;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.widget.SideBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.Store;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact book and its screens (消息 → 联系人), from the launcher as a user goes, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Accounts known to the stub server. The member ids asserted in GroupsTest show the teacher as
     * user 10001 and the parent as 20001.
     */
    static final String TEACHER = "13800000001", TEACHER_PWD = "123456";
    static final String PARENT = "13900000001", PARENT_PWD = "654321";

    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // user is still null when a test fails before signing in, so quit runs only when an app
        // was launched.
        if (user != null) user.quit();
        server.stop();
        // Ends the app's process-wide state last, after the server it pointed at has stopped.
        AppUser.endProcess();
    }

    /** Signs in and opens 消息 → 联系人. */
    static AppUser contacts(String account, String password, String role) {
        // Launches with no start intent, signs in under the area constant and passes the first-run
        // guide before reaching the main tabs.
        AppUser u = AppUser.launch(null);
        u.signIn(AppUser.AREA, account, password, role).throughGuide();
        u.openTab(R.id.main_tab_chat);
        u.tap("联系人").front(FriendsInMsgActivity.class);
        // The group list fills asynchronously, so this waits for at least one Node row; callers
        // can then assert on rows() at once.
        u.waitFor("the groups", () -> !rows(u, android.R.id.list).isEmpty());
        return u;
    }

    /** The texts of the rows of the front screen's list (header views left out). */
    static List<String> rows(AppUser u, int listId) {
        // Reads the adapter rather than the visible child views, so off-screen rows count too.
        // Items that are not a Node are skipped. Section letters such as L or Z come through as
        // Node rows, as the expected lists show.
        ListView list = (ListView) u.front().findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Node) out.add(((Node) o).getText());
        }
        return out;
    }

    private List<String> rows() {
        return rows(user, android.R.id.list);
    }

    /**
     * Returns the first Node whose text matches exactly, or null when none does, so callers that
     * dereference it must first wait for the row.
     */
    private Node node(String text) {
        ListView list = (ListView) user.front().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Node && ((Node) o).getText().equals(text)) return (Node) o;
        }
        return null;
    }

    private void waitForRow(String text) {
        // Polls until the row is in the adapter, for screens that load their tree after opening.
        user.waitFor("row " + text, () -> rows().contains(text));
    }

    @Test
    public void theContactBookOpensOneGroupAtATimeAndItsRowsChatDialAndShowTheProfile() {
        user = contacts(TEACHER, TEACHER_PWD, "");
        // Collapsed, the book lists only the three groups.
        assertEquals(Arrays.asList("三年级(1)班", "三年级(2)班", "教师组"), rows());
        user.tap("三年级(1)班");
        // Expanding a group inserts its members under letter rows, and tapping another group later
        // collapses this one.
        assertEquals(Arrays.asList("三年级(1)班", "L", "李小明的家长", "Z", "赵小红的家长", "三年级(2)班", "教师组"), rows());
        // Brings the row to the top of the list before it is tapped.
        scrollTo("三年级(2)班");
        user.tap("三年级(2)班");
        assertEquals(Arrays.asList("三年级(1)班", "三年级(2)班", "C", "陈小刚的家长", "教师组"), rows());

        // 打电话, 发消息 and 头像 act on the member now shown, 陈小刚的家长, whose number 13700000003 and id
        // 20003 the assertions carry.
        user.tap("打电话");
        // The dial intent is the last one recorded in user.outside.
        Intent dial = user.outside.get(user.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000003", dial.getDataString());
        user.tap("发消息").front(ChatDetailActivity.class);
        assertEquals("20003", user.front().getIntent().getStringExtra("receiver_id"));
        // Back from the chat returns to the same contact screen, so 头像 is tapped on the book that
        // is still expanded.
        user.pressBack().front(FriendsInMsgActivity.class);
        user.tap("头像").front(FriendProfileActivity.class);
        assertEquals("20003", user.front().getIntent().getStringExtra("person_id"));
    }

    @Test
    public void updateBringsTheServersChangesIntoTheBook() {
        user = contacts(TEACHER, TEACHER_PWD, "");
        // The member is added only on the server, and the app's copy stays stale until 更新, as the
        // next assertion checks.
        addUser("20009", "2", "孙小华的家长", "50102");
        user.tap("三年级(2)班");
        assertFalse(rows().contains("孙小华的家长"));

        user.tap("更新");
        assertEquals("通讯录更新成功", user.waitForMessage());
        // The reload rebuilds the tree collapsed, so three rows plus a second child under 三年级(2)班
        // show that the new data has arrived.
        user.waitFor("the tree reloaded", () -> rows().size() == 3 && node("三年级(2)班").getChildren().size() == 2);
        user.tap("三年级(2)班");
        assertEquals(Arrays.asList("三年级(1)班", "三年级(2)班", "C", "陈小刚的家长", "S", "孙小华的家长", "教师组"), rows());
    }

    @Test
    public void theGroupScreensListParentsTeachersAndStudentsByClass() {
        user = contacts(TEACHER, TEACHER_PWD, "");
        user.tap("家长组").front(FriendsJiaZhangZuActivity.class);
        waitForRow("三年级(2)班");
        user.tap("三年级(2)班");
        assertEquals(Arrays.asList("三年级(1)班", "三年级(2)班", "C", "陈小刚的家长"), rows());
        user.pressBack().tap("教师组").front(FriendsJiaoShiZuActivity.class);
        waitForRow("教师组");
        user.tapRow("教师组");
        assertEquals(Arrays.asList("教师组", "W", "王芳", "三年级(1)班", "三年级(2)班"), rows());
        user.pressBack().tap("学生组").front(FriendsXueShengZuActivity.class);
        waitForRow("三年级(1)班");
        user.tap("三年级(1)班");
        assertEquals(Arrays.asList("三年级(1)班", "L", "李小明", "Z", "赵小红", "三年级(2)班"), rows());
    }

    @Test
    public void theAddressBookSortsByLetterAndHashShowsTheLastRow() {
        String[] names = {"安同学", "白同学", "蔡同学", "丁同学", "范同学", "高同学", "胡同学", "金同学", "孔同学", "马同学"};
        // Adds ten extra students of type 3, ids 31000 to 31009, to class 50101 before sign-in, so
        // the parent's book loads them in many letter sections.
        for (int i = 0; i < names.length; i++) addUser("3100" + i, "3", names[i], "50101");
        user = contacts(PARENT, PARENT_PWD, "家长");
        user.tap("通讯录").front(FriendsTongXunLuZuActivity.class);
        waitForRow("赵小红的家长");
        List<String> rows = rows();
        // Sections run by initial letter: 安 falls under A and 白 under B, and the Z section ends
        // the list with 张明, 赵小红 and her parent.
        assertEquals(Arrays.asList("A", "安同学", "B", "白同学"), rows.subList(0, 4));
        assertEquals(Arrays.asList("Z", "张明", "赵小红", "赵小红的家长"), rows.subList(rows.size() - 4, rows.size()));

        // # sits at the bottom of the side bar, so touching it scrolls the list to its end and the
        // last row becomes visible.
        touchLetter("#");
        ListView list = (ListView) user.front().findViewById(android.R.id.list);
        assertEquals(rows.size() - 1, list.getLastVisiblePosition());
        // Touching B puts the first name of the B section, 白同学 at index 3 just after its letter
        // row, at the top of the list.
        touchLetter("B");
        assertEquals(rows.indexOf("白同学"), list.getFirstVisiblePosition());
    }

    @Test
    public void myGroupsListTheChatGroupsSavedToTheBookAndOpenTheirChat() {
        user = contacts(TEACHER, TEACHER_PWD, "");
        // 三(1)班家委会 is group 60001 with three members, as the 3人 label and the group_id extra show.
        user.tap("我的群组").front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the group", () -> user.shows("三(1)班家委会"));
        assertTrue(user.shows("3人"));
        user.tap("三(1)班家委会").front(ChatDetailActivity.class);
        assertEquals("60001", user.front().getIntent().getStringExtra("group_id"));
    }

    @Test
    public void myGroupsWithoutASavedGroupShowTheTip() {
        // This account has no group saved to the book, so the tip replaces the list.
        user = contacts("13700000002", PARENT_PWD, "");
        user.tap("我的群组").front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the tip", () -> user.shows("暂无保存到通讯录的群组"));
    }

    @Test
    public void searchNarrowsAsTheUserTypesAndTellsWhenNothingMatches() {
        user = contacts(PARENT, PARENT_PWD, "家长");
        user.tap("搜索").front(FriendsSearchActivity.class);
        // Each call's text is the whole query, and the results narrow from three to two to none,
        // at which point the empty tip shows.
        user.type(R.id.editTextSearch, "小");
        assertEquals(Arrays.asList("李小明", "赵小红", "赵小红的家长"), rows());
        user.type(R.id.editTextSearch, "小红");
        assertEquals(Arrays.asList("赵小红", "赵小红的家长"), rows());
        user.type(R.id.editTextSearch, "小刚");
        assertEquals(Arrays.asList(), rows());
        assertTrue(user.shows("没有找到相关联系人"));
    }

    @Test
    public void aTeacherSeesAParentsPhoneDialsItAndStartsAChat() {
        user = contacts(TEACHER, TEACHER_PWD, "");
        user.tap("三年级(2)班").tap("陈小刚的家长").front(FriendProfileActivity.class);
        assertTrue(user.shows("陈小刚的家长"));
        assertTrue(user.shows("13700000003"));
        // Grants CALL_PHONE to the Robolectric application before the phone button is tapped.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        user.tap(R.id.phone_button);
        Intent dial = user.outside.get(user.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000003", dial.getDataString());
        user.tap("发消息").front(ChatDetailActivity.class);
        assertEquals("20003", user.front().getIntent().getStringExtra("receiver_id"));
    }

    @Test
    public void aParentsBookShowsTheChildOnTopAndNoPhoneOfATeacher() {
        user = contacts(PARENT, PARENT_PWD, "家长");
        // The first tile of the relation grid names the parent's child.
        assertEquals("李小明", ((TextView) ((GridView) user.front().findViewById(R.id.myRelationList)).getChildAt(0)
                .findViewById(R.id.item_name)).getText().toString());
        user.tap("教师组").front(FriendsJiaoShiZuActivity.class);
        user.waitFor("the teachers", () -> user.shows("王芳"));
        user.tapRow("王芳").front(FriendProfileActivity.class);
        assertTrue(user.shows("王芳"));
        // A parent sees the teacher's name, but neither her number nor the call button.
        assertFalse(user.shows("13800000002"));
        assertFalse(user.front().findViewById(R.id.phone_button).isShown());
    }

    /** A new member of a group on the server (the app learns of it on its next sync). */
    private void addUser(String id, String type, String name, String groupId) {
        Store store = server.server.store;
        // A LinkedHashMap keeps the fields in insertion order. Every added user gets school 1001
        // and password 123456.
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("user_id", id);
        u.put("register_name", "u" + id);
        u.put("password", "123456");
        u.put("type", type);
        u.put("real_name", name);
        u.put("school_id", "1001");
        store.users.add(u);
        // Membership is kept on the group record as a list of ids, so the user joins by id.
        Store.list(store.group(groupId), "members").add(id);
    }

    /** Scrolls the front screen's list until that row is at the top. */
    private void scrollTo(String row) {
        ListView list = (ListView) user.front().findViewById(android.R.id.list);
        // setSelection counts header views, which rows() leaves out, so the header count is added
        // to the row's index. idle then lets the list lay out at its new position.
        list.setSelection(list.getHeaderViewsCount() + rows().indexOf(row));
        user.idle();
    }

    private void touchLetter(String letter) {
        SideBar bar = (SideBar) user.front().findViewById(R.id.lettersIndexSelectionBar);
        // The 28 side-bar labels, one per character: ↑, then A to Z, then #.
        List<String> letters = Arrays.asList("↑ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split("(?!^)"));
        // Touches the middle of the label's slot, taking the slots as equal over the bar's height.
        // For B at index 2, y = 2.5 × height / 28.
        float y = (letters.indexOf(letter) + 0.5f) * bar.getHeight() / letters.size();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart, make one tap, and idle lets the list
        // scroll before callers read its positions.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
        user.idle();
    }
}
