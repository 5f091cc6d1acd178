/*
 * Walks the student card's settings screens for two seeded parent accounts, where openSettings
 * leads LI to SettingMoreActivity and ZHAO to PeiQiSettingMoreActivity. Most tests change a
 * setting, go back, reopen the screen and check what it loads, or read the rule stored on the card
 * in the server's store through rule(). back() presses back on the front activity and idles so
 * that the previous screen is in front before the next tap. The helpers number and shown read
 * views of whatever activity is in front.
 */
package com.obteria.macyandlarry.activity;

import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.valrivel.lbs.ui.activity.AddImportEventsActivity;
import com.valrivel.lbs.ui.activity.ChatToChildDetailActivity;
import com.valrivel.lbs.ui.activity.ClockSettingActivity;
import com.valrivel.lbs.ui.activity.CustomAreaListActivity;
import com.valrivel.lbs.ui.activity.DistanceControlActivity;
import com.valrivel.lbs.ui.activity.DuLianKaActivity;
import com.valrivel.lbs.ui.activity.DuLianKaEditActivity;
import com.valrivel.lbs.ui.activity.FamilyNumActivity;
import com.valrivel.lbs.ui.activity.FamilyNumEditActivity;
import com.valrivel.lbs.ui.activity.ImportantThingsActivity;
import com.valrivel.lbs.ui.activity.LocationIntervalActivity;
import com.valrivel.lbs.ui.activity.MonitorSwitch;
import com.valrivel.lbs.ui.activity.MuteModeActivity;
import com.valrivel.lbs.ui.activity.MuteModeSetActivity;
import com.valrivel.lbs.ui.activity.PeiQiSettingMoreActivity;
import com.valrivel.lbs.ui.activity.SchTimeForbidActivity;
import com.valrivel.lbs.ui.activity.SettingMoreActivity;
import com.valrivel.lbs.ui.activity.WhiteListActivity;
import com.valrivel.lbs.ui.activity.WhiteListEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import stubs.server.Store;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student card's settings screens, from the launcher as a parent goes (我的 → 学生卡 → 考勤与定位 → 设置),
 * against stubs/server: what a screen saves is what it shows when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentCardSettingsTest {
    /** 李小明's parent (card type 2, settings in SettingMoreActivity) and 赵小红's (type 5, PeiQiSettingMoreActivity). */
    private static final String LI = "13900000001", ZHAO = "13700000002", PWD = "654321";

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

    private void openSettings(String mobile) {
        user = AppUser.launch(null);
        // Only LI's account picks the role 家长; ZHAO's signs in with an empty role.
        user.signIn(AppUser.AREA, mobile, PWD, LI.equals(mobile) ? "家长" : "").throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("学生卡").front(StuCardManagerActivity.class);
        user.tap("考勤与定位");
        user.tap("设置");
        // The settings hub differs by account, so the hub class is chosen by mobile number before
        // waiting for it to be in front.
        Class<? extends android.app.Activity> hub = LI.equals(mobile) ? SettingMoreActivity.class : PeiQiSettingMoreActivity.class;
        user.front(hub);
    }

    private void back() {
        user.front().onBackPressed();
        // Idling lets the finish caused by onBackPressed complete before the next screen is looked
        // for.
        user.idle();
    }

    private String number(int id) {
        return ((TextView) user.front().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return user.front().findViewById(id).isShown();
    }

    /** The rule the server holds for 赵小红's card's clock or school time. */
    private String rule(String setting) {
        // Reads the first entry of the setting's list on the card with student_id 30002, so a card
        // with no such setting or an empty list makes this throw.
        List<?> stored = (List<?>) Store.find(server.server.store.cards, "student_id", "30002").get(setting);
        return (String) ((Map<?, ?>) stored.get(0)).get("rule");
    }

    @Test
    public void theClockAndTheSchoolTimeAreStoredAndShownOnTheNextOpen() {
        openSettings(ZHAO);
        user.tap("闹钟设置").front(ClockSettingActivity.class);
        // Waiting for the loaded time makes the later taps act on the loaded rule.
        user.waitForText("06:50");
        // Saturday is off in the loaded rule; after tv_sat is tapped and saved, the reopened
        // screen shows its tip.
        assertFalse(shown(R.id.tv_sattip));
        user.tap(R.id.tv_sat).tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        back();
        user.tap("闹钟设置").front(ClockSettingActivity.class);
        user.waitFor("Saturday on", () -> shown(R.id.tv_sattip));
        back();
        user.tap("上课禁用").front(SchTimeForbidActivity.class);
        user.waitForText("08:00-11:30");
        user.tap(R.id.iv_onandoff).tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        back();
        user.tap("上课禁用").front(SchTimeForbidActivity.class);
        user.waitFor("the times hidden", () -> !shown(R.id.ll_showtime));
        // Waits until the loading text is gone, so the next tap toggles the loaded rule and not an
        // unloaded default.
        user.waitFor("the rule loaded", () -> !user.shows("正在加载......"));
        user.tap(R.id.iv_onandoff).tap("保存"); // one tap turns it back on
        assertEquals("设置成功", user.waitForMessage());
        // Turning school time off and then on again restores the rule to 01111101, the same value
        // the Monday test below starts from.
        assertEquals("01111101", rule("school_time"));
    }

    @Test
    public void aCardWithNoClockOrSchoolTimeRuleSavesEightFlagsAllOff() {
        // Removing both rules from the seeded card before sign-in makes both screens open with no
        // rule, and saving them unchanged stores eight zeros.
        Map<String, Object> card = Store.find(server.server.store.cards, "student_id", "30002");
        card.remove("clock");
        card.remove("school_time");
        openSettings(ZHAO);
        user.tap("闹钟设置").front(ClockSettingActivity.class);
        user.tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        assertEquals("00000000", rule("clock"));
        back();
        user.tap("上课禁用").front(SchTimeForbidActivity.class);
        user.tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        assertEquals("00000000", rule("school_time"));
    }

    @Test
    public void oneTapTurnsALoadedDayOffOnTheClockAndTheSchoolTime() {
        openSettings(ZHAO);
        user.tap("闹钟设置").front(ClockSettingActivity.class);
        user.waitForText("06:50");
        user.tap(R.id.tv_mon).tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        // Starting from 01111101, tapping Monday clears only the second flag, giving 00111101; the
        // school time screen behaves the same way.
        assertEquals("00111101", rule("clock"));
        back();
        user.tap("上课禁用").front(SchTimeForbidActivity.class);
        user.waitFor("the times shown", () -> shown(R.id.ll_showtime));
        user.tap(R.id.tv_mon).tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        assertEquals("00111101", rule("school_time"));
    }

    @Test
    public void oneTapTurnsASwitchedOffClockBackOn() {
        openSettings(ZHAO);
        user.tap("闹钟设置").front(ClockSettingActivity.class);
        user.waitForText("06:50");
        user.tap(R.id.iv_clock_toggle).tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        back();
        user.tap("闹钟设置").front(ClockSettingActivity.class);
        user.waitForText("06:50");
        user.tap(R.id.iv_clock_toggle).tap("保存");
        assertEquals("设置成功", user.waitForMessage());
        // Switching the clock off and then back on restores the loaded day flags rather than
        // clearing them.
        assertEquals("01111101", rule("clock"));
    }

    @Test
    public void anImportantEventIsAddedWithinTheTitleLimit() {
        openSettings(ZHAO);
        user.tap("重要事项").front(ImportantThingsActivity.class);
        user.waitForText("儿童节");
        user.tap(R.id.iv_addevents).front(AddImportEventsActivity.class);
        // Using next year keeps the date in the future whenever the test runs.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((DatePicker) user.front().findViewById(R.id.event_datePicker)).updateDate(nextYear, 8, 1);
        user.type(R.id.et_add_eventcontent, "带好学习用品");
        user.type(R.id.et_event_title, "开学第一天要早早到学校");
        user.tap("保存");
        // The long title is rejected and the form stays open, so the shorter title is typed into
        // the same form.
        assertEquals("标题字数不能超过10个字符", user.waitForMessage());
        user.type(R.id.et_event_title, "开学");
        user.tap("保存");
        assertEquals("添加成功", user.waitForMessage());
        user.front(ImportantThingsActivity.class);
        user.waitForText("开学");
        assertTrue(user.texts().stream().anyMatch(t -> t.startsWith(nextYear + "-09-01 ")));
    }

    @Test
    public void theCardsNumberIntervalRemoteControlAndSafeAreas() {
        openSettings(ZHAO);
        user.tap("学生卡号码").front(DuLianKaActivity.class);
        assertTrue(user.shows("13912340002"));
        back();
        user.tap("定位间隔").front(LocationIntervalActivity.class);
        user.tap("5分钟").tap("确定");
        assertEquals("设置成功", user.waitForMessage());
        back();
        user.tap("远程控制").front(DistanceControlActivity.class);
        user.tap(R.id.btn_search);
        assertEquals("已找到手机", user.waitForMessage());
        back();
        user.tap("安全区域").front(CustomAreaListActivity.class);
        // After 学校 is deleted, the reopened list still shows 家 but not 学校, so the deletion was
        // stored and not only hidden.
        user.waitForText("学校").tap("学校").tap("删除");
        user.waitFor("学校 gone", () -> !user.shows("学校"));
        back();
        user.tap("安全区域").front(CustomAreaListActivity.class);
        user.waitForText("家");
        assertFalse(user.shows("学校"));
    }

    @Test
    public void aFamilyNumberIsChangedAndShownInItsSlotButNotTwice() {
        openSettings(ZHAO);
        user.tap("亲情号设置").front(FamilyNumActivity.class);
        // Waits for slot two to load; slot one holds the account's own number, so entering it into
        // slot three is rejected as a duplicate.
        user.waitFor("the numbers", () -> number(R.id.dianhua2).equals("13812340003"));
        assertEquals("13700000002", number(R.id.dianhua1));
        user.tap("电话3").front(FamilyNumEditActivity.class);
        user.type(R.id.mobile, "13700000002").tap("保存");
        assertEquals("该号码已存在，不能重复添加", user.waitForMessage());
        user.type(R.id.mobile, "13612345678").tap("保存");
        assertEquals("亲情号码修改成功", user.waitForMessage());
        user.front(FamilyNumActivity.class);
        user.waitFor("the new number", () -> number(R.id.dianhua3).equals("13612345678"));
        // Changing slot three leaves slot two as it was.
        assertEquals("13812340003", number(R.id.dianhua2));
    }

    @Test
    public void aWhiteListNumberIsAddedAndTheCardPhoneNumberChanged() {
        openSettings(LI);
        user.tap("白名单").front(WhiteListActivity.class);
        user.waitForText("号码：13800000001");
        user.tap(R.id.image_btn_right).front(WhiteListEditActivity.class);
        user.type(R.id.mobile, "13800000002").tap("保存");
        assertEquals("保存成功", user.waitForMessage());
        user.front(WhiteListActivity.class);
        user.waitForText("号码：13800000002");
        back();
        user.tap("学生卡号码").front(DuLianKaEditActivity.class);
        // the hint is the platform's wording, fetched with the contacts at sign-in
        user.waitForText((String) ((Map<?, ?>) server.server.store.seed.get("app_hints")).get("change_card_mobile_tip"));
        // Dismisses the hint dialog so the number field can be typed into.
        user.tap("OK");
        user.type(R.id.dulianka, "13912349999").tap("保存");
        assertEquals("学生卡号码已修改为13912349999", user.waitForMessage());
        user.front(SettingMoreActivity.class);
        user.tap("学生卡号码").front(DuLianKaEditActivity.class);
        user.waitForText("13912349999");
    }

    @Test
    public void theQuietTimeAndTheMonitorSwitchesAreStored() {
        openSettings(LI);
        user.tap("免打扰设置").front(MuteModeActivity.class);
        user.waitForText("08:00-11:30");
        // The switch is clicked directly, and each wait below finds the view again because the
        // screen is reopened.
        CompoundButton quiet = (CompoundButton) user.front().findViewById(R.id.btn_switch1);
        assertFalse(quiet.isChecked());
        quiet.performClick();
        user.waitFor("the rule on", () -> ((CompoundButton) user.front().findViewById(R.id.btn_switch1)).isChecked());
        back();
        user.tap("免打扰设置").front(MuteModeActivity.class);
        user.waitFor("the rule on", () -> ((CompoundButton) user.front().findViewById(R.id.btn_switch1)).isChecked());
        // The loaded repeat days cover Monday to Friday; adding Saturday below should extend the
        // list shown after reopening.
        assertEquals("周一,周二,周三,周四,周五", number(R.id.chongfuinfo));
        user.tap(R.id.m_timer1).front(MuteModeSetActivity.class);
        user.tap(R.id.saturday).tap("保存");
        user.front(MuteModeActivity.class);
        back();
        user.tap("免打扰设置").front(MuteModeActivity.class);
        user.waitForText("周一,周二,周三,周四,周五,周六");
        back();
        user.tap("监听设置").front(MonitorSwitch.class);
        user.waitFor("monitoring on", () -> ((CompoundButton) user.front().findViewById(R.id.btn_switch)).isChecked());
        user.tap(R.id.btn_switch);
        assertEquals("设置成功", user.waitForMessage());
    }

    @Test
    public void aTextAndAVoiceToTheChildAreSentAndKeptInTheHistoryWhereTheVoicePlays() {
        openSettings(ZHAO);
        // Goes back from the hub to the screen where 设置 was tapped, which holds 留言.
        back();
        user.tap("留言").front(ChatToChildDetailActivity.class);
        user.type(R.id.et_msg, "放学在门口等我").tap("发送");
        assertEquals("发送成功", user.waitForMessage());
        back();
        user.tap("留言").front(ChatToChildDetailActivity.class);
        user.waitForText("放学在门口等我");

        // a voice held for 3 s (the microphone stand-in records it) is uploaded and sent to the card
        shadowOf(app()).grantPermissions(PermissionConfig.AUDIO_PERMISSIONS);
        // The audio permission and mounted external storage are set before holding the voice
        // button.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user.tap(R.id.btn_voice).hold(R.id.img_btn_voice, 3000);
        // sent is the card's live message list in the store, so the wait sees it grow to two
        // entries, the text and then the voice.
        List<?> sent = (List<?>) Store.find(server.server.store.cards, "student_id", "30002").get("messages");
        user.waitFor("the voice sent", () -> sent.size() == 2 && "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = (String) ((Map<?, ?>) sent.get(sent.size() - 1)).get("voiceUrl");
        // The stored file key is the part of the URL after "file=", and the +5 skips those five
        // characters; the URL is used as the failure message.
        assertTrue(url, server.server.store.files.containsKey(url.substring(url.indexOf("file=") + 5)));
        back();
        user.tap("留言").front(ChatToChildDetailActivity.class);
        user.waitForText("3"); // its length
        user.tap("播放");
        // player() is polled, since it stays null until the chat screen has created its player.
        user.waitFor("the voice playing", () -> player() != null && player().isPlaying());
    }

    /** The card chat's player (it is prepared off the main thread). */
    private MediaPlayer player() {
        // Reads the private mediaPlayer field by reflection, and any failure to find or read it is
        // rethrown as an AssertionError with the cause attached.
        try {
            Field f = ChatToChildDetailActivity.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(user.front());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
