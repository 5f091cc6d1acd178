/*
 * Exercises the contact picker (GroupTreeActivity) and the info screen of group 60001, 三(1)班家委会,
 * by driving the app through AppUser and reading back both the screens and the stub server's
 * store. picker and groupInfo bring a fresh user to each starting screen, the latter through
 * ContactsTest.contacts. tiles, group and members read the member grid and the server's record of
 * the group. Some tests call the server directly with post, acting as another member's phone, so
 * the app must learn the change through 更新 or push.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.notice.PerformSendActivity;
import com.obteria.macyandlarry.business.MessageNotifySettings;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.server.Push;
import stubs.server.Store;

import static com.obteria.macyandlarry.AppUser.app;
import static com.obteria.macyandlarry.activity.ContactsTest.PARENT;
import static com.obteria.macyandlarry.activity.ContactsTest.PARENT_PWD;
import static com.obteria.macyandlarry.activity.ContactsTest.TEACHER;
import static com.obteria.macyandlarry.activity.ContactsTest.TEACHER_PWD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The contact picker and a group's info screen, from the launcher as a user goes, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * The chat group in the stub data, with members 10001, 20001 and 20002, and 10001 listed first
     * as creator.
     */
    private static final String GROUP = "60001";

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

    /** 消息 → 发消息: the picker with the teacher's groups. */
    private void picker() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER, TEACHER_PWD, "").throughGuide();
        user.openTab(R.id.main_tab_chat);
        // The chat tab's 发消息 opens the picker, and the first test checks its title.
        user.tap("发消息").front(GroupTreeActivity.class);
        // The tree loads after the screen opens, so this waits for a class group.
        user.waitFor("the groups", () -> user.shows("三年级(1)班"));
    }

    /** 联系人 → 我的群组 → the group → its chat → the info button. */
    private void groupInfo(String account, String password, String role) {
        user = ContactsTest.contacts(account, password, role);
        openGroupInfo();
    }

    /**
     * Split out so tests that sign in again can re-enter the info screen from the contact book
     * they are already on.
     */
    private void openGroupInfo() {
        user.tap("我的群组").front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the group", () -> user.shows("三(1)班家委会"));
        user.tap("三(1)班家委会").front(ChatDetailActivity.class);
        user.tap(R.id.image_btn_right).front(GroupProfileChatInfoActivity.class);
        // 张明 in the grid shows that the members have loaded.
        user.waitFor("the members", () -> user.shows("张明"));
    }

    /** The user ids of the member grid, tiles included. */
    private List<String> tiles() {
        GridView grid = (GridView) user.front().findViewById(R.id.gridViewMember);
        List<String> out = new ArrayList<>();
        // Every adapter item is a Friend, including the trailing add and del tiles, whose user ids
        // are the strings add and del.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((Friend) grid.getAdapter().getItem(i)).getUserId());
        return out;
    }

    private Map<String, Object> group() {
        // Null once the group is gone from the store, which the disband test asserts.
        return server.server.store.group(GROUP);
    }

    private List<String> members() {
        return Store.list(group(), "members");
    }

    @Test
    public void searchingPicksTheOneMatchAndItsChatOpens() {
        picker();
        // The title view's id lives in com.valrivel.qrcode.R.
        assertEquals("发消息", ((TextView) user.front().findViewById(com.valrivel.qrcode.R.id.title)).getText().toString());
        user.type(R.id.editTextSearch, "赵");
        // The search narrows the tree to one parent and drops the class row itself.
        user.waitFor("the one match", () -> user.shows("赵小红的家长") && !user.shows("三年级(1)班"));
        // A single pick opens a one-to-one chat with receiver 20002 and never opens group info.
        user.tap(R.id.btn_ok).front(ChatDetailActivity.class);
        assertEquals("20002", user.front().getIntent().getStringExtra("receiver_id"));
        assertFalse(user.opened.contains(GroupProfileChatInfoActivity.class));
    }

    @Test
    public void pickingSeveralMakesAGroupOnTheServerAndOpensItsChat() {
        picker();
        // New groups are appended, so the group made here sits at index before.
        int before = server.server.store.groups.size();
        user.tap("三年级(1)班").tap("李小明的家长").tap("赵小红的家长").tap(R.id.btn_ok);
        user.front(ChatDetailActivity.class);
        assertEquals(before + 1, server.server.store.groups.size());
        Map<String, Object> made = server.server.store.groups.get(before);
        assertEquals(made.get("id"), user.front().getIntent().getStringExtra("group_id"));
        // Only the set of members is asserted, not the server's order: the teacher 10001 plus the
        // two parents picked.
        assertEquals(Arrays.asList("10001", "20001", "20002"), sorted(Store.list(made, "members")));
        // Making the group flags a member's book as changed on the server, checked here for 20002.
        assertEquals(Boolean.TRUE, server.server.store.user("20002").get("book_changed"));
    }

    @Test
    public void whenTheBookChangedOnTheServerThePickerOffersToUpdateIt() {
        // Set before sign-in, so the picker finds the flag when it opens.
        server.server.store.user("10001").put("book_changed", true);
        picker();
        user.waitFor("the offer", () -> user.shows("通讯录有更新，是否立即更新？"));
        user.tap("确定");
        assertEquals("通讯录更新成功", user.waitForMessage());
        // Accepting updates the book and the server clears the teacher's flag, while the picker
        // stays in front.
        user.waitFor("the flag cleared", () -> Boolean.FALSE.equals(server.server.store.user("10001").get("book_changed")));
        assertTrue(user.front() instanceof GroupTreeActivity);
    }

    @Test
    public void asARecipientPickerItHandsTheSelectionBack() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER, TEACHER_PWD, "").throughGuide();
        user.tap("日常表现").front(PerformSendActivity.class);
        user.tap(R.id.layout_select_contact).front(GroupTreeActivity.class);
        user.waitFor("the groups", () -> user.shows("三年级(2)班"));
        user.tap("三年级(2)班").tap("陈小刚的家长").tap(R.id.btn_ok);
        user.front(PerformSendActivity.class);
        // The picker hands its selection back through the application cache under select_info: the
        // user set holds parent 20003, the group set holds class 50102, and the send screen shows
        // both joined by a comma.
        SelectInfo selected = (SelectInfo) ((UxinApplication) app()).getCache().get("select_info");
        assertEquals(Collections.singleton("20003"), selected.user_set);
        assertEquals(Collections.singleton("50102"), selected.group_set);
        assertEquals("三年级(2)班,陈小刚的家长", ((TextView) user.front().findViewById(R.id.tv_sc_content)).getText().toString());
    }

    @Test
    public void groupInfoShowsTheMembersCreatorFirstAndOpensAMembersProfile() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        assertTrue(user.shows("3人"));
        // The creator 10001 comes first, then the members, then the add and del tiles.
        assertEquals(Arrays.asList("10001", "20001", "20002", "add", "del"), tiles());
        user.tap("赵小红的家长").front(FriendProfileActivity.class);
        assertEquals("20002", user.front().getIntent().getStringExtra("person_id"));
    }

    @Test
    public void renameStoresTheNewNameAndTheChatAndMyGroupsShowIt() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        user.tap("群聊名称").front(RenameGroupActivity.class);
        // Saving an empty name sets an error on the field instead of saving.
        user.type(R.id.name_edit_text, "").tap(R.id.btn_save);
        assertEquals("名字不能为空", String.valueOf(((EditText) user.front().findViewById(R.id.name_edit_text)).getError()));

        user.type(R.id.name_edit_text, "家委会").tap(R.id.btn_save);
        assertEquals("修改成功", user.waitForMessage());
        user.front(GroupProfileChatInfoActivity.class);
        assertTrue(user.shows("家委会"));
        // The new name reaches the server record, the chat title and, once it reloads, the list of
        // my groups.
        assertEquals("家委会", group().get("name"));
        user.pressBack().front(ChatDetailActivity.class);
        assertEquals("家委会", ((TextView) user.front().findViewById(com.valrivel.qrcode.R.id.title)).getText().toString());
        user.pressBack().front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the new name", () -> user.shows("家委会"));
    }

    @Test
    public void addingMembersPutsThemInTheGroup() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        user.tap("添加").front(GroupTreeActivity.class);
        user.waitFor("the groups", () -> user.shows("教师组"));
        assertTrue(user.shows("选择联系人"));
        // 王芳 is user 10002, a teacher not yet in the group, so the count goes from 3人 to 4人.
        user.tap("教师组").tap("王芳").tap(R.id.btn_ok);
        user.front(GroupProfileChatInfoActivity.class);
        user.waitFor("the new member", () -> user.shows("王芳"));
        assertTrue(user.shows("4人"));
        assertTrue(members().contains("10002"));
    }

    @Test
    public void addingSomeoneAlreadyInTheGroupShowsTheRefusalAndStays() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        user.tap("添加").front(GroupTreeActivity.class);
        user.waitFor("the groups", () -> user.shows("三年级(1)班"));
        // 赵小红的家长 is already a member, so the refusal shows, the picker stays in front and the
        // server keeps three members.
        user.tap("三年级(1)班").tap("赵小红的家长").tap(R.id.btn_ok);
        assertEquals("所选成员已在群中", user.waitForMessage());
        assertTrue(user.front() instanceof GroupTreeActivity);
        assertEquals(3, members().size());
    }

    @Test
    public void theCreatorRemovesAMember() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        // Tapping 删除 and then a member removes that member, while the del tile stays for further
        // removals.
        user.tap("删除").tap("赵小红的家长");
        assertEquals("已移除", user.waitForMessage());
        assertEquals(Arrays.asList("10001", "20001", "add", "del"), tiles());
        assertTrue(user.shows("2人"));
        assertEquals(Arrays.asList("10001", "20001"), members());
    }

    @Test
    public void unsavingDropsTheGroupFromMyGroups() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        // The group starts saved. This tap unsaves it both on the server, in saved_by, and in the
        // local GroupDao row, where save becomes 0.
        user.tap("保存到通讯录");
        user.waitFor("the server and the app's copy", () -> !Store.list(group(), "saved_by").contains("10001")
                && "0".equals(new GroupDao().findGroup(app(), GROUP).getSave()));
        // Two backs leave info and chat for the my-groups list, which reloads empty.
        user.pressBack().pressBack().front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the tip", () -> user.shows("暂无保存到通讯录的群组"));
    }

    @Test
    public void theNewMessageSwitchIsKeptPerGroup() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        // The preference key is built from the group id, so each group keeps its own switch, and
        // each tap flips the stored boolean.
        String key = MessageNotifySettings.getNewMessageKey(GROUP);
        user.tap("新消息通知");
        assertTrue(PreferencesUtils.getBoolean(app(), key));
        user.tap("新消息通知");
        assertFalse(PreferencesUtils.getBoolean(app(), key));
    }

    @Test
    public void theCreatorDeletesTheGroupAndTheChatCloses() {
        groupInfo(TEACHER, TEACHER_PWD, "");
        // For the creator this disbands the group, hence the 解散 prompt, and the server record is
        // then gone.
        user.tap("删除并退出");
        assertTrue(user.shows("确定解散该群组吗？"));
        user.tap("确定");
        assertEquals("该群已解散", user.waitForMessage());
        user.front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the tip", () -> user.shows("暂无保存到通讯录的群组"));
        assertNull(group());
    }

    @Test
    public void aMemberQuitsAndTheCreatorSeesTheGroupWithoutThem() {
        groupInfo(PARENT, PARENT_PWD, "家长");
        // A member's grid ends with the add tile and has no del tile.
        assertEquals(Arrays.asList("10001", "20001", "20002", "add"), tiles());
        user.tap("删除并退出");
        assertTrue(user.shows("确定退出该群组吗？"));
        user.tap("确定");
        assertEquals("已退出该群", user.waitForMessage());
        assertEquals(Arrays.asList("10001", "20002"), members());

        // Goes back to the main tabs, then logs out fully through settings so the teacher can sign
        // in on the same app.
        user.pressBack().pressBack();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").tap(R.id.logout_layout);
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.signIn(AppUser.AREA, TEACHER, TEACHER_PWD, "").throughGuide();
        user.openTab(R.id.main_tab_chat);
        user.tap("联系人").front(FriendsInMsgActivity.class);
        openGroupInfo();
        assertTrue(user.shows("2人"));
        assertEquals(Arrays.asList("10001", "20002", "add", "del"), tiles());
    }

    @Test
    public void aMemberWhoQuitsOnTheirPhoneLeavesTheCreatorsGroupInfoAfterTheUpdate() throws Exception {
        groupInfo(TEACHER, TEACHER_PWD, "");
        assertTrue(user.shows("3人"));
        // The server records directly that 20001 quit, as if from their own phone, and the app
        // reloads this on 更新.
        server.post("/api/group_quit", "user_id=20001&group_id=" + GROUP);
        // Three backs leave info, chat and my groups for the contact book with its 更新 button.
        user.pressBack().pressBack().pressBack().front(FriendsInMsgActivity.class);
        user.tap("更新");
        assertEquals("通讯录更新成功", user.waitForMessage());
        openGroupInfo();
        assertEquals(Arrays.asList("10001", "20002", "add", "del"), tiles());
        assertTrue(user.shows("2人"));
    }

    @Test
    public void aGroupRenamedOnAMembersPhoneIsRenamedHereByPush() throws Exception {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER, TEACHER_PWD, "").throughGuide();
        user.runServices();
        // Waits until the server sees 10001 connected, so the rename is pushed to a live client.
        user.waitFor("the push connection", () -> Push.online(server.server.store, "10001"));
        user.openTab(R.id.main_tab_chat);
        user.tap("联系人").front(FriendsInMsgActivity.class);
        user.tap("我的群组").front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the group", () -> user.shows("三(1)班家委会"));
        // The name is URL-encoded because it travels in a form body.
        server.post("/api/rename_group", "user_id=20001&group_id=" + GROUP + "&group_name=" + URLEncoder.encode("家委会", "UTF-8"));
        // The push updates the local group row, and reopening my groups then shows the new name.
        user.waitFor("the new name kept", () -> "家委会".equals(new GroupDao().findGroup(app(), GROUP).getGroupName()));
        user.pressBack().tap("我的群组").front(FriendsWoDeQunZuActivity.class);
        user.waitFor("the new name", () -> user.shows("家委会") && !user.shows("三(1)班家委会"));
    }

    private static List<String> sorted(List<String> l) {
        // Sorts a copy, so the server's list keeps its order.
        List<String> out = new ArrayList<>(l);
        Collections.sort(out);
        return out;
    }
}
