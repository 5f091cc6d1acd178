package com.obteria.macyandlarry.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.obteria.macyandlarry.AppUser.app;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Leave requests, from the launcher as a parent and a teacher go, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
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

    private void signIn(String account, String password) {
        if (user == null) user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, account, password, "").throughGuide();
        user.runServices();
    }

    /** The rows of the leave list. */
    private List<String> rows() {
        ListView list = (ListView) user.front(LeaveHistoryActivity.class).findViewById(R.id.lv_leave);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    /** Picks a date and time in the picker that the row with that id opens. */
    private void pickTime(int row, int year, int month, int day, int hour, int minute) {
        user.tap(row);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) find(d.getWindow().getDecorView(), DatePicker.class)).updateDate(year, month - 1, day);
        TimePicker t = (TimePicker) find(d.getWindow().getDecorView(), TimePicker.class);
        t.setCurrentHour(hour);
        t.setCurrentMinute(minute);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        user.idle();
    }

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

    @Test
    public void aParentAsksTheClassTeacherForLeave() throws Exception {
        signIn("lixiaoming_jz", "654321");
        user.openTab(R.id.main_tab_chat);
        user.tap("请假");
        user.front(LeaveHistoryActivity.class);
        System.out.println(user.describe());
        user.tap(R.id.btn_right);
        user.front(LeavePublishActivity.class);
        System.out.println(user.describe());
        user.type(R.id.et_edit_message, "孩子发烧，请假一天");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.tap("图片").tap("从相册选择");
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/病历.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        user.answerOutside(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        System.out.println(user.describe());
        pickTime(R.id.layout_leave_start_time, 2025, 3, 10, 8, 0);
        pickTime(R.id.layout_leave_end_time, 2025, 3, 10, 17, 30);
        System.out.println(user.describe());
        user.tap("发送");
        System.out.println(user.waitForMessage());
        user.waitFor("the request", () -> !rows().isEmpty());
        System.out.println(user.describe());
        System.out.println(rows());
        Map<String, Object> last = server.server.store.messages.get(server.server.store.messages.size() - 1);
        System.out.println(last);
    }
}
