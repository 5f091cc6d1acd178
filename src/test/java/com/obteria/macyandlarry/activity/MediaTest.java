/*
 * Drives the app under Robolectric from launch, as a user would, to check QR scanning, video
 * playback and recording, attachment download and upload, and voice notes against a TestServer
 * started fresh for each test. setUp mounts external storage at AppConstants.EXTERNAL_STORAGE_ROOT
 * before any test launches the app, so every file path the app builds lies under that root. Scans
 * go through paperPage or scan, which hand the scanner a preview surface so that it starts reading
 * what holdBeforeCamera put before the camera. Links on an opened page are followed by tapLink,
 * and web picks the WebView in which an opened screen shows its content.
 */
package com.obteria.macyandlarry.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.messages.SendTopicActivity;
import com.obteria.macyandlarry.activity.messages.SmallVideoActivity;
import com.obteria.macyandlarry.activity.messages.VideoPreviewActivity;
import com.obteria.macyandlarry.activity.notice.NoticeSendActivity;
import com.obteria.macyandlarry.activity.qrcode.CameraManager;
import com.obteria.macyandlarry.activity.qrcode.QrFinderResultActivity;
import com.obteria.macyandlarry.activity.qrcode.ZbarActivity;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.vov.vitamio.activity.VideoPlayerActivity;
import io.vov.vitamio.widget.VideoView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR scan, video, voice and attachments from the app's start: the camera sees a printed code, the microphone
 * records, the player plays what the server has (stand-ins of the devices: README).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Started again for each test, so every test sees the server's store as it is at start.
     */
    private TestServer server;
    /**
     * Null until a test launches the app, which is why tearDown checks it before quitting.
     */
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        // Started before anything else, because the app reaches this server from its first screen
        // on.
        server = TestServer.start();
        // the device's storage, where the app's paths (fixed once in this JVM) lie
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConstants.EXTERNAL_STORAGE_ROOT));
    }

    @After
    public void tearDown() {
        // The teardown first clears what holdBeforeCamera left, then quits the app, stops the
        // server and ends the process, so the next test begins with no camera content and no app
        // state.
        AppUser.clearCamera();
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    // ---------------------------------------------------------------- QR scan

    @Test
    public void aPapersCodeOpensThePapersPageOnTheAreasAnalysisHost() throws Exception {
        // Signs in, signs out, then scans the paper's printed code from the sign-in screen; the
        // page that opens must load the paper's address on this server.
        String url = shadowOf(web(paperPage())).getLastLoadedUrl();
        // startsWith rather than equals, so the check still holds if more query parameters follow
        // the id.
        assertTrue(url, url.startsWith(server.server.base() + "/mxlk/paperIndexfromQRcode.action?id=2025031001"));
    }

    @Test
    public void anotherAddressOpensAsAPageAndPlainTextIsShownAsText() throws Exception {
        // Launched with no one signed in: the scan button is on the sign-in screen.
        user = AppUser.launch(null);
        String classPage = server.server.base() + "/qr/class?id=3101";
        // An address the app does not map to another host opens as it is, in
        // UXinPublicWebActivity.
        String url = shadowOf(web(scan(classPage))).getLastLoadedUrl();
        assertTrue(url, url.startsWith(classPage));
        // back at the scanner, which scans on, the camera sees the next code
        AppUser.holdBeforeCamera("三年级(1)班 <家长会> 周五");
        while (user.front() instanceof UXinPublicWebActivity) user.pressBack(); // back through the page's history
        // Plain text lands in QrFinderResultActivity instead of a web page.
        Activity result = user.front(QrFinderResultActivity.class);
        // The text reaches the WebView as data, not as a URL, so it is read from the last
        // loadDataWithBaseURL call.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web(result)).getLastLoadDataWithBaseURL();
        // The angle brackets come back as entities, so the text is shown literally instead of
        // being read as markup.
        assertEquals("三年级(1)班 &lt;家长会&gt; 周五", shown.data);
    }

    /** A teacher who signed out scans a paper's code on the sign-in screen; the paper's page opens. */
    private Activity paperPage() throws Exception {
        // Every test that calls this gets a fresh launch, so paperPage must run before anything
        // else touches user.
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap(R.id.logout_layout);
        // Confirms the sign-out by tapping the dialog's positive button, found by its text.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.front(SignInActivity.class);
        // Only the paper_sgin value has to reach the page: the first test asserts the same id on
        // the server's analysis path.
        return scan("http://print.example/pic/ruiya/erweima/erweima.html?paper_sgin=2025031001");
    }

    /** Scans a code with that text from the sign-in screen's button; returns what it opened. */
    private Activity scan(String text) throws Exception {
        // Set before the scanner opens, so its very first frame already carries this text.
        AppUser.holdBeforeCamera(text);
        ZbarActivity scanner = user.tap("扫班级二维码登录").front(ZbarActivity.class);
        // the display gives the scanner its preview surface
        SurfaceView preview = (SurfaceView) scanner.findViewById(io.vov.vitamio.R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        // Either screen can be the scan's result; which one depends on whether the text is an
        // address the app opens as a page.
        user.waitFor("the scan's result", () -> user.front() instanceof UXinPublicWebActivity
                || user.front() instanceof QrFinderResultActivity);
        return user.front();
    }

    private static WebView web(Activity a) {
        // A page host and a result screen keep their WebView under different ids; an activity of
        // any other type gets the result screen's id and finds no view.
        return (WebView) a.findViewById(a instanceof UXinPublicWebActivity ? R.id.webview_layout : R.id.scan_result_webview);
    }

    // ---------------------------------------------------------------- video

    @Test
    public void thePapersVideoPlaysIsSeekedToTheEndAndThePageHearsItWasWatched() throws Exception {
        Activity page = paperPage();
        // Playback starts from the page's video link and the dialog's confirm button.
        tapLink(page, "讲解视频");
        user.tap("打开");
        VideoPlayerActivity player = user.front(VideoPlayerActivity.class);
        VideoView video = (VideoView) player.findViewById(R.id.surface_view);
        user.waitFor("the video to play", video::isPlaying);
        // The duration the player reports for the server's video file, in milliseconds.
        assertEquals(95000, video.getDuration());
        user.hold(R.id.surface_view, 100); // a tap on the video shows its seek bar
        // Looked up only after the tap, because the bar is shown by that tap.
        SeekBar bar = seekBar(video);
        // drag computes its x from the bar's width, so it waits for layout; at width 0 every
        // fraction would land on the left padding.
        user.waitFor("the seek bar", () -> bar.getWidth() > 0);
        drag(bar, 0.9f);
        // 0.9 of 95000 ms is 85500 ms; the 1000 ms margin absorbs playback that goes on between
        // the seek and this read.
        assertEquals(85500, video.getCurrentPosition(), 1000);
        // Playing to the end closes the player on its own and brings back the same page.
        user.waitFor("the end", () -> user.front() == page);
        // The page is told through a JavaScript call; '0' marks the video as watched to its end.
        assertEquals("javascript:onUxinVideoEnd('0')", shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void aVideoLeftEarlyIsNotWatchedAndOneTheServerCannotGiveShowsTheError() throws Exception {
        Activity page = paperPage();
        tapLink(page, "讲解视频");
        VideoView video = (VideoView) user.tap("打开").front(VideoPlayerActivity.class).findViewById(R.id.surface_view);
        user.waitFor("the video to play", video::isPlaying);
        // Leaving before the end reports '-1' to the page instead of '0'.
        user.pressBack().front(UXinPublicWebActivity.class);
        assertEquals("javascript:onUxinVideoEnd('-1')", shadowOf(web(page)).getLastLoadedUrl());

        // With the file gone the server cannot serve it, so the second attempt must end in the
        // player's error dialog.
        server.server.store.files.remove("paper2025031001.mp4");
        tapLink(page, "讲解视频");
        user.tap("打开").front(VideoPlayerActivity.class);
        user.waitForText("无法播放该视频");
        // Confirming the error returns to the page and does not leave the player open.
        user.tap("确定").front(UXinPublicWebActivity.class);
    }

    @Test
    public void aSmallVideoForTheClassCircleIsRecordedPreviewedAndDeleted() throws Exception {
        AppUser.holdBeforeCamera("班级圈"); // what the camera sees
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        user.openTab(R.id.main_tab_zy);
        // The first tap opens the class circle, the two taps on the same text then open the topic
        // editor.
        user.tap("班级圈").tap("发动态").tap("发动态").front(SendTopicActivity.class);
        user.tap("图片").tap("小视频").front(SmallVideoActivity.class);
        // Holding the record button for 3000 ms records the clip and returns to the editor on
        // release.
        user.hold("●", 3000).front(SendTopicActivity.class);
        View thumb = user.front().findViewById(R.id.rl_small_video);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // While a small video is attached the picture grid is hidden; the end of the test checks
        // the reverse after deleting.
        assertEquals(View.GONE, user.front().findViewById(R.id.fgv_pic_list).getVisibility());

        user.tap(R.id.rl_small_video);
        VideoPreviewActivity preview = user.front(VideoPreviewActivity.class);
        File video = new File(preview.getIntent().getStringExtra("video_url"));
        // The recording is saved under the storage root that setUp mounted.
        assertEquals(AppConstants.EXTERNAL_STORAGE_ROOT + "/unxin/video/10001.mp4", video.getPath());
        // Checks the recording really wrote data, not just a name.
        assertTrue(video.length() > 0);
        user.tap(R.id.iv_delete);
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.front(SendTopicActivity.class);
        // The same thumbnail view is checked after the delete, so the editor is the same screen
        // and was not rebuilt.
        assertEquals(View.GONE, thumb.getVisibility());
        assertEquals(View.VISIBLE, user.front().findViewById(R.id.fgv_pic_list).getVisibility());
    }

    /** The user taps the link with that text on the page (which the host's WebView doesn't draw: read from the server). */
    private void tapLink(Activity page, String text) throws Exception {
        // The URL the page was opened with, which the server also serves as HTML.
        String url = page.getIntent().getStringExtra("url");
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // text goes into the pattern unescaped, so it must hold no regex metacharacters; the
        // anchor must be written exactly as a plain <a href="..."> with no other attributes.
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(html);
        // On a failed match the page's HTML is the assertion message, so it shows what the page
        // held.
        assertTrue(html, m.find());
        WebView view = web(page);
        // A relative href is resolved against the page's URL, then handed to the page's
        // WebViewClient as though the WebView were about to load it, which is where the app
        // catches video and attachment links.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new URL(new URL(url), m.group(1)).toString());
        // Lets the app's posted work run before the caller checks what the link opened.
        user.idle();
    }

    private static SeekBar seekBar(VideoView video) {
        // Only direct children of the video's parent are searched; the first SeekBar among them is
        // taken.
        ViewGroup screen = (ViewGroup) video.getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof SeekBar) return (SeekBar) screen.getChildAt(i);
        }
        throw new AssertionError("no seek bar");
    }

    /** Puts a finger on the bar at that fraction of its track and lifts it. */
    private void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // The track runs between the paddings; with a width of 200 and padding 10 on each side,
        // 0.9 gives x = 10 + 0.9 × 180 = 172.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down and up at the same point and time amount to a tap on the track, which SeekBar
        // treats as a move of its thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        user.idle();
    }

    // ---------------------------------------------------------------- attachments

    @Test
    public void thePapersSheetDownloadsWithProgressOpensAsADocumentAndLaterOpensFromTheDevice() throws Exception {
        Activity page = paperPage();
        tapLink(page, "试卷");
        // Read at once after the tap, while the download is still running.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("资源链接", shadowOf(progress).getTitle());
        // The download ends by handing an intent to another app; one recorded outside intent means
        // the sheet was opened.
        user.waitFor("the sheet to open", () -> user.outside.size() == 1);
        assertFalse(progress.isShowing());
        File saved = new File(FileUtil.getResourcePath(), "paper2025031001.pdf");
        // The saved file must match the server's bytes exactly, not just exist.
        assertArrayEquals(server.server.store.files.get("paper2025031001.pdf"), Files.readAllBytes(saved.toPath()));
        Intent open = user.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The intent points at the file saved on the device.
        assertTrue(open.getData().toString(), open.getData().toString().endsWith("/paper2025031001.pdf"));
        assertEquals("application/pdf", open.getType());

        // the copy on the device opens at once, with no download
        tapLink(page, "试卷");
        // A second tap finds the saved copy: the outside intent is added within tapLink's idle,
        // with no progress dialog or wait.
        assertEquals(2, user.outside.size());
        // Same file URI as the first opening, so no second copy was downloaded.
        assertEquals(open.getData(), user.outside.get(1).getData());
    }

    @Test
    public void aPicturePickedForANoticeIsUploadedAndOpensInTheImageViewer() throws Exception {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        user.openTab(R.id.main_tab_zy);
        user.tap("通知").tap("发通知").front(NoticeSendActivity.class);
        // Storage permission is granted before choosing the gallery, which the app checks first.
        shadowOf(AppUser.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.tap("图片").tap("从相册选择");
        AppUser.holdBeforeCamera("黑板"); // a picture in the device's gallery
        // Answers the gallery with the picture file whose path the CameraManager.IMAGE_PROPERTY
        // system property holds.
        user.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(System.getProperty(CameraManager.IMAGE_PROPERTY)))));
        AdapterView<?> pictures = (AdapterView<?>) user.front().findViewById(R.id.fgv_pic_list);
        // String.valueOf turns a still-missing source_url into "null", which fails startsWith, so
        // the wait polls instead of throwing until the upload is done.
        user.waitFor("the picture uploaded", () -> String.valueOf(((AttachDescription) pictures.getItemAtPosition(0)).source_url).startsWith("/cache"));
        user.tap("图片").front(ImageViewPagerActivity.class);
        assertTrue(user.shows("1/1"));
        @SuppressWarnings("unchecked")
        List<ImageDetailEntity> images = (List<ImageDetailEntity>) user.front().getIntent().getSerializableExtra("image_data");
        String url = images.get(0).url;
        // "/cache?file=" is 12 characters, so substring(12) leaves the file's key in the server's
        // store.
        assertTrue(url, url.startsWith("/cache?file=") && server.server.store.files.containsKey(url.substring(12)));
    }

    // ---------------------------------------------------------------- voice

    @Test
    public void aNoticesRecordingIsUploadedAndPlaysFromTheServerUntilTappedAgain() throws Exception {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        user.openTab(R.id.main_tab_zy);
        user.tap("通知").tap("发通知").front(NoticeSendActivity.class);
        user.tap("图片").tap("录音");
        // Holding the record button for 3000 ms records three seconds; confirming adds the item
        // labelled with its length.
        user.hold(R.id.ib_voice_record, 3000).tap("确定");
        user.waitForText("3''");
        // the recording goes up at once: the item then plays from the server's download folder
        AdapterView<?> voices = (AdapterView<?>) user.front().findViewById(R.id.lv_voice_list);
        user.waitFor("the upload", () -> ((AttachDescription) voices.getItemAtPosition(0)).source_url.startsWith("/cache"));
        // The part after "/cache?file=" is the key under which the server stored the upload.
        String uploaded = ((AttachDescription) voices.getItemAtPosition(0)).source_url.substring("/cache?file=".length());
        // 6 bytes are taken off first and the rest is counted as 32-byte frames, 50 to a second: a
        // 3 s clip of 4806 bytes gives 4800 / 32 / 50 = 3.
        assertEquals(3, (server.server.store.files.get(uploaded).length - 6) / 32 / 50); // 3 s of 20 ms frames

        // The animation shown on this button tells whether the voice is playing.
        ImageButton voice = (ImageButton) user.front().findViewById(R.id.ib_voice_anim);
        user.tap("3''");
        user.waitFor("the voice to play", () -> shown(voice) == R.drawable.animation_voice);
        user.tap("3''");
        // Checked half a second in: a 3 s clip cannot have ended yet, so the still icon proves the
        // second tap stopped playback.
        Thread.sleep(500); // the player's thread has done what the tap asked; the clip's 3 s have not passed
        user.idle();
        assertEquals("stopped", R.drawable.sound_con3, shown(voice));
        user.tap("3''");
        user.waitFor("the voice to play", () -> shown(voice) == R.drawable.animation_voice);
        // The third play is left to run out, so this wait ends only when the clip ends by itself.
        user.waitFor("its end", () -> shown(voice) == R.drawable.sound_con3);
    }

    private static int shown(ImageButton b) {
        // The resource id the button's current drawable was created from, compared with the app's
        // drawable ids.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }
}
