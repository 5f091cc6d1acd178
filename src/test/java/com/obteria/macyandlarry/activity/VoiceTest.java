package com.obteria.macyandlarry.activity;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.notice.NoticeSendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Voice attachments of the composer: recorded on the microphone, uploaded, played back from the server. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
    }

    @After
    public void tearDown() {
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    private static int shown(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aNoticesRecordingIsUploadedAndPlaysFromTheServerUntilTappedAgain() throws Exception {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13800000001", "123456", "").throughGuide();
        user.openTab(R.id.main_tab_zy);
        user.tap("通知").tap("发通知").front(NoticeSendActivity.class);
        user.tap("图片").tap("录音");
        user.hold(R.id.ib_voice_record, 3000).tap("确定");
        user.waitForText("3''");
        // the recording goes up at once: the server has it in its download folder
        user.waitFor("the upload", () -> server.server.store.files.size() == 3);
        String uploaded = server.server.store.files.keySet().stream().filter(n -> n.endsWith(".amr")).findFirst().get();
        assertEquals(3, (server.server.store.files.get(uploaded).length - 6) / 32 / 50); // 3 s of 20 ms frames

        ImageButton voice = (ImageButton) user.front().findViewById(R.id.ib_voice_anim);
        user.tap("3''");
        user.waitFor("the voice to play", () -> shown(voice) == R.drawable.animation_voice);
        user.tap("3''");
        Thread.sleep(500); // the player's thread has done what the tap asked; the clip's 3 s have not passed
        user.idle();
        assertEquals("stopped", R.drawable.sound_con3, shown(voice));
        user.tap("3''");
        user.waitFor("the voice to play", () -> shown(voice) == R.drawable.animation_voice);
        user.waitFor("its end", () -> shown(voice) == R.drawable.sound_con3);
    }
}
