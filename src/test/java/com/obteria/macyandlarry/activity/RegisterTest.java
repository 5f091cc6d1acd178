/*
 * Walks the card-registration screens for parents and teachers, checking both what the app shows
 * and what the stub server stored. toTheCodeAsParent launches the app itself and stops at
 * Register2. asTeacher needs an app already on the sign-in screen and returns right after
 * submitting the code, because the screen that follows depends on whether the card is held.
 * sentCode reads the verification code from the server's store, and groupMembers reads a group's
 * member list there to check the effect on class groups. setUp and tearDown give every test its
 * own server and process.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.widget.ListView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.register.activity.ChoseRoleActivity;
import com.valrivel.register.activity.ChoseStageActivity;
import com.valrivel.register.activity.ChoseSubjectActivity;
import com.valrivel.register.activity.InputParentMobileActivity;
import com.valrivel.register.activity.InputStudentMobileActivity;
import com.valrivel.register.activity.Register1Activity;
import com.valrivel.register.activity.Register2Activity;
import com.valrivel.register.activity.RegisterSuccessActivity;
import com.valrivel.register.activity.ScanActivity;
import com.valrivel.register.activity.SelectCityActivity;
import com.valrivel.register.activity.SelectClassActivity;
import com.valrivel.register.activity.SelectSchoolActivity;
import com.valrivel.register.activity.ShowAllInputInfoActivity;
import com.valrivel.register.activity.SuccessActUserActivity;
import com.valrivel.register.cache.DomainCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registration with a student card or an education card, from the sign-in screen, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /** Seeded in stubs/server/seed.json ("register"): a free student card and its own mobile, and education cards. */
    private static final String CARD_SN = "860102000101", CARD_MOBILE = "13912340101";
    /**
     * Mobiles used for the new parent and teacher accounts that the tests create.
     */
    private static final String PARENT_MOBILE = "13655550001", TEACHER_MOBILE = "13655550002";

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

    @Test
    public void aParentRegistersTheChildsCardAndSignsInAsTheNewParent() {
        // The parent path ends on Register2. The code typed next is the one the server stored for
        // the parent's mobile.
        toTheCodeAsParent("S3201020001", "135790", PARENT_MOBILE);
        user.type(R.id.validcode, sentCode(PARENT_MOBILE)).tap(R.id.register).front(SelectCityActivity.class);
        user.waitFor("the district", () -> user.shows("玄武区"));
        user.tap("下一步").front(SelectSchoolActivity.class);
        user.waitFor("the district's primary schools", () -> user.shows("玄武区实验小学"));
        user.tap("玄武区实验小学").tap("下一步").front(SelectClassActivity.class);
        user.waitFor("the school's classes", () -> user.shows("三年级(2)班"));
        // The school offers class (2) as well, but class (1) is picked; its id 3101 is what the
        // student record must carry below.
        user.tap("三年级(1)班").tap("下一步").front(InputParentMobileActivity.class);
        user.type(R.id.name, "周小雨").tap(R.id.next);
        // A confirm question shows after the name is entered, and it must be answered before the
        // success screen opens.
        user.waitFor("the family-number question", () -> user.shows("确定"));
        user.tap("确定").front(RegisterSuccessActivity.class);
        user.tap(R.id.lijidenglu).front(SignInActivity.class);
        // The sign-in screen comes back set to the new account: the role label is the child's
        // name, then the parent role.
        user.waitFor("the new parent as the role", () -> user.shows("周小雨的家长 家长"));
        user.tap(R.id.submit);
        user.waitFor("the new parent signed in", () -> user.front() instanceof NavigateActivity);

        // The parent's register name is the card's student account lower-cased with a _jz suffix:
        // S3201020001 becomes s3201020001_jz.
        assertEquals("s3201020001_jz", ProcessUtil.getUser(app()).getRegisterName());
        Map<String, Object> student = server.server.store.userByName("s3201020001");
        assertEquals("周小雨", student.get("real_name"));
        assertEquals("3101", student.get("class_id"));
        // Registration must add the student's user id to group 50101's members.
        assertTrue(groupMembers("50101").contains(student.get("user_id")));
    }

    @Test
    public void aTeacherRegistersWithTheEducationCardTheStagesAndSubjects() {
        user = AppUser.launch(null);
        asTeacher("T3201020001", "刘洋", TEACHER_MOBILE).front(SelectCityActivity.class);
        user.waitFor("the district", () -> user.shows("玄武区"));
        user.tap("下一步").front(ChoseStageActivity.class);
        user.tap("下一步");
        // Next with no stage chosen shows the registerchosestageisnulltip string and does not move
        // on.
        assertEquals(app().getString(R.string.registerchosestageisnulltip), user.waitForMessage());
        user.tap("小学").tap("下一步").front(SelectSchoolActivity.class);
        user.waitFor("the primary schools", () -> user.shows("玄武区实验小学"));
        // After the primary stage is chosen, the school list holds no 初中 entry.
        assertFalse(user.shows("初中"));
        user.tap("玄武区实验小学").tap("下一步").front(ChoseSubjectActivity.class);
        user.tap("语文").tap("数学").tap("完成").front(RegisterSuccessActivity.class);
        user.tap(R.id.lijidenglu).front(SignInActivity.class);
        user.waitFor("the new teacher as the role", () -> user.shows("刘洋 教师"));
        user.tap(R.id.submit);
        user.waitFor("the new teacher signed in", () -> user.front() instanceof NavigateActivity);

        assertEquals("刘洋", ProcessUtil.getUser(app()).getRealName());
        assertTrue(ProcessUtil.getUser(app()).isTeacher());
        // The teacher's record is looked up through the register name the app now holds, since the
        // test never chose one.
        Map<String, Object> teacher = server.server.store.userByName(ProcessUtil.getUser(app()).getRegisterName());
        assertEquals("1001", teacher.get("school_id"));
        // The two subjects tapped are stored as "1,2". The stage is stored as "1", and edu_order
        // as "t:" followed by the lower-cased card number.
        assertEquals("1,2", teacher.get("subject"));
        assertEquals("1", teacher.get("study_stage"));
        assertEquals("t:t3201020001", teacher.get("edu_order"));

        // the card is held now: the next registration with it is the holder's activation
        user.throughGuide().logOut();
        // The same card with a new name and mobile now opens the summary screen instead of the
        // city picker.
        asTeacher("T3201020001", "赵军", "13655550003").front(ShowAllInputInfoActivity.class);
    }

    @Test
    public void aWrongCardPasswordOrAWrongCodeIsRefusedAndTheStepStays() {
        // The wrong password 000000 passes Register1; it is refused only once the code is
        // submitted on Register2.
        toTheCodeAsParent("S3201020001", "000000", PARENT_MOBILE);
        user.type(R.id.validcode, sentCode(PARENT_MOBILE)).tap(R.id.register);
        assertEquals("教育卡号或密码错误", user.waitForMessage());
        // Going back two screens returns to Register1 with the other fields kept, so only the
        // password is typed again.
        user.tap(R.id.image_btn_left).tap(R.id.btn_fanhui).front(Register1Activity.class);
        user.type(R.id.passwrod, "135790").tap(R.id.register).front(Register2Activity.class);
        String code = sentCode(PARENT_MOBILE);
        // A wrong code is made from the real one by raising its sixth digit modulo 10: 123456
        // becomes 123457, and 123459 becomes 123450. This needs a code of at least six digits.
        user.type(R.id.validcode, code.substring(0, 5) + (code.charAt(5) - '0' + 1) % 10).tap(R.id.register);
        assertEquals("验证码错误", user.waitForMessage());
        assertTrue(user.front() instanceof Register2Activity);
        // Neither refused attempt left a student record on the server.
        assertNull(server.server.store.userByName("s3201020001"));
    }

    @Test
    public void anUnknownCardOrOneOfAnotherMobileIsRefusedOnTheScanScreen() {
        user = AppUser.launch(null);
        user.pickArea(AppUser.AREA).tap(R.id.tv_card_register).front(ChoseRoleActivity.class);
        user.tap(R.id.role_parent).front(InputStudentMobileActivity.class);
        // This mobile differs from CARD_MOBILE, which the second scan below needs in order to get
        // the mismatch message.
        user.type(R.id.dianzixueshengzhengmobile, "13912340102").tap(R.id.next).front(ScanActivity.class);
        user.type(R.id.sn, "860102009999").tap(R.id.btn_right);
        assertEquals("学生卡不存在", user.waitForMessage());
        // Refusing an unknown card must not also show the validdatatip text.
        assertFalse(user.shows(app().getString(R.string.validdatatip)));
        user.type(R.id.sn, CARD_SN).tap(R.id.btn_right);
        assertEquals("学生卡与手机号不匹配", user.waitForMessage());
        assertTrue(user.front() instanceof ScanActivity);
    }

    @Test
    public void anEducationCardThatAnAccountHoldsListsTheMobilesAccounts() {
        // This card and mobile are already held by an account, so the code leads to the list of
        // that mobile's accounts.
        toTheCodeAsParent("S3201020002", "135790", "13700000002");
        user.type(R.id.validcode, sentCode("13700000002")).tap(R.id.register).front(SuccessActUserActivity.class);
        user.waitFor("the mobile's accounts", () -> user.shows("zhaoxiaohong_jz"));
        assertTrue(user.shows("赵小红的家长"));
        // From the account list, the flow goes on to the city picker as a new registration would.
        user.tap("下一步").front(SelectCityActivity.class);
    }

    @Test
    public void aTeachersEducationCardThatAnAccountHoldsIsActivatedWithItsSchoolAndStage() {
        user = AppUser.launch(null);
        // A teacher card that is already held skips the pickers and goes straight to a summary of
        // the stored school, stage and subjects.
        asTeacher("T3201020002", "王芳", "13800000002").front(ShowAllInputInfoActivity.class);
        ListView info = (ListView) user.front().findViewById(R.id.gridViewMember);
        List<String> rows = new ArrayList<>();
        // Each item is a String array. Its parts are joined with no separator, so a row reads like
        // "学段:小学".
        for (int i = 0; i < info.getCount(); i++) rows.add(String.join("", (String[]) info.getItemAtPosition(i)));
        // The joined rows are the failure message, so a mismatch shows what was actually listed.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("学校名称:玄武区实验小学", "学段:小学", "科目:数学、英语")));
        user.tap("完成").front(SignInActivity.class);
        user.waitFor("the teacher as the role", () -> user.shows("王芳 教师"));
        assertEquals("t:wangfang", server.server.store.userByName("wangfang").get("edu_order"));
    }

    @Test
    public void aParentMovesTheChildToAnotherClassWithThePickersInSettingsMode() {
        // A grade-4 class is added to the store before launch, which gives the class picker a
        // second grade to switch to.
        server.server.store.classes.add(Map.of("class_id", "4102", "school_id", "1001", "grade_id", "4", "class_code", "2", "name", "四年级(2)班"));
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "13900000001", "654321", "家长").throughGuide();
        user.openTab(R.id.main_tab_me);
        // The wait also needs CacheManager's student info, so the child is loaded before the
        // pickers start.
        user.waitFor("the class and the child", () -> user.shows("三年级(1)班") && CacheManager.getStuInfo() != null);
        // no screen opens the pickers in settings mode (README): the host starts them as MainActivity.completeSsoInfo would
        MainActivity main = user.front(MainActivity.class);
        // Started for a result from MainActivity, which is where the final save returns.
        main.startActivityForResult(new Intent(main, SelectCityActivity.class).putExtra("isFromSetting", true), 1229);
        // idle lets the pending start run, so front can find the picker.
        user.idle();
        user.front(SelectCityActivity.class);
        user.waitFor("the district", () -> user.shows("玄武区"));
        user.tap("下一步").front(SelectSchoolActivity.class);
        user.waitFor("the district's primary schools", () -> user.shows("玄武区实验小学"));
        user.tap("玄武区实验小学").tap("下一步").front(SelectClassActivity.class);
        user.waitFor("the school's classes", () -> user.shows("三年级(2)班"));
        // a class picked, then another grade: no class of that grade is picked yet
        user.tap("三年级(2)班").tap("四年级").tap("保存");
        assertEquals("请选择班级", user.waitForMessage());
        // The refused save left the child's class on the server at 3101.
        assertEquals("3101", server.server.store.userByName("lixiaoming").get("class_id"));
        // After switching back to grade 3, class (2) is tapped again before saving.
        user.tap("三年级").tap("三年级(2)班").tap("保存").front(MainActivity.class);
        user.waitFor("the new class", () -> user.shows("三年级(2)班") && !user.shows("三年级(1)班") && !user.shows("正在更新通讯录,请稍后..."));
        // Both ids 30001 and 20001 must now be among group 50102's members.
        assertTrue(groupMembers("50102").containsAll(Arrays.asList("30001", "20001")));
    }

    @Test
    public void theAreaChosenAtSignInIsShownAndKeptForTheNextStart() {
        user = AppUser.launch(null);
        // The area path runs province/city/district.
        user.pickArea("江苏省/南京市/秦淮区");
        assertTrue(user.shows("秦淮区"));
        user.quit();
        user = AppUser.launch(null);
        // The second launch opens only the launcher and sign-in, so the kept area spares the area
        // picker.
        assertEquals(Arrays.asList(LauncherActivity.class, SignInActivity.class), user.opened);
        user.waitFor("the kept district", () -> user.shows("秦淮区"));
        // The kept preference contains code 320104, and the same value later appears as the
        // domain's area id.
        assertTrue(PreferencesUtils.getString(app(), "select_area_key").contains("320104"));
        user.tap(R.id.tv_card_register).front(ChoseRoleActivity.class);
        assertEquals("320104", DomainCache.getInstance().getDomain(app()).getAreaId());
    }

    /** From the launcher: area, 学生卡/教育卡注册, 我是家长, the card's mobile, the card, Register1, code sent. */
    private void toTheCodeAsParent(String eduCard, String password, String mobile) {
        // Launches the app itself, so callers must not launch it first.
        user = AppUser.launch(null);
        user.pickArea(AppUser.AREA).tap(R.id.tv_card_register).front(ChoseRoleActivity.class);
        user.tap(R.id.role_parent).front(InputStudentMobileActivity.class);
        user.type(R.id.dianzixueshengzhengmobile, CARD_MOBILE).tap(R.id.next).front(ScanActivity.class);
        // The seeded card and its own mobile pass the scan screen and lead on to Register1.
        user.type(R.id.sn, CARD_SN).tap(R.id.btn_right).front(Register1Activity.class);
        user.type(R.id.jiaoyuka, eduCard).type(R.id.passwrod, password).type(R.id.mobile, mobile).tap(R.id.register);
        // Returns with Register2 in front and a code already stored for the mobile.
        user.front(Register2Activity.class);
    }

    /** From the sign-in screen: area, 学生卡/教育卡注册, 我是老师, the education card, the name, the mobile, its code. */
    private AppUser asTeacher(String eduCard, String name, String mobile) {
        // Unlike toTheCodeAsParent, this relies on the caller to have brought the app to the
        // sign-in screen, by launch or by logout.
        user.pickArea(AppUser.AREA).tap(R.id.tv_card_register).front(ChoseRoleActivity.class);
        user.tap(R.id.role_teacher).front(Register1Activity.class);
        // Every teacher card here uses the password 246810.
        user.type(R.id.jiaoyuka, eduCard).type(R.id.passwrod, "246810").type(R.id.name, name)
                .type(R.id.mobile, mobile).tap(R.id.register).front(Register2Activity.class);
        // Returns after submitting the code, so each caller asserts the screen that follows.
        return user.type(R.id.validcode, sentCode(mobile)).tap(R.id.register);
    }

    /** The code the server sent to the phone (it is never shown in the app). */
    private String sentCode(String mobile) {
        // The store keeps one code per mobile, and this returns the one held under the given
        // mobile.
        return server.server.store.phoneCodes.get(mobile);
    }

    @SuppressWarnings("unchecked")
    private List<String> groupMembers(String groupId) {
        // Unchecked cast: the store keeps the members as a plain list under "members".
        return (List<String>) server.server.store.group(groupId).get("members");
    }
}
