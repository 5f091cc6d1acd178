package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.ecom.jiaxiaoxinshi.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.qrcode.CameraManager;
import com.obteria.macyandlarry.activity.qrcode.QrFinderResultActivity;
import com.obteria.macyandlarry.activity.qrcode.ZbarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screen's 扫班级二维码登录: the camera sees a code, the result opens its page or shows its text. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        System.clearProperty(CameraManager.IMAGE_PROPERTY);
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    @Test
    public void aPapersCodeOpensThePapersPageOnTheAreasAnalysisHost() throws Exception {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap(R.id.logout_layout);
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.front(SignInActivity.class);
        WebView page = scan("http://print.example/pic/ruiya/erweima/erweima.html?paper_sgin=2025031001");
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.server.base() + "/mxlk/paperIndexfromQRcode.action?id=2025031001"));
    }

    @Test
    public void anotherAddressOpensAsAPageAndPlainTextIsShownAsText() throws Exception {
        user = AppUser.launch(null);
        String classPage = server.server.base() + "/qr/class?id=3101";
        WebView page = scan(classPage);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(classPage));
        // back at the scanner, the camera sees the next code
        aim("三年级(1)班 <家长会> 周五");
        user.pressBack();
        WebView result = scan(null);
        assertTrue(user.front() instanceof QrFinderResultActivity);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(result).getLastLoadDataWithBaseURL();
        assertEquals("三年级(1)班 &lt;家长会&gt; 周五", shown.data);
    }

    /** Scans the code (null: the one before the camera), from the sign-in screen's button; returns the page shown. */
    private WebView scan(String text) throws Exception {
        if (text != null) aim(text);
        if (!(user.front() instanceof ZbarActivity)) user.tap("扫班级二维码登录");
        ZbarActivity scanner = user.front(ZbarActivity.class);
        // the display gives the scanner its preview surface
        SurfaceView preview = (SurfaceView) scanner.findViewById(io.vov.vitamio.R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        user.waitFor("the scan's result", () -> user.front() instanceof UXinPublicWebActivity
                || user.front() instanceof QrFinderResultActivity);
        Activity a = user.front();
        return (WebView) a.findViewById(a instanceof UXinPublicWebActivity ? R.id.webview_layout : R.id.scan_result_webview);
    }

    /** Puts a printed code with that text before the camera. */
    private static void aim(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        }
        File f = File.createTempFile("code", ".png");
        f.deleteOnExit();
        ImageIO.write(image, "png", f);
        System.setProperty(CameraManager.IMAGE_PROPERTY, f.getPath());
    }
}
