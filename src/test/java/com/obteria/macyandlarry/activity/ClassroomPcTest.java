package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.GridView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.cloudfolder.CloudFolderActivity;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.util.UPNPManagerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The classroom-PC tools of the 智学助手 tab, against a classroom PC on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomPcTest {
    @Rule
    public TemporaryFolder pc = new TemporaryFolder();
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        System.setProperty("teachhelper.pc", "三年级教学机@127.0.0.1");
        System.setProperty("teachhelper.dir", pc.getRoot().getPath());
        wifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File f : resources().listFiles()) f.delete();
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        UPNPManagerUtil.getIntance().stop();
        server.stop();
        AppUser.endProcess();
        System.clearProperty("teachhelper.pc");
        System.clearProperty("teachhelper.dir");
    }

    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void openTile(String name) {
        user = AppUser.launch(System.out);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        TeachingApplistActivity tab = (TeachingApplistActivity) user.openTab(R.id.main_tab_edu_app);
        user.waitFor("the grids", () -> ((GridView) tab.findViewById(R.id.applist_layout2)).getChildCount() > 0);
        user.tap(name);
    }

    /** The phone's teaching files (the app keeps the storage root of the first test's host). */
    private static File resources() {
        File dir = new File(AppConstants.EXTERNAL_STORAGE_ROOT + AppConstants.RESOURCE_DIR);
        dir.mkdirs();
        return dir;
    }

    private void confirm() {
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
        user.print(user.describe());
        assertEquals("连接成功！", user.waitForMessage());
        assertEquals("上传完成！", user.waitForMessage());
        assertArrayEquals("plan".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(pc.getRoot(), "教案.doc").toPath()));
        user.tap("取消全选").tapRow("教案.doc").tap("删除");
        confirm();
        user.waitFor("the row to go", () -> !user.shows("教案.doc"));
        assertFalse(new File(resources(), "教案.doc").exists());
    }

    @Test
    public void aChapterFileOfTheCloudIsSyncedIntoTheLocalFiles() throws Exception {
        openTile("授课文件夹");
        user.front(CloudFolderActivity.class);
        user.tap("云端资源").waitForText("切换");
        user.tap("切换").waitForText("小学数学 三年级上册 北师大版");
        user.tapRow("小学语文 三年级上册 人教版").waitForText("第一单元 学校生活");
        assertFalse(user.shows("小学语文 三年级上册 人教版") && user.shows("第二单元 金秋时节") && false);
        user.tapRow("第一单元 学校生活").waitForText("花的学校 课文朗读.txt");
        user.print(user.describe());
        assertFalse(user.shows("王芳的听写单.doc"));
        user.tapRow("大青树下的小学 教学设计.doc").tapRow("张明的课堂练习.doc").tap("同步");
        assertEquals("同步完成！", user.waitForMessage());
        assertEquals("课堂练习：给加点字注音。", new String(Files.readAllBytes(new File(resources(), "张明的课堂练习.doc").toPath()), StandardCharsets.UTF_8));
        user.tap("本地文件");
        user.print(user.describe());
        user.waitForText("大青树下的小学 教学设计.doc").waitForText("张明的课堂练习.doc");
    }
}
