/*
 * Drives the app's upgrade flow through AppUser against the stub's release record. It fakes the
 * installed version by editing the shadow PackageInfo before sign-in. Each test starts a fresh
 * stub, keeps external storage at the app's root, and signs in with the 家长 account. The tests
 * cover three outcomes: an older build gets the prompt, the download and the installer intent; the
 * current build is told it is up to date; and the intro link carries the release's version.
 * tearDown quits the user, stops the stub and ends the process, in that order.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Environment;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.util.Init;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade check against the server's release record: the prompt, About, the download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // the device's storage stays where the app's process first found it
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.EXTERNAL_STORAGE_ROOT));
    }

    @After
    public void tearDown() {
        // user is still null when a test fails before signIn, and then quit is skipped.
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /** This device runs an older build than the server's newest release (V1.0.3). */
    private void installed(String versionName) {
        // Changes Robolectric's stored PackageInfo in place, so the change must come before the
        // app reads its version at sign-in.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = versionName;
    }

    private void signIn() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
    }

    @Test
    public void anOlderBuildIsOfferedTheReleaseWhichIsDownloadedAndHandedToTheInstaller() {
        installed("V1.0.2");
        signIn();
        user.waitFor("the update prompt", () -> user.shows("发现新版本"));
        user.tap("立即更新").front(VersionUpdateDetailActivity.class);
        assertTrue(user.shows("已有新版本：V1.0.3"));
        user.tap("立即更新");
        user.waitFor("the download", () -> user.shows("下载完成"));
        // The downloaded file's name carries the release's version, and its length must equal
        // 204800 exactly.
        File apk = new File(AppConstants.APP_ROOT_DIR + "/download/ecom_jiaxiaoxinshi_V1.0.3.apk");
        assertEquals(204800, apk.length());
        // user.outside collects the intents the app sent outside itself. Exactly one means the
        // installer was asked for only once.
        assertEquals("the installer opens once", 1, user.outside.size());
        Intent install = user.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without the read-grant flag the installer could not open a file that belongs to the app.
        assertTrue("the installer may read the file", (install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theNewestBuildIsToldItIsUpToDate() {
        // No installed call is made here, so the package keeps its default version name. The test
        // relies on that name matching the newest release.
        signIn();
        assertFalse(user.shows("发现新版本"));
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap("关于").front(AboutActivity.class);
        user.tap("版本更新");
        assertEquals("当前已是最新版本", user.waitForMessage());
        // The new-version mark on About stays hidden when no newer release exists.
        assertFalse(user.front().findViewById(R.id.newversion).isShown());
    }

    @Test
    public void featureIntroOpensTheCheckedIntroPage() {
        installed("V1.0.2");
        signIn();
        // Dismissing the prompt skips the download, yet About still learns of the newer release.
        user.tap("以后再说");
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap("关于").front(AboutActivity.class);
        user.waitFor("the new-version mark", () -> user.front().findViewById(R.id.newversion).isShown());
        user.tap("功能介绍");
        CommonWebActivity page = user.front(CommonWebActivity.class);
        // The expected URL is the base URL, then the release version V1.0.3, then the parents
        // page.
        assertEquals(Init.getInstance().getJIEKOU_BASE_URL() + "/intro/V1.0.3/parents.html", page.getIntent().getStringExtra("url"));
    }
}
