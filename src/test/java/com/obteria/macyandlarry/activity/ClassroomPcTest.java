/*
 * Tests the teaching-helper tools (cloud folder, photo sharing and PPT control) against a
 * classroom PC simulated on this machine. setUp points the app at the PC through the
 * teachhelper.pc system property, a name and a loopback host, and uses a TemporaryFolder as the
 * PC's directory, so results are checked by reading or listing that folder. Network state is faked
 * through Robolectric's ConnectivityManager shadow, and the gallery through a ContentProvider
 * registered under the media authority. openTile signs in as the teacher and taps a tile of the
 * teaching-apps tab, and most tools then show a dialog that confirm() accepts before they connect.
 * tearDown stops UPNPManagerUtil's instance and clears both properties, so a test that changes
 * them does not leak into the next.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.provider.MediaStore;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.GridView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.cloudfolder.CloudFolderActivity;
import com.obteria.macyandlarry.activity.cloudfolder.FileChooserActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PPTControlActivity;
import com.obteria.macyandlarry.activity.cloudfolder.PhotoSharedActivity;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.util.UPNPManagerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classroom-PC tools of the 智学助手 tab, against a classroom PC on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomPcTest {
    /**
     * A fresh folder for each test, serving as the PC's directory; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder pc = new TemporaryFolder();
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Both properties must be set before openTile launches the app; the not-found test clears
        // this one and sets it again to simulate a PC appearing.
        System.setProperty("teachhelper.pc", "三年级教学机@127.0.0.1");
        System.setProperty("teachhelper.dir", pc.getRoot().getPath());
        // Wi-Fi is on by default; only the link test switches to mobile data.
        wifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The teaching-files directory is shared across tests, so files an earlier test left are
        // deleted first; only its direct files are removed.
        for (File f : resources().listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        // The instance outlives the activities, so it is stopped before the server.
        UPNPManagerUtil.getIntance().stop();
        server.stop();
        AppUser.endProcess();
        System.clearProperty("teachhelper.pc");
        System.clearProperty("teachhelper.dir");
    }

    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network reports connected in both cases; only its type changes between Wi-Fi and
        // mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void openTile(String name) {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        TeachingApplistActivity tab = (TeachingApplistActivity) user.openTab(R.id.main_tab_edu_app);
        // Tapping by name needs the tiles to be laid out, so this waits until the grid has
        // children.
        user.waitFor("the grids", () -> ((GridView) tab.findViewById(R.id.applist_layout2)).getChildCount() > 0);
        user.tap(name);
    }

    /** The phone's teaching files (the app keeps the storage root of the first test's host). */
    private static File resources() {
        // mkdirs makes the first call work before the directory exists; it is returned either way.
        File dir = new File(AppConstants.EXTERNAL_STORAGE_ROOT + AppConstants.RESOURCE_DIR);
        dir.mkdirs();
        return dir;
    }

    private void confirm() {
        // Taps the positive button of the latest dialog, found by its label.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theLocalFilesAreUploadedToThePcAndDeleted() throws Exception {
        Files.write(new File(resources(), "第一课.pptx").toPath(), "slides".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(resources(), "教案.doc").toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        openTile("授课文件夹");
        user.front(CloudFolderActivity.class);
        user.waitForText("教案.doc");
        user.tap("全选").tap("上传");
        // Both messages are expected in this order: first the connection, then the finished
        // upload.
        assertEquals("连接成功！", user.waitForMessage());
        assertEquals("上传完成！", user.waitForMessage());
        // Each uploaded file must arrive byte for byte under the PC folder with the same name.
        assertArrayEquals("plan".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(pc.getRoot(), "教案.doc").toPath()));
        assertArrayEquals("slides".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(pc.getRoot(), "第一课.pptx").toPath()));
        // Clearing the selection first makes only the one tapped file the target of the delete.
        user.tap("取消全选").tapRow("教案.doc").tap("删除");
        confirm();
        user.waitFor("the row to go", () -> !user.shows("教案.doc"));
        assertFalse(new File(resources(), "教案.doc").exists());
    }

    @Test
    public void aChapterFileOfTheCloudIsSyncedIntoTheLocalFiles() throws Exception {
        openTile("授课文件夹");
        user.front(CloudFolderActivity.class);
        user.waitForText("云端资源").tap("云端资源").waitForText("切换");
        user.tap("切换").waitForText("小学数学 三年级上册 北师大版");
        user.tapRow("小学语文 三年级上册 人教版").waitForText("第一单元 学校生活");
        user.tapRow("第一单元 学校生活").waitForText("花的学校 课文朗读.txt");
        // This file must be absent from the listing.
        assertFalse(user.shows("王芳的听写单.doc"));
        user.tapRow("大青树下的小学 教学设计.doc").tapRow("张明的课堂练习.doc").tap("同步");
        assertEquals("同步完成！", user.waitForMessage());
        // The synced file's content must match what the server holds for it.
        assertEquals("课堂练习：给加点字注音。", new String(Files.readAllBytes(new File(resources(), "张明的课堂练习.doc").toPath()), StandardCharsets.UTF_8));
        user.tap("本地文件");
        // Both synced files must now be listed among the local files.
        user.waitForText("大青树下的小学 教学设计.doc").waitForText("张明的课堂练习.doc");
    }

    /** The phone's gallery: the picture picked is the file at this path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query returns one row whose
         * DATA column is this path, whatever URI or selection is passed.
         */
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // One DATA column is all the picker result is resolved through here.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{picked});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhotoFromTheGalleryIsSentToThePc() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/班级合影.jpg");
        photo.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(photo)) {
            // A real 40 by 30 JPEG, so the file decodes as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        Gallery.picked = photo.getPath();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
        // Reading the picked file needs the storage permissions, so they are granted up front.
        shadowOf(app()).grantPermissions(PermissionConfig.READ_STORAGE_PERMISSIONS);
        openTile("照片分享");
        confirm();
        user.front(PhotoSharedActivity.class);
        assertEquals("连接成功！", user.waitForMessage());
        user.tap("从相册选择");
        // The last intent sent outside the app must be the pick action.
        assertEquals(Intent.ACTION_PICK, user.outside.get(user.outside.size() - 1).getAction());
        // The id in the URI is arbitrary, because Gallery.query ignores the URI and always returns
        // the picked path.
        user.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("上传成功", user.waitForMessage());
        // The PC receives the exact bytes, under the photo's file name.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(pc.getRoot(), "班级合影.jpg").toPath()));
    }

    /** A presentation of that many slides, as PowerPoint keeps it: one ppt/slides/slideN.xml each. */
    private static File presentation(String name, int slides) throws Exception {
        File f = new File(resources(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // Numbering starts at 1, so three slides give slide1.xml to slide3.xml, each holding
            // its page number as text.
            for (int i = 1; i <= slides; i++) {
                zip.putNextEntry(new ZipEntry("ppt/slides/slide" + i + ".xml"));
                zip.write(("<p:sld><a:t>第" + i + "页</a:t></p:sld>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return f;
    }

    /** The colour in the middle of the picture an image view shows (0 while it shows none). */
    private static int colour(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        // A pixel that is truly 0 would read the same as no picture, so waits on != 0 would never
        // accept it.
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // The centre pixel, for example (20, 15) in a 40 by 30 bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** A finger put down and lifted at that place of the screen. */
    private void touch(Activity a, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same x and a fixed y of 200, with the up 50 ms later, make a tap
        // rather than a drag.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200, 0));
        user.idle();
    }

    @Test
    public void aPresentationIsPlayedOnThePcAndItsPagesTurned() throws Exception {
        presentation("第一课.pptx", 3);
        openTile("PPT控制器");
        confirm();
        PPTControlActivity ppt = user.front(PPTControlActivity.class);
        assertEquals("连接成功！", user.waitForMessage());
        user.tap("选择文件").front(FileChooserActivity.class);
        user.tap("第一课.pptx");
        user.front(PPTControlActivity.class);
        assertEquals("已选择 : 第一课.pptx", user.waitForMessage());
        user.tap("放映");
        // The strip of thumbnails is the scroll view's only child.
        ViewGroup strip = (ViewGroup) ((ViewGroup) ppt.findViewById(R.id.id_horizontalScrollView)).getChildAt(0);
        // the thumbnails load side by side, in no fixed order: each is waited for
        user.waitFor("the pages", () -> strip.getChildCount() == 3
                && IntStream.range(0, 3).allMatch(i -> colour(strip.getChildAt(i).findViewById(R.id.iv_thumb)) != 0));
        ImageSwitcher screen = (ImageSwitcher) ppt.findViewById(R.id.iv_ppt_content);
        // Sized 4 so that indexes 1 to 3 match the page numbers; index 0 is unused.
        int[] page = new int[4];
        // Each thumbnail's centre colour fingerprints its page, so the main screen's colour tells
        // which page is shown.
        for (int i = 1; i <= 3; i++) page[i] = colour(strip.getChildAt(i - 1).findViewById(R.id.iv_thumb));
        user.waitFor("page 1", () -> colour(screen.getCurrentView()) == page[1]);
        int w = ppt.getResources().getDisplayMetrics().widthPixels;
        touch(ppt, w / 2f); // hides the strip
        // A tap near the right edge turns forward, and a tap near the left edge turns back.
        touch(ppt, w - 10);
        user.waitFor("page 2", () -> colour(screen.getCurrentView()) == page[2]);
        touch(ppt, 10);
        user.waitFor("page 1 again", () -> colour(screen.getCurrentView()) == page[1]);
        touch(ppt, w / 2f); // shows the strip
        // Clicking the third thumbnail jumps straight to page 3.
        strip.getChildAt(2).performClick();
        user.waitFor("page 3", () -> colour(screen.getCurrentView()) == page[3]);
        user.tap("退出放映");
        // After leaving the show, the file chooser is offered again.
        assertTrue(user.shows("选择文件"));
    }

    @Test
    public void aCancelledUploadLeavesNothingOnThePc() throws Exception {
        // 4 << 20 bytes, 4 MiB of zeros, so the upload is still running when cancel is tapped.
        Files.write(new File(resources(), "公开课录像.mp4").toPath(), new byte[4 << 20]);
        openTile("授课文件夹");
        user.front(CloudFolderActivity.class);
        user.waitForText("公开课录像.mp4");
        user.tapRow("公开课录像.mp4").tap("上传");
        assertEquals("连接成功！", user.waitForMessage());
        File kept = new File(pc.getRoot(), "公开课录像.mp4");
        // Waits until progress has passed 0% and a partial file exists on the PC, so the cancel
        // has something to remove.
        user.waitFor("some progress", () -> !user.shows("0%") && kept.exists());
        user.tap("取消");
        assertEquals("取消上传", user.waitForMessage());
        // Cancelling must remove the partly sent file from the PC.
        user.waitFor("the part sent to go", () -> !kept.exists());
    }

    @Test
    public void aPcNotFoundIsSearchedForAgainAndThenStaysPaired() {
        // With no PC configured, the search fails and the retry dialog appears.
        System.clearProperty("teachhelper.pc");
        openTile("PPT控制器");
        confirm();
        user.front(PPTControlActivity.class);
        user.waitForText("无法连接教学机，请检查教学机是否开启!是否重试？");
        // The PC is configured again before the retry is confirmed, so the second search finds it.
        System.setProperty("teachhelper.pc", "三年级教学机@127.0.0.1");
        confirm();
        assertEquals("连接成功！", user.waitForMessage());
        user.pressBack();
        user.front(MainActivity.class);
        // Photo sharing opens with no confirm() this time, which shows the pairing was kept.
        user.tap("照片分享");
        user.front(PhotoSharedActivity.class);
        user.waitForText("从相册选择");
    }

    /** Waits until that message has shown, among others that may show at once, and forgets the messages shown. */
    private void shown(String message) {
        // Other toasts may show at the same time, so this checks that the message was shown at all
        // rather than that it was the last.
        user.waitFor(message, () -> ShadowToast.showedToast(message));
        // Resetting keeps a later wait for the same message from passing on this toast.
        ShadowToast.reset();
    }

    @Test
    public void theLinkNeedsWifiOrTheHotspotAndEndsWhenEitherGoes() throws Exception {
        openTile("PPT控制器");
        confirm();
        user.front(PPTControlActivity.class);
        shown("连接成功！");
        // A hotspot-state broadcast, which must drop the link and return to MainActivity.
        app().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        user.front(MainActivity.class);
        shown("网络已断开，请检查WIFI连接");
        user.tap("照片分享");
        confirm(); // paired again
        user.front(PhotoSharedActivity.class);
        shown("连接成功！");
        // Switching to mobile data only takes effect once the connectivity broadcast is sent.
        wifi(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        user.front(MainActivity.class);
        shown("网络已断开，请检查WIFI连接");
        Files.write(new File(resources(), "教案.doc").toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        user.tap("授课文件夹");
        user.front(CloudFolderActivity.class);
        user.waitForText("教案.doc");
        user.tapRow("教案.doc").tap("上传");
        // With no Wi-Fi the upload is refused before anything is sent.
        shown("请检查WIFI是否打开！");
        // The PC folder must stay empty.
        assertEquals(0, pc.getRoot().list().length);
    }
}
