/*
 * Robolectric tests that drive the app as a parent against a TestServer started fresh for each
 * test, reaching the 学生卡 page through sign-in, the guide and the 我的 tab. openCardPage is the
 * shared start: it waits until the card type shows one of the two known values, so later reads see
 * loaded data. Tests then tap by label, assert the screen in front, the messages shown and, where
 * data is changed, the server's stored rows or the SMS stub's sent list. tearDown quits the user
 * before stopping the server and ending the process.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.valrivel.lbs.ui.activity.DuLianKaEditActivity;
import com.valrivel.lbs.ui.activity.GDLbsActivity;
import com.valrivel.register.activity.InputStudentMobileActivity;
import com.valrivel.register.activity.ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.devices.Sms;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 学生卡 page of the 我的 tab (StuCardManagerActivity), from the launcher as a parent goes, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class StuCardManagerTest {
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // user stays null if a test failed before launching, hence the check.
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    private void openCardPage(String mobile) {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, mobile, "654321", "家长").throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("学生卡").front(StuCardManagerActivity.class);
        // Either card type counts as loaded, since the signed-in mobile decides which card the
        // page shows.
        user.waitFor("the card", () -> "智能电子学生证".equals(text(R.id.tv_cardtype)) || "智能学生证".equals(text(R.id.tv_cardtype)));
    }

    /**
     * Reads from whatever activity is in front, so it must be called while the card page is still
     * in front.
     */
    private String text(int id) {
        return ((TextView) user.front().findViewById(id)).getText().toString();
    }

    @Test
    public void theCardAndBoardingAreShownAndBoardingIsChanged() {
        // This mobile's card is 智能电子学生证, starting as 走读.
        openCardPage("13900000001");
        assertEquals("李小明", text(R.id.tv_cardname));
        assertEquals("智能电子学生证", text(R.id.tv_cardtype));
        user.waitFor("the boarding state", () -> "走读".equals(text(R.id.tv_stustate)));
        user.tap("住校状态").tap("住校");
        assertEquals("修改成功", user.waitForMessage());
        user.waitFor("the stored state", () -> "住校".equals(text(R.id.tv_stustate)));
        // The server's stored user row must agree with the screen: choosing 住校 stores
        // live_in_school as "1".
        assertEquals("1", server.server.store.userByName("lixiaoming").get("live_in_school"));
    }

    @Test
    public void aFamilyNumberIsSavedToTheCardsSlot() {
        openCardPage("13900000001");
        user.tap("亲情号").front(SettingFamilyActivity.class);
        // Waiting on one number first lets the list load before the other slots are checked.
        user.waitFor("the card's numbers", () -> user.shows("13812340002"));
        assertTrue(user.shows("13900000001") && user.shows("亲情号三"));
        user.tap("亲情号三").front(FamilyModifyActivity.class);
        user.type(R.id.et_tel, "13812345678").type(R.id.et_remark, "奶奶").tap(R.id.save_btn_right);
        assertEquals("修改成功", user.waitForMessage());
        user.front(SettingFamilyActivity.class);
        user.waitFor("the new number", () -> user.shows("13812345678") && user.shows("奶奶"));
        // Saving slot three must leave the other two numbers untouched.
        assertTrue(user.shows("13900000001") && user.shows("13812340002"));
    }

    @Test
    public void bindChangeNumberAndAttendanceOpenTheirScreens() {
        openCardPage("13900000001");
        // Each entry must open its screen; finishing it must return to the card page before the
        // next tap.
        user.tap("绑定学生卡").front(ScanActivity.class).finish();
        user.front(StuCardManagerActivity.class);
        user.tap("更换学生卡").front(ScanActivity.class).finish();
        user.front(StuCardManagerActivity.class);
        user.tap("学生卡号码").front(DuLianKaEditActivity.class).finish();
        user.front(StuCardManagerActivity.class);
        user.tap("考勤与定位").front(GDLbsActivity.class);
    }

    @Test
    public void aSmartStudentCardIsAskedByTextForItsIdsInsteadOfScanning() {
        // A mobile whose card is the 智能学生证, so changing the card goes through text input instead
        // of the scanner first.
        openCardPage("13700000002");
        assertEquals("智能学生证", text(R.id.tv_cardtype));
        user.tap("更换学生卡");
        // The input screen must be opened with actionType 1; 0 is the default when the extra is
        // missing.
        assertEquals(1, user.front(InputStudentMobileActivity.class).getIntent().getIntExtra("actionType", 0));
        // 11 characters, but not a mobile number: the screen says so and the sending dialog goes
        user.type(R.id.dianzixueshengzhengmobile, "1391234 002").tap(R.id.next);
        assertEquals("请输入正确的学生卡手机号码", user.waitForMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A valid 11-digit number sends the SMS and then moves on to the scanner with comefrom
        // "huanji".
        user.type(R.id.dianzixueshengzhengmobile, "13912340002").tap(R.id.next);
        assertEquals("短信发送成功", user.waitForMessage());
        assertEquals("huanji", user.front(ScanActivity.class).getIntent().getStringExtra("comefrom"));
        // No receiver for SENT_SMS_ACTION may remain registered once the send is done.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("SENT_SMS_ACTION")).isEmpty());
        // The last SMS the stub recorded holds the recipient and the request text naming the same
        // number.
        assertArrayEquals(new String[]{"13912340002", "get imei and 2.4g id 13912340002"}, Sms.SENT.get(Sms.SENT.size() - 1));
    }

    @Test
    public void aFailedBoardingChangeSaysWhyAndStays() {
        openCardPage("13900000001");
        // Only the inner server is stopped here; tearDown still stops the TestServer wrapper.
        server.server.stop();
        user.tap("住校状态").tap("住校");
        // Any non-empty message passes; its wording comes from the failed request.
        assertTrue(user.waitForMessage().length() > 0);
        assertTrue(user.outside.isEmpty());
        assertTrue(user.front() instanceof StuCardManagerActivity);
    }
}
