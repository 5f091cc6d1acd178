/*
 * Exercises the me tab and the settings screens for a signed-in teacher against the stub server.
 * setUp signs in and opens the me tab before every test, so each test starts there with a fresh
 * server. The helpers read views of the front activity by id (text, checked), locate rows, and
 * walk the view tree for a WebView (find). touch and the class-list swipe send raw motion events
 * instead of clicks. Tests check the screen together with the server's store, the preferences or
 * local files.
 */
package com.obteria.macyandlarry.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.business.network.CourseLinkBuilder;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.webview.UXinJSInterface;
import com.valrivel.register.activity.SelectClassActivity;
import com.valrivel.register.cache.DomainCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import stubs.server.Store;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 我的 tab, the profile, the settings screens and the local files, from the launcher against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String TEACHER_MOBILE = "13800000001", TEACHER_PWD = "123456";

    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Because launch and sign-in happen here, user is always set by the time tearDown runs.
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER_MOBILE, TEACHER_PWD, "").throughGuide();
        user.openTab(R.id.main_tab_me);
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    @Test
    public void theMeTabShowsSchoolAndClassesAndEachEntryOpensItsPage() {
        // Classes are joined with 、 into one label, which is why the label with both classes
        // differs from the label with one.
        user.waitFor("the classes", () -> user.shows("三年级(1)班、三年级(2)班"));
        assertTrue(user.shows("张明") && user.shows("手机：138****0001") && user.shows("玄武区实验小学"));
        // Expected URLs come from the cached domain's tms URL plus a string resource, or from
        // CourseLinkBuilder with a page number.
        Domain d = DomainCache.getInstance().getDomain(app());
        CourseLinkBuilder links = new CourseLinkBuilder();
        String[][] entries = {
                {"我的学校", d.getTms_url() + app().getString(R.string.teacher_edit_school_url)},
                {"我的班级", d.getTms_url() + app().getString(R.string.teacher_edit_class_url)},
                {"学生管理", d.getTms_url() + app().getString(R.string.teacher_class_member)},
                {"我的订购", d.getTms_url() + app().getString(R.string.my_order_pay_url)},
                {"帮助与反馈", links.build(app(), 4117)},
                {"在线客服", links.build(app(), 4148)}};
        // Each entry opens UXinPublicWebActivity with its URL in the url extra. The page is
        // finished by hand so the main screen is in front for the next tap.
        for (String[] e : entries) {
            user.tap(e[0]);
            UXinPublicWebActivity page = user.front(UXinPublicWebActivity.class);
            // The entry label is the failure message, naming the entry whose URL differs.
            assertEquals(e[0], e[1], page.getIntent().getStringExtra("url"));
            page.finish();
            user.front(MainActivity.class);
        }
        // Local files and favourites open their own activities instead of the web page.
        user.tap("本地文件").front(CacheManagerActivity.class).finish();
        user.front(MainActivity.class);
        user.tap("我的收藏").front(FavoritesActivity.class);
    }

    @Test
    public void aClassChangeOnTheClassPageReloadsTheContactsAndTheClassLabel() {
        user.waitFor("the classes", () -> user.shows("三年级(1)班、三年级(2)班"));
        user.tap("我的班级");
        UXinPublicWebActivity page = user.front(UXinPublicWebActivity.class);
        // the page leaves class (2) on the server and asks the app to reset its contacts and ticket
        Store.list(server.server.store.userByName("zhangming"), "class_ids").remove("3102");
        // find walks the page's decor view for its WebView, and the UXinJSInterface registered on
        // it is called directly.
        WebView web = (WebView) find(page.getWindow().getDecorView(), WebView.class);
        ((UXinJSInterface) shadowOf(web).getJavascriptInterface("UXinJSInterface")).resetContactsAndUt();
        page.finish();
        user.front(MainActivity.class);
        // The label must drop to one class and the contacts-update notice must be gone.
        user.waitFor("the new class label", () -> user.shows("三年级(1)班") && !user.shows("正在更新通讯录,请稍后..."));
    }

    @Test
    public void aClassRemovedAndAddedOnTheClassListIsStoredAndShownOnTheMeTab() {
        user.waitFor("the classes", () -> user.shows("三年级(1)班、三年级(2)班"));
        classList();
        ListView rows = (ListView) user.front().findViewById(R.id.swipe_listview);
        // Row 1 holds the second class; its label is checked before the swipe, so the swipe hits
        // that row.
        View row = rows.getChildAt(1);
        assertEquals("三年级(2)班", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // A right-to-left drag from 90% to 10% of the list width, at the row's middle and 50 ms
        // long, swipes the row open.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rows.getWidth() * .9f, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rows.getWidth() * .1f, y, 0));
        user.idle();
        ((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
        // Both the label disappearing and the adapter count dropping to 1 are required.
        user.waitFor("the class removed", () -> !user.shows("三年级(2)班") && rows.getCount() == 1);
        user.pressBack().front(MainActivity.class);
        user.waitFor("the one class", () -> user.shows("三年级(1)班") && !user.shows("三年级(1)班、三年级(2)班") && !user.shows("正在更新通讯录,请稍后..."));
        // On the server, user id 10001 is no longer a member of group 50102.
        assertFalse(Store.list(server.server.store.group("50102"), "members").contains("10001"));

        classList();
        // Adding goes through the same class picker as registration, and saving returns to the
        // class list.
        user.tap("添加").front(SelectClassActivity.class);
        user.waitFor("the school's classes", () -> user.shows("三年级(2)班"));
        user.tap("三年级(2)班").tap("保存").front(ClassListModifyActivity.class);
        user.waitFor("the class added", () -> user.shows("三年级(2)班"));
        user.pressBack().front(MainActivity.class);
        user.waitFor("both classes", () -> user.shows("三年级(1)班、三年级(2)班") && !user.shows("正在更新通讯录,请稍后..."));
    }

    /** No screen opens the class list (README): the host starts it as SettingActivity's class row would. */
    private void classList() {
        // Started from whatever activity is in front; idle lets the start run before front checks
        // it.
        user.front().startActivity(new Intent(app(), ClassListModifyActivity.class));
        user.idle();
        user.front(ClassListModifyActivity.class);
        user.waitFor("the classes", () -> user.shows("三年级(1)班"));
    }

    /**
     * Depth-first search that returns the first view of the given type, including the root itself,
     * or null if there is none.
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

    @Test
    public void aNicknameEditIsStoredAsTheNicknameAndKeepsTheSignature() {
        user.tap(R.id.user_info_layout).front(UserInfoActivity.class);
        user.tap(R.id.layout_nickname).front(UserProEditActivity.class);
        // The save button's label has a space inside, and tapping by text must match it exactly.
        user.type(R.id.name, "明老师").tap("保 存");
        user.front(UserInfoActivity.class);
        assertEquals("明老师", text(R.id.nickname));
        // The seeded signature must survive a nickname-only save, both on screen and in the server
        // record.
        assertEquals("认真教书", text(R.id.sign));
        Map<String, Object> record = server.server.store.userByName("zhangming");
        assertEquals("明老师", record.get("nick_name"));
        assertEquals("认真教书", record.get("sign"));
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedAndUploadedAsTheAvatar() throws Exception {
        user.tap(R.id.user_info_layout).front(UserInfoActivity.class);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.tap(R.id.layout_header).front(ExitFromSettings.class);
        user.tap("从相册选择");
        // user.outside records intents sent outside the app in order: the gallery pick first, then
        // the crop.
        assertEquals(Intent.ACTION_PICK, user.outside.get(0).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI is answered as the pick result and must reappear as the crop intent's
        // data.
        user.answerOutside(Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = user.outside.get(1);
        assertEquals(picked, crop.getData());
        // the crop app writes its square into the file it was given
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written at the path from the crop's output extra before the crop result is
        // answered, so the app finds it on return.
        Files.write(new File(out.getPath()).toPath(), new byte[]{1, 2, 3, 4});
        user.answerOutside(Activity.RESULT_OK, new Intent());
        user.front(UserInfoActivity.class);
        // The header URL starts empty, and the wait ends once the uploaded path is stored.
        user.waitFor("the new avatar", () -> !ProcessUtil.getUser(app()).getHeader_image_url().isEmpty());
        String path = ProcessUtil.getUser(app()).getHeader_image_url();
        // The stored path starts with /cache?file=, and the server's user record holds the same
        // path.
        assertTrue(path, path.startsWith("/cache?file="));
        assertEquals(path, server.server.store.userByName("zhangming").get("header_image_url"));
    }

    @Test
    public void turningOffNewMessageRemindersTurnsOffSoundAndVibrationAndIsKept() {
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap("提醒设置").front(RemindSettingActivity.class);
        // Ring and vibration both start switched on.
        assertTrue(checked(R.id.btn_ring_switch) && checked(R.id.btn_vibration_switch));
        // Only the master switch is tapped; the other two must follow it off.
        user.tap(R.id.btn_switch);
        // Finishing and reopening the screen checks that the states are read back, not just kept
        // on the screen.
        user.front().finish();
        user.front(SettingMoreActivity.class);
        user.tap("提醒设置").front(RemindSettingActivity.class);
        assertFalse(checked(R.id.btn_switch) || checked(R.id.btn_ring_switch) || checked(R.id.btn_vibration_switch));
        // The master switch is kept under the preference key push_ring_swith, read here with a
        // default of true.
        assertFalse(PreferencesUtils.getBoolean(app(), "push_ring_swith", true));
    }

    @Test
    public void personalisedSmsIsKeptForTheTeacher() {
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap("个性化短信").front(SMSSettingActivity.class);
        // Personalised SMS starts off for this teacher.
        assertFalse(checked(R.id.switch_individuation_sms));
        user.tap(R.id.switch_individuation_sms);
        user.front().finish();
        user.front(SettingMoreActivity.class);
        user.tap("个性化短信").front(SMSSettingActivity.class);
        assertTrue(checked(R.id.switch_individuation_sms));
    }

    @Test
    public void changePasswordOpensTheSignOnPasswordPage() {
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap("修改密码");
        UXinPublicWebActivity page = user.front(UXinPublicWebActivity.class);
        // The same page number 4113 goes into the built URL and into the mType extra.
        assertEquals(new CourseLinkBuilder().build(app(), 4113), page.getIntent().getStringExtra("url"));
        assertEquals(4113, page.getIntent().getIntExtra("mType", 0));
    }

    @Test
    public void clearCacheRemovesTheAppFiles() throws Exception {
        // A file under the app root's resources folder must be gone once the cache is cleared.
        File kept = new File(AppConstants.APP_ROOT_DIR + "/resources/lesson.mp3");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[]{1});
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap("清除缓存");
        // The positive button is tapped through its label text, so the dialog's confirm path runs
        // as a user would trigger it.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(kept.exists());
    }

    @Test
    public void localFilesAreListedOpenedAndDeleted() throws Exception {
        // External storage is pointed at EXTERNAL_STORAGE_ROOT, so the app lists the files written
        // below.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.EXTERNAL_STORAGE_ROOT));
        File dir = new File(AppConstants.EXTERNAL_STORAGE_ROOT + "/unxin/resources/");
        dir.mkdirs();
        File song = new File(dir, "song.mp3"), notes = new File(dir, "notes.mp3");
        // The two files have different sizes, so the selected-size label proves which file was
        // ticked: 10 bytes shows as 10B.
        Files.write(song.toPath(), new byte[2048]);
        Files.write(notes.toPath(), new byte[10]);
        try {
            user.tap("本地文件").front(CacheManagerActivity.class);
            ListView list = (ListView) user.front().findViewById(R.id.list_view);
            user.waitFor("the files", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            user.tap("song.mp3");
            Intent open = user.outside.get(user.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // The file opens through the app's content provider, with the unxin path placed under
            // /external.
            assertEquals(Uri.parse("content://com.ecom.jiaxiaoxinshi.provider/external/unxin/resources/song.mp3"), open.getData());

            // Rows are found by name, because the test does not fix the list order.
            list.getChildAt(rowOf(list, "notes.mp3")).findViewById(R.id.cb_check).performClick();
            user.idle();
            assertEquals("选中文件大小：10B", text(R.id.selected_size));
            // The delete button is pressed with a raw down event through touch, not with a click.
            touch(R.id.button_delete);
            user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            user.waitFor("one file left", () -> list.getAdapter().getCount() == 1);
            assertFalse(notes.exists());
            assertTrue(song.exists());
        } finally {
            // Deleted in finally, so a failed assertion does not leave the files behind.
            song.delete();
            notes.delete();
        }
    }

    /**
     * Searches only the child rows currently laid out, and fails with the name if none matches.
     */
    private int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) return i;
        }
        throw new AssertionError(name);
    }

    /**
     * Sends only an ACTION_DOWN at (1,1) in the view's own coordinates, then idles so the handlers
     * run.
     */
    private void touch(int id) {
        long t = SystemClock.uptimeMillis();
        user.front().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        user.idle();
    }

    private boolean checked(int id) {
        // The id must name a CheckBox in the front activity, or the cast fails.
        return ((CheckBox) user.front().findViewById(id)).isChecked();
    }

    private String text(int id) {
        // The id must name a TextView in the front activity; the shown text is returned as a
        // String.
        return ((TextView) user.front().findViewById(id)).getText().toString();
    }
}
