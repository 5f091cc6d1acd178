/*
 * Tests chat end to end: each test signs in through the real screens, lets the push service fetch
 * stored messages, opens the 消息 tab, and then acts as a user. The stub's message list is what the
 * assertions check. The seed holds 12 messages, so one send makes 13, and a Messages.send before
 * sign-in raises the starting count to 13. Other phones are imitated in two ways: by writing into
 * the store with Messages.send, or by posting to the stub with server.post. Helpers find bubbles
 * and their marks by walking the visible views of the current screen's message list.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.obteria.macyandlarry.util.audiorecord.MediaRecordFunc;
import com.obteria.macyandlarry.config.PermissionConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javax.imageio.ImageIO;

import java.util.List;
import java.util.Map;

import stubs.server.Messages;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat, from the 消息 tab as a user goes, against stubs/server and its push socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        AppUser.endProcess(); // what an earlier test class left open (the stored Domain of its server)
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /** Signs in, lets the push service run until what came while away is stored, and opens the 消息 tab. */
    private void signInToMessages(String account, String password, String role) {
        // Reuses the launched app when a test signs in a second account after logOut.
        if (user == null) user = AppUser.launch(null);
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        user.runServices().waitForPushLogin();
        user.openTab(R.id.main_tab_chat);
    }

    /** Taps the conversation row that shows that text and waits for the chat's messages. */
    private void openChat(String row) {
        user.tap(row).front(ChatDetailActivity.class);
        // The pull-to-refresh wrapper holds the real ListView. Its header and footer rows count in
        // the adapter, so a message has loaded only when the count exceeds them.
        ListView list = ((PullToRefreshListView) user.front().findViewById(R.id.msg_list)).getRefreshableView();
        user.waitFor("the messages", () -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
    }
    private List<Map<String, Object>> stored() {
        // Returns the stub's live list, so each call sees messages added since; the waits below
        // poll its size.
        return server.server.store.messages;
    }

    private Map<String, Object> last() {
        // Throws on an empty store. Every caller reads it only after a send has been waited for.
        return stored().get(stored().size() - 1);
    }

    private String text() {
        return ((EditText) user.front().findViewById(R.id.et_msg)).getText().toString();
    }

    /** Whether a view with that id shows (a bubble's sending or failed mark). */
    private static boolean shown(View v, int id) {
        // A hidden view stops the walk, so hidden subtrees are never searched.
        if (!v.isShown()) return false;
        if (v.getId() == id) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shown(((ViewGroup) v).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    @Test
    public void aTextSentToAParentReachesHerListAndChat() throws Exception {
        signInToMessages("zhangming", "123456", "");
        user.tap(R.id.item_chat);
        user.waitFor("the classes", () -> user.front() instanceof GroupTreeActivity && user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("李小明的家长").tap(R.id.btn_ok);
        user.front(ChatDetailActivity.class);
        user.type(R.id.et_msg, "  你好，李小明的家长  ").tap(R.id.btn_send);
        // 13 is the seed's 12 plus this send. The bubble shows the text without its surrounding
        // spaces, and the stored content below is trimmed too.
        user.waitFor("the server's copy", () -> stored().size() == 13 && user.shows("你好，李小明的家长"));
        assertEquals("你好，李小明的家长", last().get("content"));
        // user_ids holds only the one receiver picked in the class tree.
        assertEquals(List.of("20001"), last().get("user_ids"));
        // Sending clears the input.
        assertEquals("", text());
        user.tap(R.id.image_btn_left);
        // Signing out keeps the same launched app, so the next signInToMessages reuses user.
        user.logOut();

        signInToMessages("13900000001", "654321", "家长");
        // The 1 is the unread count on the new conversation row. It must disappear once the chat
        // has been opened and left.
        user.waitFor("the new conversation", () -> user.shows("你好，李小明的家长") && user.shows("张明") && user.shows("1"));
        openChat("你好，李小明的家长");
        assertTrue(user.describe(), user.shows("张明"));
        assertTrue(user.describe(), user.shows("你好，李小明的家长"));
        user.tap(R.id.image_btn_left);
        user.waitFor("the conversation read", () -> !user.shows("1"));
    }

    @Test
    public void anEmptyTextIsRefusedAndALongOneIsCutTo500() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        openChat("好，周五前把教案给我看看。");
        // A text of spaces counts as empty: a toast shows and the store stays at the seed's 12.
        user.type(R.id.et_msg, "   ").tap(R.id.btn_send);
        assertEquals("消息不能为空", user.waitForMessage());
        assertEquals(12, stored().size());
        user.type(R.id.et_msg, "");
        ((EditText) user.front().findViewById(R.id.et_msg)).getText().append("好".repeat(520));
        assertEquals("最多输入500个字", user.waitForMessage());
        assertEquals(500, text().length());
        user.tap(R.id.btn_send);
        // The shortened text is what gets sent, so the stored content is 500 characters long.
        user.waitFor("the server's copy", () -> stored().size() == 13);
        assertEquals("好".repeat(500), last().get("content"));
        assertEquals(List.of("10002"), last().get("user_ids"));
    }

    @Test
    public void olderMessagesPageInTenAtATimeAndTheChatIsMarkedRead() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation with 6 unread", () -> user.shows("好，周五前把教案给我看看。") && user.shows("6"));
        openChat("好，周五前把教案给我看看。");
        ListView list = ((PullToRefreshListView) user.front().findViewById(R.id.msg_list)).getRefreshableView();
        // The conversation has twelve messages but only the newest ten load first, so the oldest
        // one is not yet shown.
        user.waitFor("the newest ten", () -> list.getAdapter().getCount() == 10 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertFalse(user.describe(), user.shows("王老师好，明天的教研活动几点开始？"));
        // Dragging down with the top rows in view loads the next page, which holds the remaining
        // two.
        user.scrollTo("需要准备什么材料吗？").dragDown(R.id.msg_list);
        user.waitFor("all twelve", () -> list.getAdapter().getCount() == 12 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        user.tap(R.id.image_btn_left);
        // The row's unread count of 6 disappears once the chat has been left.
        user.waitFor("the conversation read", () -> !user.shows("6"));
    }

    @Test
    public void copyDeleteAndForwardFromTheLongPressMenu() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        openChat("好，周五前把教案给我看看。");
        user.longPress("带上本学期的教案就行。").tap("复制");
        assertEquals("复制成功", user.waitForMessage());
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the bubble's exact text.
        assertEquals("带上本学期的教案就行。", clip.getPrimaryClip().getItemAt(0).getText().toString());

        user.longPress("好的，谢谢。").tap("删除");
        assertEquals("删除成功", user.waitForMessage());
        assertFalse(user.describe(), user.shows("好的，谢谢。"));

        user.longPress("需要准备什么材料吗？").tap("转发");
        user.waitFor("the classes", () -> user.front() instanceof GroupTreeActivity && user.shows("三年级(1)班"));
        // Forwarding to a new receiver adds a store entry whose sender is the signed-in account.
        user.tap("三年级(1)班").tap("赵小红的家长").tap(R.id.btn_ok);
        assertEquals("转发成功", user.waitForMessage());
        user.front(ChatDetailActivity.class);
        assertEquals("需要准备什么材料吗？", last().get("content"));
        assertEquals("10001", last().get("sender_id"));
        assertEquals(List.of("20002"), last().get("user_ids"));
    }

    @Test
    public void aGroupMessageRefusedAfterRemovalIsResentAfterRejoining() throws Exception {
        // The group message is put in the store before sign-in, so the push fetch delivers it and
        // the store starts at 13.
        Messages.send(server.server.store, "10001", 1, List.of(), List.of("60001"), Map.of("content", "明晚七点家委会开会"));
        signInToMessages("13900000001", "654321", "家长");
        user.waitFor("the group conversation", () -> user.shows("张明:明晚七点家委会开会") && user.shows("三(1)班家委会"));
        openChat("张明:明晚七点家委会开会");
        // Another phone removes the signed-in account from the group while the chat is open. The
        // request goes straight to the stub, not through the app.
        server.post("/api/group_deleteMember", "user_id=10001&group_id=60001&member_id=20001");
        user.type(R.id.et_msg, "收到，准时参加").tap(R.id.btn_send);
        assertEquals("发送失败:您不在该群中", user.waitForMessage());
        // The refused bubble keeps its failed mark on screen.
        assertTrue(shown(user.front().getWindow().getDecorView(), R.id.chat_state_failed));
        // The refused send is not stored.
        assertEquals(13, stored().size());

        server.post("/api/groupjoin", "user_id=10001&group_id=60001&member_ids=20001");
        user.longPress("收到，准时参加").tap("重发");
        // After rejoining, the resend becomes entry 14 and the bubble loses its sending mark.
        user.waitFor("the resend", () -> stored().size() == 14 && !shown(user.front().getWindow().getDecorView(), R.id.chat_state_sending));
        assertEquals("收到，准时参加", last().get("content"));
        assertEquals(List.of("60001"), last().get("group_ids"));
        // Once the message is sent, the long-press menu offers 转发 and no longer 重发.
        user.longPress("收到，准时参加");
        assertTrue(user.describe(), user.shows("转发"));
        assertFalse(user.describe(), user.shows("重发"));
    }

    @Test
    public void anAtInAGroupPicksAMember() {
        Messages.send(server.server.store, "20002", 1, List.of(), List.of("60001"), Map.of("content", "张老师，周五有空吗？"));
        signInToMessages("zhangming", "123456", "");
        user.waitFor("the group conversation", () -> user.shows("赵小红的家长:张老师，周五有空吗？"));
        openChat("赵小红的家长:张老师，周五有空吗？");
        user.type(R.id.et_msg, "好的，");
        EditText input = (EditText) user.front().findViewById(R.id.et_msg);
        input.setSelection(input.length());
        // Inserting @ at the cursor in one edit is what opens the member picker, and idle lets
        // that screen start.
        input.getText().insert(input.getSelectionStart(), "@");
        user.idle();
        user.front(AtPersonActivity.class);
        user.waitFor("the members", () -> user.shows("赵小红的家长"));
        user.tap("赵小红的家长");
        user.front(ChatDetailActivity.class);
        // The picker puts the member's name after the @ with a trailing space. The stored content
        // below has that space trimmed.
        assertEquals("好的，@赵小红的家长 ", text());
        user.tap(R.id.btn_send);
        user.waitFor("the server's copy", () -> stored().size() == 14);
        assertEquals("好的，@赵小红的家长", last().get("content"));
        // The stub works out the receivers from the group, and both accounts must be among them.
        assertTrue(Messages.receivers(server.server.store, last()).containsAll(List.of("20001", "20002")));
    }

    @Test
    public void longPressingAConversationDeletesIt() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        user.longPress("好，周五前把教案给我看看。");
        // tap finds views by their text, so the dialog's positive button is found through the text
        // it shows.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("删除成功", user.waitForMessage());
        user.quit();
        // Relaunching rebuilds the conversation list, so the row stays gone only if the deletion
        // was kept. An empty list shows 发消息.
        user = AppUser.launch(null);
        user.openTab(R.id.main_tab_chat);
        assertFalse(user.describe(), user.shows("好，周五前把教案给我看看。"));
        assertTrue(user.describe(), user.shows("发消息"));
    }

    /** A picture file as the gallery holds it. */
    private static File picture(String name, Color color) throws Exception {
        // A 64 by 48 image in one colour, written as JPEG into the external cache directory that
        // the picked URIs point to.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        File f = new File(app().getExternalCacheDir(), name);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    @Test
    public void twoPicturesFromTheGalleryAreUploadedAndSentAndOpenInTheViewer() throws Exception {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        openChat("好，周五前把教案给我看看。");
        // The read permission is granted before the photo button is tapped.
        shadowOf(app()).grantPermissions(PermissionConfig.READ_STORAGE_PERMISSIONS);
        user.tap(R.id.btn_more).tap(R.id.rl_photo);
        // A multi-select result carries its URIs in ClipData: newRawUri gives the first item, and
        // the second is added after it.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(picture("a.jpg", Color.RED)));
        picked.addItem(new ClipData.Item(Uri.fromFile(picture("b.jpg", Color.BLUE))));
        Intent chosen = new Intent();
        chosen.setClipData(picked);
        user.answerOutside(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, chosen);
        // Each picture is its own message, so two pictures bring the seed's 12 to 14.
        user.waitFor("two pictures sent", () -> stored().size() == 14 && !shown(user.front().getWindow().getDecorView(), R.id.chat_state_sending)
                && lastRowOrNull(R.id.chat_image) != null);
        // Entries 12 and 13 are the new ones. Each must have type 2, and both of its image URLs
        // must name uploaded files once the /cache?file= prefix is removed.
        for (Map<String, Object> m : stored().subList(12, 14)) {
            assertEquals(2, m.get("type"));
            assertTrue(server.server.store.files.containsKey(((String) m.get("source_image_url")).replace("/cache?file=", "")));
            assertTrue(server.server.store.files.containsKey(((String) m.get("thumb_image_url")).replace("/cache?file=", "")));
        }
        ImageView bubble = (ImageView) lastRow(R.id.chat_image);
        bubble.performClick();
        user.idle();
        user.front(ImageViewPagerActivity.class);
        assertTrue(user.describe(), user.shows("1/1"));
        shadowOf(app()).grantPermissions(PermissionConfig.WRITE_STORAGE_PERMISSIONS);
        user.tap(R.id.iv_savetolocal);
        String saved = user.waitForMessage();
        // The toast's text after its nine-character prefix is the saved file's path, and that file
        // must not be empty.
        assertTrue(saved, saved.startsWith("图片已成功保存至:") && new File(saved.substring(9)).length() > 0);
        user.tap(R.id.iv_savetolocal);
        // A second save of the same picture gives the same message and the same path.
        assertEquals(saved, user.waitForMessage());
    }

    @Test
    public void aVoiceHeldAndReleasedIsSentAndPlaysOnATap() throws Exception {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        openChat("好，周五前把教案给我看看。");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user.tap(R.id.btn_voice);
        View talk = user.front().findViewById(R.id.img_btn_voice);
        long t = SystemClock.uptimeMillis();
        // Pressing the talk button starts recording, and the release hint shows while it is held.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        user.idle();
        assertTrue(user.describe(), user.shows(app().getString(R.string.release_to_cancle)));
        // the microphone stand-in records into the file the recorder was given
        Field output = MediaRecordFunc.class.getDeclaredField("audioFilePath");
        output.setAccessible(true);
        // The recorder's path is private, so reflection reads it to compare the recorded file with
        // the upload.
        String recorded = (String) output.get(MediaRecordFunc.getInstance());
        // Advances the looper clock three seconds so the release at t + 3000 ends a recording that
        // has a length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, 10, 0));
        user.waitFor("the voice sent", () -> stored().size() == 13 && !shown(user.front().getWindow().getDecorView(), R.id.chat_state_sending));
        assertEquals(3, last().get("type"));
        // Type 3 is the voice entry, and the stub's stored upload must match the recorded file
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(recorded)), server.server.store.files.get(((String) last().get("audio_path")).replace("/cache?file=", "")));
        assertTrue(user.describe(), user.shows(app().getString(R.string.press_to_talk)));

        ImageButton voice = (ImageButton) lastRow(R.id.chat_voice);
        // Registers the stub's audio URL with ShadowMediaPlayer as 3000 ms long with no
        // preparation delay, so the tap can start playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.server.base() + last().get("audio_path")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        voice.performClick();
        user.waitFor("the voice playing", () -> voice.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) voice.getDrawable()).isRunning());
    }

    /** The view with that id in the lowest chat row that shows one. */
    private View lastRow(int id) {
        View v = lastRowOrNull(id);
        if (v == null) throw new AssertionError("no row shows " + app().getResources().getResourceEntryName(id));
        return v;
    }

    private View lastRowOrNull(int id) {
        ListView list = ((PullToRefreshListView) user.front().findViewById(R.id.msg_list)).getRefreshableView();
        // Walks the list's children from the bottom up, so the lowest visible row with that id is
        // returned. Only rows that are currently laid out are searched.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    @Test
    public void theAvatarsAndTheRightButtonOpenTheProfiles() {
        signInToMessages("zhangming", "123456", "");
        user.waitFor("王芳's conversation", () -> user.shows("好，周五前把教案给我看看。"));
        openChat("好，周五前把教案给我看看。");
        user.tap(R.id.image_btn_right);
        // The right button opens the chat partner's profile, passing person_id 10002.
        assertEquals("10002", user.front(FriendProfileChatInfoActivity.class).getIntent().getStringExtra("person_id"));
        user.pressBack();
        user.front(ChatDetailActivity.class);
        // Scrolling makes the partner's message the lowest row that shows a left avatar.
        user.scrollTo("可以，我准备一下。");
        lastRow(R.id.chat_avatar_left).performClick();
        user.idle();
        user.front(FriendProfileActivity.class);
        assertTrue(user.describe(), user.shows("王芳"));

        user.pressBack().front(ChatDetailActivity.class);
        // The right avatar belongs to the signed-in account's own bubbles.
        lastRow(R.id.chat_avatar_right).performClick();
        user.idle();
        user.front(FriendProfileActivity.class);
        // one's own profile has no 发消息 and no call
        assertTrue(user.describe(), user.shows("张明") && !user.front().findViewById(R.id.operate_btn).isShown());
    }

    @Test
    public void aPushedNoticeShowsInTheListAndItsRowOpensTheNotices() {
        signInToMessages("13900000001", "654321", "家长");
        // This message of type 6 is sent after sign-in, so it arrives over the push socket while
        // the tab is open. The row shows the inner content field of the JSON.
        Messages.send(server.server.store, "10001", 6, List.of("20001"), List.of(), Map.of("content", "{\"title\":\"家长会通知\",\"content\":\"周五下午三点开家长会\"}"));
        user.waitFor("the notice row", () -> user.shows("张明:周五下午三点开家长会") && user.shows("消息中心"));
        user.tap("张明:周五下午三点开家长会");
        assertEquals(6, user.front(NoticesActivity.class).getIntent().getIntExtra("message_type", 0));
    }

    @Test
    public void theHeaderRowsOpenTheirScreens() {
        signInToMessages("zhangming", "123456", "");
        user.tap(R.id.ll_school_number).front(SchoolNoAttentionListActivity.class);
        user.pressBack();
        user.tap(R.id.ll_jiatiao);
        // The leave row opens LeaveHistoryActivity with the title 批假.
        assertEquals("批假", user.front(com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity.class).getIntent().getStringExtra("title"));
        user.pressBack();
        user.tap(R.id.ll_contact).front(FriendsInMsgActivity.class);
        user.pressBack();
        user.tap(R.id.ll_class_spaces);
        // The class-spaces row opens BJQActivity with message_type 10016.
        assertEquals(10016, user.front(com.obteria.macyandlarry.activity.messages.BJQActivity.class).getIntent().getIntExtra("message_type", 0));
    }
}
