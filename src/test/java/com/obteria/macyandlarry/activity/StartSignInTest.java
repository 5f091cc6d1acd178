/*
 * Drives the app under Robolectric from launch, as a user would, against a TestServer that each
 * test starts fresh and tearDown stops. Each test launches through AppUser, signs in or fails to,
 * and then checks the front activity, the user stored by ProcessUtil and the messages shown.
 * tearDown quits the user, stops the server and then ends the process, so every test starts again
 * at SignInActivity with no stored user. Tests that relaunch call quit first, so the second launch
 * reads only what the earlier sign-in stored.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.activity.homework.HWListOfTeacherActivity;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start, sign-in and the main shell, from the launcher as a user goes, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class StartSignInTest {
    /**
     * Credentials for the two seeded accounts: the parent one signs in with the role "家长", the
     * teacher one with an empty role.
     */
    private static final String PARENT_MOBILE = "13900000001", PARENT_PWD = "654321";
    private static final String TEACHER_MOBILE = "13800000001", TEACHER_PWD = "123456";

    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // user stays null when a test fails before launching, and the null check then keeps
        // tearDown from throwing before server.stop and endProcess run.
        if (user != null) user.quit();
        server.stop();
        AppUser.endProcess();
    }

    @Test
    public void freshInstallSignsInThroughTheGuideToTheFourTabs() {
        user = AppUser.launch(null);
        assertTrue(user.front() instanceof SignInActivity);
        user.signIn(AppUser.AREA, PARENT_MOBILE, PARENT_PWD, "家长");
        assertTrue(user.front() instanceof NavigateActivity);
        // Reading the register name through ProcessUtil proves that sign-in stored the parent
        // account and did not just change screens.
        assertEquals("lixiaoming_jz", ProcessUtil.getUser(app()).getRegisterName());
        // Every test that opens tabs calls throughGuide between sign-in and openTab.
        user.throughGuide();
        assertTrue(user.openTab(R.id.main_tab_zy) instanceof ZuoYeLinkActivity);
        assertTrue(user.openTab(R.id.main_tab_edu_app) instanceof TeachingApplistActivity);
        assertTrue(user.openTab(R.id.main_tab_chat) instanceof ChatListActivity);
        assertTrue(user.openTab(R.id.main_tab_me) instanceof SettingActivity);
        assertTrue(user.shows("李小明的家长"));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsTheMessageAndStays() {
        user = AppUser.launch(null);
        user.tap(R.id.submit);
        // Submitting with both fields empty gives the empty_account message before any area has
        // been chosen.
        assertEquals(app().getString(R.string.empty_account), user.waitForMessage());
        // 张明's account is held by 玄武区's platform, not 秦淮区's
        user.pickArea("江苏省/南京市/秦淮区").type(R.id.uname, TEACHER_MOBILE).type(R.id.pword, TEACHER_PWD).pickRole("");
        // The same credentials that sign in under AppUser.AREA are refused here, because the
        // chosen area decides which platform is asked.
        assertEquals("当前用户不存在!", user.waitForMessage());
        user.pickArea(AppUser.AREA).type(R.id.uname, TEACHER_MOBILE).type(R.id.pword, "111111").pickRole("");
        // Even with a wrong password the teacher's role is listed, so the role lookup succeeds and
        // only submit checks the password.
        assertTrue(user.shows("张明 教师"));
        user.tap(R.id.submit);
        assertEquals("密码错误", user.waitForMessage());
        assertTrue(user.front() instanceof SignInActivity);
        // A null stored user shows that a failed sign-in stores nothing.
        assertNull(ProcessUtil.getUser(app()));
    }

    @Test
    public void aLaterLaunchWithAStoredUserGoesStraightToTheMainScreen() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER_MOBILE, TEACHER_PWD, "").throughGuide();
        // Quitting before relaunching means the launcher decides by the stored user alone; opened
        // then holds only LauncherActivity and MainActivity, so sign-in and the guide were
        // skipped.
        user.quit();
        user = AppUser.launch(null);
        assertEquals(Arrays.asList(LauncherActivity.class, MainActivity.class), user.opened);
        // The teacher account's first tab screen is the teacher homework list.
        assertTrue(user.tabScreen(user.front(MainActivity.class)) instanceof HWListOfTeacherActivity);
    }

    @Test
    public void aStoredUserWhoseDomainLostAFieldIsSentBackToSignIn() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER_MOBILE, TEACHER_PWD, "").throughGuide();
        user.quit();
        User stored = ProcessUtil.getUser(app());
        stored.getDomain().setXyshop_url(null); // as stored by a version that had no such host
        ProcessUtil.updateUser(app(), stored);
        // Rerunning onCreate makes the app read the edited stored user again, as it would in a new
        // process.
        app().onCreate(); // the app's process starts again
        user = AppUser.launch(null);
        // The launcher sends a stored user whose domain lacks xyshop_url to SignInActivity, and
        // the stored user is cleared as well.
        assertEquals(Arrays.asList(LauncherActivity.class, SignInActivity.class), user.opened);
        assertNull(ProcessUtil.getUser(app()));
    }

    @Test
    public void weChatSignInFindsNoWeChatOnTheDevice() {
        user = AppUser.launch(null);
        user.tap(R.id.ll_wechat_login);
        // WeChat sign-in asks for an area first; only after an area is picked does it report that
        // WeChat is not installed on the device.
        assertEquals(app().getString(R.string.select_area_tip), user.waitForMessage());
        user.pickArea(AppUser.AREA).tap(R.id.ll_wechat_login);
        assertEquals("未安装微信", user.waitForMessage());
        assertTrue(user.front() instanceof SignInActivity);
    }

    @Test
    public void switchToTheRelatedAccount() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, PARENT_MOBILE, PARENT_PWD, "家长").throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap(R.id.role_switch_layout).waitFor("the accounts", user::wheelShown);
        user.chooseOnWheel("学生");
        // Both the front screen and the register name are polled, because the switch finishes
        // asynchronously after passing through RoleSwitchActivity.
        user.waitFor("the student's main screen", () -> user.front() instanceof MainActivity
                && "lixiaoming".equals(ProcessUtil.getUser(app()).getRegisterName()));
        assertTrue(user.opened.contains(RoleSwitchActivity.class));
    }

    @Test
    public void logOutReturnsToSignIn() {
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, TEACHER_MOBILE, TEACHER_PWD, "").throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap(R.id.logout_layout);
        // The dialog's positive button is tapped by its own text, so the test does not depend on
        // that wording.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.front(SignInActivity.class);
        assertNull(ProcessUtil.getUser(app()));
        // A count of one shows that logout left only the sign-in screen open.
        assertEquals(1, user.screenCount());
    }
}
