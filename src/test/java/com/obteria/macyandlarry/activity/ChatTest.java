package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.analytics.SocketConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import stubs.server.Messages;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chat, from the 消息 tab as a user goes, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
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

    /** Signs in, lets the push service run (it fetches what came while away) and opens the 消息 tab. */
    private void signInToMessages(String account, String password, String role) {
        if (user == null) user = AppUser.launch(null);
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        user.runServices();
        user.openTab(R.id.main_tab_chat);
    }

    private void logOut() throws InterruptedException {
        ListenterClient push = SocketConnector.getInstance().getSocketClient();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap(R.id.logout_layout);
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.front(SignInActivity.class);
        user.runServices();
        user.waitFor("the push connection to close", () -> push == null || push.isClosed());
        Thread.sleep(300);
        user.runServices(); // the closed connection found no user and stopped the push service again
    }

    private List<Map<String, Object>> stored() {
        return server.server.store.messages;
    }

    private Map<String, Object> last() {
        return stored().get(stored().size() - 1);
    }

    private String text() {
        return ((EditText) user.front().findViewById(R.id.et_msg)).getText().toString();
    }

    /** Whether a view with that id shows (a bubble's sending or failed mark). */
    private static boolean shown(View v, int id) {
        if (!v.isShown()) return false;
        if (v.getId() == id) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shown(((ViewGroup) v).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    /** What another account's phone asks of the server meanwhile. */
    private String otherPhone(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.server.base() + path).openConnection(java.net.Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aTextSentToAParentReachesHerListAndChat() throws Exception {
        signInToMessages("zhangming", "123456", "");
        user.tap(R.id.item_chat);
        user.waitFor("the classes", () -> user.front() instanceof GroupTreeActivity && user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("李小明的家长").tap(R.id.btn_ok);
        user.front(ChatDetailActivity.class);
        user.type(R.id.et_msg, "  你好，李小明的家长  ").tap(R.id.btn_send);
        user.waitFor("the server's copy", () -> stored().size() == 13 && user.shows("你好，李小明的家长"));
        assertEquals("你好，李小明的家长", last().get("content"));
        assertEquals(List.of("20001"), last().get("user_ids"));
        assertEquals("", text());
        user.tap(R.id.image_btn_left);
        logOut();

        signInToMessages("13900000001", "654321", "家长");
        user.waitFor("the new conversation", () -> user.shows("你好，李小明的家长") && user.shows("张明") && user.shows("1"));
        user.tap("你好，李小明的家长");
        user.front(ChatDetailActivity.class);
        assertTrue(user.describe(), user.shows("张明"));
        assertTrue(user.describe(), user.shows("你好，李小明的家长"));
        user.tap(R.id.image_btn_left);
        user.waitFor("the conversation read", () -> !user.shows("1"));
    }

    @Test
    public void anEmptyTextIsRefusedAndALongOneIsCutTo500() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        user.tap("好，周五前把教案给我看看。").front(ChatDetailActivity.class);
        user.type(R.id.et_msg, "   ").tap(R.id.btn_send);
        assertEquals("消息不能为空", user.waitForMessage());
        assertEquals(12, stored().size());
        user.type(R.id.et_msg, "");
        ((EditText) user.front().findViewById(R.id.et_msg)).getText().append("好".repeat(520));
        assertEquals("最多输入500个字", user.waitForMessage());
        assertEquals(500, text().length());
        user.tap(R.id.btn_send);
        user.waitFor("the server's copy", () -> stored().size() == 13);
        assertEquals("好".repeat(500), last().get("content"));
        assertEquals(List.of("10002"), last().get("user_ids"));
    }

    @Test
    public void olderMessagesPageInTenAtATimeAndTheChatIsMarkedRead() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation with 6 unread", () -> user.shows("好，周五前把教案给我看看。") && user.shows("6"));
        user.tap("好，周五前把教案给我看看。").front(ChatDetailActivity.class);
        ListView list = ((PullToRefreshListView) user.front().findViewById(R.id.msg_list)).getRefreshableView();
        user.waitFor("the newest ten", () -> list.getAdapter().getCount() == 10 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertFalse(user.describe(), user.shows("王老师好，明天的教研活动几点开始？"));
        user.scrollTo("需要准备什么材料吗？").dragDown(R.id.msg_list);
        user.waitFor("all twelve", () -> list.getAdapter().getCount() == 12 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        user.tap(R.id.image_btn_left);
        user.waitFor("the conversation read", () -> !user.shows("6"));
    }

    @Test
    public void copyDeleteAndForwardFromTheLongPressMenu() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        user.tap("好，周五前把教案给我看看。").front(ChatDetailActivity.class);
        user.longPress("带上本学期的教案就行。").tap("复制");
        assertEquals("复制成功", user.waitForMessage());
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("带上本学期的教案就行。", clip.getPrimaryClip().getItemAt(0).getText().toString());

        user.longPress("好的，谢谢。").tap("删除");
        assertEquals("删除成功", user.waitForMessage());
        assertFalse(user.describe(), user.shows("好的，谢谢。"));

        user.longPress("需要准备什么材料吗？").tap("转发");
        user.waitFor("the classes", () -> user.front() instanceof GroupTreeActivity && user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("赵小红的家长").tap(R.id.btn_ok);
        assertEquals("转发成功", user.waitForMessage());
        user.front(ChatDetailActivity.class);
        assertEquals("需要准备什么材料吗？", last().get("content"));
        assertEquals("10001", last().get("sender_id"));
        assertEquals(List.of("20002"), last().get("user_ids"));
    }

    @Test
    public void aGroupMessageRefusedAfterRemovalIsResentAfterRejoining() throws Exception {
        Messages.send(server.server.store, "10001", 1, List.of(), List.of("60001"), Map.of("content", "明晚七点家委会开会"));
        signInToMessages("13900000001", "654321", "家长");
        user.waitFor("the group conversation", () -> user.shows("张明:明晚七点家委会开会") && user.shows("三(1)班家委会"));
        user.tap("张明:明晚七点家委会开会").front(ChatDetailActivity.class);
        otherPhone("/api/group_deleteMember", "user_id=10001&group_id=60001&member_id=20001");
        user.type(R.id.et_msg, "收到，准时参加").tap(R.id.btn_send);
        assertEquals("发送失败:您不在该群中", user.waitForMessage());
        assertTrue(shown(user.front().getWindow().getDecorView(), R.id.chat_state_failed));
        assertEquals(13, stored().size());

        otherPhone("/api/groupjoin", "user_id=10001&group_id=60001&member_ids=20001");
        user.longPress("收到，准时参加").tap("重发");
        user.waitFor("the resend", () -> stored().size() == 14 && !shown(user.front().getWindow().getDecorView(), R.id.chat_state_sending));
        assertEquals("收到，准时参加", last().get("content"));
        assertEquals(List.of("60001"), last().get("group_ids"));
        user.longPress("收到，准时参加");
        assertTrue(user.describe(), user.shows("转发"));
        assertFalse(user.describe(), user.shows("重发"));
    }

    @Test
    public void anAtInAGroupPicksAMember() {
        Messages.send(server.server.store, "20002", 1, List.of(), List.of("60001"), Map.of("content", "张老师，周五有空吗？"));
        signInToMessages("zhangming", "123456", "");
        user.waitFor("the group conversation", () -> user.shows("赵小红的家长:张老师，周五有空吗？"));
        user.tap("赵小红的家长:张老师，周五有空吗？").front(ChatDetailActivity.class);
        user.type(R.id.et_msg, "好的，");
        EditText input = (EditText) user.front().findViewById(R.id.et_msg);
        input.setSelection(input.length());
        input.getText().insert(input.getSelectionStart(), "@");
        user.idle();
        user.front(AtPersonActivity.class);
        user.waitFor("the members", () -> user.shows("赵小红的家长"));
        user.tap("赵小红的家长");
        user.front(ChatDetailActivity.class);
        assertEquals("好的，@赵小红的家长 ", text());
        user.tap(R.id.btn_send);
        user.waitFor("the server's copy", () -> stored().size() == 14);
        assertEquals("好的，@赵小红的家长", last().get("content"));
        assertTrue(Messages.receivers(server.server.store, last()).containsAll(List.of("20001", "20002")));
    }

    @Test
    public void longPressingAConversationDeletesIt() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        user.longPress("好，周五前把教案给我看看。");
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("删除成功", user.waitForMessage());
        user.quit();
        user = AppUser.launch(null);
        user.openTab(R.id.main_tab_chat);
        assertFalse(user.describe(), user.shows("好，周五前把教案给我看看。"));
        assertTrue(user.describe(), user.shows("发消息"));
    }
}
