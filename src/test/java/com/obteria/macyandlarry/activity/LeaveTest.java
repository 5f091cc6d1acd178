/*
 * Drives leave requests between a parent account and a class-teacher account through the stub
 * server. Requests are either filed through LeavePublishActivity or posted straight to the server
 * by otherPhone, as if sent from another device. LeaveHistoryActivity's list is then read row by
 * row and compared with whole expected strings joining sender, reason, time span, state and any
 * decision comment. Times are set through the dialog a row opens, which is found by searching
 * dialog view trees for a DatePicker. The process is ended both before and after each test, so
 * every test starts with empty stores.
 */
package com.obteria.macyandlarry.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.activity.leave.LeavePublishActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leave requests, from the launcher as a parent and a class teacher go, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
    /**
     * The content posted from another phone; the list shows its start and end fields formatted as
     * in the expected rows.
     */
    private static final String REQUEST = "{\"subject\":\"请假\",\"content\":\"家里有事\",\"url\":[],"
            + "\"leavestarttime\":\"202503110800\",\"leaveendtime\":\"202503121200\"}";

    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        // a late thread of the previous test may have reopened the app's stores on that test's files
        AppUser.endProcess();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /**
     * Both accounts here sign in with an empty role.
     */
    private void signIn(String account, String password) {
        if (user == null) user = AppUser.launch(null);
        user.signIn(AppUser.AREA, account, password, "").throughGuide();
        user.runServices().waitForPushLogin();
    }

    /** The parent's list, from the 请假 header of the 消息 tab. */
    private void openParentList() {
        signIn("lixiaoming_jz", "654321");
        user.openTab(R.id.main_tab_chat);
        user.tap("请假");
        user.front(LeaveHistoryActivity.class);
    }
    /** The rows of the leave list. */
    private List<String> rows() {
        ListView list = (ListView) user.front(LeaveHistoryActivity.class).findViewById(R.id.lv_leave);
        List<String> out = new ArrayList<>();
        // String.valueOf turns a null item into "null" instead of throwing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private List<String> rowsOnceShown() {
        // Waits until the loading text is gone, so that an adapter still empty while loading is
        // not taken for an empty list.
        user.waitFor("the list", () -> user.front() instanceof LeaveHistoryActivity && !user.shows("请稍候…"));
        return rows();
    }

    /** Picks a date and time in the picker that the row with that id opens. */
    private void pickTime(int row, int year, int month, int day, int hour, int minute) {
        user.tap(row);
        user.waitFor("the date picker", () -> picker() != null);
        AlertDialog d = picker();
        ((DatePicker) find(d.getWindow().getDecorView(), DatePicker.class)).updateDate(year, month - 1, day);
        TimePicker t = (TimePicker) find(d.getWindow().getDecorView(), TimePicker.class);
        t.setCurrentHour(hour);
        t.setCurrentMinute(minute);
        // Confirms with the positive button, then idles the looper so the row's text is updated
        // before the next step.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        user.idle();
    }

    /** The shown dialog that holds a date picker. */
    private static AlertDialog picker() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Shown dialogs can include ones already closed; checking isShowing keeps an earlier
            // picker from being returned.
            if (d.isShowing() && find(d.getWindow().getDecorView(), DatePicker.class) != null) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first match in child order, or null when none exists.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private String shown(int id) {
        return ((TextView) user.front().findViewById(id)).getText().toString();
    }

    private Map<String, Object> lastStored() {
        List<Map<String, Object>> all = server.server.store.messages;
        // Throws when nothing is stored yet.
        return all.get(all.size() - 1);
    }

    /** What another phone asks of the server meanwhile. */
    private String otherPhone(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // Params alternate name and value, and values are URL-encoded: ("a","1","b","x y") gives
        // "a=1&b=x+y". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return server.post(path, form.toString());
    }

    /** 李小明的家长 asks 张明 for leave from another phone; the request's id. */
    private String requestFromAnotherPhone() throws Exception {
        // Type 8 is the type the tests check for a leave request.
        otherPhone("/api/send_message", "user_id", "20001", "user_name", "lixiaoming_jz", "receiver_id", "10001",
                "receiver_type", "1", "message_type", "8", "text", REQUEST, "school_id", "1001");
        // The request just posted is the last one stored, so its id is returned.
        return String.valueOf(lastStored().get("id"));
    }

    @Test
    public void aParentAsksTheClassTeacherForLeaveWithAPicture() throws Exception {
        openParentList();
        assertEquals(List.of(), rowsOnceShown());
        // An empty list shows its placeholder text.
        assertTrue(user.shows("暂无请假记录"));
        user.tap(R.id.btn_right).front(LeavePublishActivity.class);
        // The receiver is preset to the class teacher.
        assertEquals("张明", shown(R.id.tv_sc_content));
        user.type(R.id.et_edit_message, "孩子发烧，请假一天");
        // Storage permissions are granted before the album is opened.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.tap("图片").tap("从相册选择");
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/病历.jpg");
        photo.getParentFile().mkdirs();
        // Writes a small real JPEG, then answers the picker intent with its file URI.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        user.answerOutside(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        pickTime(R.id.layout_leave_start_time, 2025, 3, 10, 8, 0);
        pickTime(R.id.layout_leave_end_time, 2025, 3, 10, 17, 30);
        user.tap("发送");
        assertEquals("请假条已发送给：张明", user.waitForMessage());
        // One attached picture adds its count after the reason.
        assertEquals(List.of("张明\n孩子发烧，请假一天（图片1张）\n2025-03-10 08:00 ~ 2025-03-10 17:30  待审批"), rowsOnceShown());
        Map<String, Object> stored = lastStored();
        assertEquals(8, stored.get("type"));
        assertEquals(List.of("10001"), stored.get("user_ids"));
        // The stored content points the picture at a cache source_url.
        assertTrue(String.valueOf(stored.get("content")), String.valueOf(stored.get("content")).contains("\"source_url\":\"/cache?file"));
    }

    @Test
    public void theClassTeacherRefusesWithACommentAndTheParentSeesIt() throws Exception {
        requestFromAnotherPhone();
        signIn("zhangming", "123456");
        user.openTab(R.id.main_tab_zy);
        user.tap("批假");
        String row = "李小明的家长\n家里有事\n2025-03-11 08:00 ~ 2025-03-12 12:00  待审批";
        assertEquals(List.of(row), rowsOnceShown());
        user.tapRow(row);
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText("请补交医院证明");
        user.tap("驳回");
        String refused = "李小明的家长\n家里有事\n2025-03-11 08:00 ~ 2025-03-12 12:00  已驳回\n张明：请补交医院证明";
        user.waitFor("the decision", () -> rows().equals(List.of(refused)));
        user.tapRow(refused);
        // After the decision, reopening the row offers no approve action.
        assertFalse("a decided request is not decided again", user.shows("批准"));
        user.pressBack();
        user.logOut();

        openParentList();
        // The parent's row names the teacher instead of the sender.
        assertEquals(List.of("张明\n家里有事\n2025-03-11 08:00 ~ 2025-03-12 12:00  已驳回\n张明：请补交医院证明"), rowsOnceShown());
    }

    @Test
    public void theTeachersDecisionReachesTheParentsOpenList() throws Exception {
        String id = requestFromAnotherPhone();
        openParentList();
        assertEquals(List.of("张明\n家里有事\n2025-03-11 08:00 ~ 2025-03-12 12:00  待审批"), rowsOnceShown());
        // Approval posted from elsewhere, which the parent's already open list must pick up
        // without reopening.
        otherPhone("/api/leave_post_statu", "message_id", id, "type", "1");
        user.waitFor("the approval", () -> rows().equals(List.of("张明\n家里有事\n2025-03-11 08:00 ~ 2025-03-12 12:00  已批准")));
    }

    @Test
    public void aDraftKeepsItsTextAndTimes() {
        openParentList();
        user.tap(R.id.btn_right).front(LeavePublishActivity.class);
        user.type(R.id.et_edit_message, "去医院复查");
        pickTime(R.id.layout_leave_start_time, 2025, 3, 12, 13, 30);
        pickTime(R.id.layout_leave_end_time, 2025, 3, 12, 17, 0);
        // Going back with content saves a draft.
        user.pressBack();
        assertEquals("请假草稿已保存", user.waitForMessage());
        user.front(LeaveHistoryActivity.class);
        user.tap(R.id.btn_right).front(LeavePublishActivity.class);
        assertEquals("去医院复查", shown(R.id.et_edit_message));
        assertEquals("2025-03-12 13:30", shown(R.id.tv_start_time));
        assertEquals("2025-03-12 17:00", shown(R.id.tv_end_time));
        user.tap("发送");
        assertEquals("请假条已发送给：张明", user.waitForMessage());
        // The stored start field keeps the time chosen before the draft was saved.
        assertTrue(String.valueOf(lastStored().get("content")).contains("\"leavestarttime\":\"202503121330\""));
    }

    @Test
    public void aRequestNeedsAReasonAndAnEndAfterItsStart() {
        openParentList();
        user.tap(R.id.btn_right).front(LeavePublishActivity.class);
        // The count before sending, used to prove that nothing was stored.
        int stored = server.server.store.messages.size();
        pickTime(R.id.layout_leave_start_time, 2025, 3, 12, 8, 0);
        pickTime(R.id.layout_leave_end_time, 2025, 3, 12, 12, 0);
        user.tap("发送");
        assertEquals("内容不能为空", user.waitForMessage());
        user.type(R.id.et_edit_message, "看牙");
        // An end equal to the start is refused as well, not only an end before it.
        pickTime(R.id.layout_leave_end_time, 2025, 3, 12, 8, 0);
        user.tap("发送");
        assertEquals("未填写请假时间或结束时间早于开始时间", user.waitForMessage());
        assertEquals(stored, server.server.store.messages.size());
        user.front(LeavePublishActivity.class);
    }
}
