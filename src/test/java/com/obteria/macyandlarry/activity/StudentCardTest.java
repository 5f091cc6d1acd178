/*
 * Drives the app under Robolectric from launch through sign-in to the student card's 考勤与定位 screen,
 * against a test server started fresh for each test. It checks which map screen a card opens, the
 * marker texts, bubble details and battery icons it shows, and what a chosen day's track draws.
 * Every test calls openLocation before it looks at user. tearDown undoes the location property,
 * the session, the server and the process in that order.
 */
package com.obteria.macyandlarry.activity;

import android.widget.ImageView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;
import com.valrivel.lbs.ui.activity.GDLbsActivity;
import com.valrivel.lbs.ui.activity.GDTracksActivity;
import com.valrivel.lbs.ui.activity.MessageNotifyActivity;
import com.valrivel.lbs.ui.activity.PushHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student card's location screens, from the launcher as a parent goes (我的 → 学生卡 → 考勤与定位), against
 * stubs/server. The map stand-in describes each marker by its position on the map ("lat,lon").
 */
@RunWith(RobolectricTestRunner.class)
public class StudentCardTest {
    /**
     * Password for every sign-in here; only the mobile number and the role change between tests.
     */
    private static final String PWD = "654321";
    /** The phone's own position (the location stand-in's setting). */
    private static final String PHONE = "32.060000,118.780000";

    private TestServer server;
    /**
     * Stays null until openLocation launches the app, and tearDown checks for that, so a test that
     * fails earlier still stops the server.
     */
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // Cleared so that a phone position set by one test never carries over into the next test,
        // which runs in the same JVM.
        System.clearProperty("amap.location");
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    /**
     * Leaves the user on whatever screen 考勤与定位 opens; each test then asserts which activity that
     * is, since it differs by the account's card.
     */
    private void openLocation(String mobile, String role) {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, mobile, PWD, role).throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("学生卡").front(StuCardManagerActivity.class);
        user.tap("考勤与定位");
    }

    /**
     * Reads the drawable resource an ImageView of the front screen was created from, through its
     * Robolectric shadow, so icons are compared by resource id rather than by pixels.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) user.front().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cardType2ShowsTheChildsLatestPositionOnTheMapWithItsBubbleAndBar() {
        openLocation("13900000001", "家长");
        user.front(GDLbsActivity.class);
        // the seed's newest point, GPS 32.0462,118.7921, converted to the map's coordinates
        user.waitForText("32.044134,118.797290");
        assertTrue(user.shows("学生位置(李小明)"));
        user.tap("32.044134,118.797290");
        assertTrue(user.shows("更新时间：2025-03-11 07:18:00"));
        assertEquals(R.drawable.elec1, icon(R.id.iv_elec_png)); // battery 0.35
        user.tap(R.id.nav_pushhistory).front(PushHistoryActivity.class);
        assertTrue(user.shows("消息记录(李小明)"));
    }

    @Test
    public void cardType5ShowsTheLatestPositionWithLocationTypeAndVoltageBattery() {
        openLocation("13700000002", "");
        user.front(AGDLbsActivity.class);
        user.waitForText("32.050925,118.802981");
        user.tap("32.050925,118.802981");
        assertTrue(user.shows("赵小红"));
        assertTrue(user.shows("定位：GPS"));
        assertTrue(user.shows("2025-03-10 07:55:00"));
        assertEquals(R.drawable.elec3, icon(R.id.home_bubble_elec)); // 3.62 V
        user.tap(R.id.ib_meg_notify).front(MessageNotifyActivity.class);
    }

    @Test
    public void aCardWithoutPositionsSaysSoAndShowsThePhonesOwnPosition() {
        // Set before launch so that the app's location lookup reports PHONE when the card has no
        // position of its own.
        System.setProperty("amap.location", PHONE);
        openLocation("13700000003", "");
        user.front(GDLbsActivity.class);
        assertEquals("暂无定位信息", user.waitForMessage());
        user.waitForText(PHONE);
    }

    /** Opens the calendar's month of that day (from this month, back with the arrow) and picks the day. */
    private void pickDay(LocalDate day) {
        LocalDate now = LocalDate.now();
        // Counts the months from now back to the target. With now in month 2 of year Y and the day
        // in month 11 of Y-1, 1*12 + 2 - 11 = 3 taps on the left arrow; a day in the current month
        // gives 0 taps.
        int back = (now.getYear() - day.getYear()) * 12 + now.getMonthValue() - day.getMonthValue();
        for (int i = 0; i < back; i++) user.tap(R.id.calendar_left_arrow);
        // Waits for the day's number to be shown after the arrow taps, then taps it by its text.
        user.waitForText(String.valueOf(day.getDayOfMonth())).tap(String.valueOf(day.getDayOfMonth()));
    }

    @Test
    public void aDaysTrackIsDrawnAtTheMapsCoordinatesAndAnEmptyDayShowsThePhone() {
        System.setProperty("amap.location", PHONE);
        openLocation("13900000001", "家长");
        user.front(GDLbsActivity.class);
        user.tap("轨迹").front(GDTracksActivity.class);
        pickDay(LocalDate.of(2025, 3, 10));
        user.waitForText("2025-03-10(李小明)");
        // Every point of the day must appear at its converted map coordinates; each assertion
        // carries the point's text as its message.
        for (String p : new String[]{"32.044134,118.797290", "32.046832,118.798688", "32.049129,118.800186",
                "32.049129,118.800286", "32.044933,118.798189"}) {
            assertTrue(p, user.shows(p));
        }
        assertFalse(user.shows("32.046200,118.792100")); // not at the GPS position
        // Reopens the calendar, and pickDay counts back from the current month each time.
        user.tap(R.id.image_btn_calendar);
        pickDay(LocalDate.of(2025, 3, 11));
        user.waitForText("2025-03-11(李小明)");
        assertFalse(user.shows("32.044134,118.797290")); // a day of one point draws nothing
        user.tap(R.id.image_btn_calendar);
        pickDay(LocalDate.of(2025, 3, 12));
        // A day without points is reported, and the map falls back to the phone's position set at
        // the start.
        assertEquals("所选当天无轨迹", user.waitForMessage());
        user.waitForText(PHONE);
    }
}
