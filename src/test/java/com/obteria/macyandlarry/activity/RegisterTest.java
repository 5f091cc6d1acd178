package com.obteria.macyandlarry.activity;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.valrivel.register.activity.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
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
    public void parent() {
        user = AppUser.launch(System.out);
        user.pickArea(AppUser.AREA);
        user.tap(R.id.tv_card_register).front(ChoseRoleActivity.class);
        user.tap(R.id.role_parent).front(InputStudentMobileActivity.class);
        user.type(R.id.dianzixueshengzhengmobile, "13912340101").tap(R.id.next).front(ScanActivity.class);
        user.type(R.id.sn, "860102000101").tap(R.id.btn_right).front(Register1Activity.class);
        user.type(R.id.jiaoyuka, "S3201020001").type(R.id.passwrod, "135790").type(R.id.mobile, "13655550001").tap(R.id.register);
        user.front(Register2Activity.class);
        user.type(R.id.validcode, server.server.store.phoneCodes.get("13655550001")).tap(R.id.register);
        user.front(SelectCityActivity.class);
        user.waitFor("area", () -> user.shows("玄武区"));
        user.tap("下一步").front(SelectSchoolActivity.class);
        user.waitFor("school", () -> user.shows("玄武区实验小学"));
        user.tap("玄武区实验小学").tap("下一步").front(SelectClassActivity.class);
        user.waitFor("class", () -> user.shows("三年级(1)班"));
        user.tap("三年级(1)班").tap("下一步").front(InputParentMobileActivity.class);
        user.type(R.id.name, "周小雨").tap(R.id.next);
        user.waitFor("dialog", () -> user.shows("确定"));
        user.tap("确定").front(RegisterSuccessActivity.class);
        user.tap(R.id.lijidenglu).front(SignInActivity.class);
        user.waitFor("role", () -> user.shows("周小雨的家长 家长"));
        user.tap(R.id.submit);
        user.waitFor("main", () -> user.front() instanceof NavigateActivity || user.front() instanceof MainActivity);
        user.print(user.describe());
    }

    @Test
    public void teacher() {
        user = AppUser.launch(System.out);
        user.pickArea(AppUser.AREA);
        user.tap(R.id.tv_card_register).front(ChoseRoleActivity.class);
        user.tap(R.id.role_teacher).front(Register1Activity.class);
        user.type(R.id.jiaoyuka, "T3201020001").type(R.id.passwrod, "246810").type(R.id.name, "刘洋").type(R.id.mobile, "13655550002").tap(R.id.register);
        user.front(Register2Activity.class);
        user.type(R.id.validcode, server.server.store.phoneCodes.get("13655550002")).tap(R.id.register);
        user.front(SelectCityActivity.class);
        user.waitFor("area", () -> user.shows("玄武区"));
        user.tap("下一步").front(ChoseStageActivity.class);
        user.tap("小学").tap("下一步").front(SelectSchoolActivity.class);
        user.waitFor("school", () -> user.shows("玄武区实验小学"));
        user.tap("玄武区实验小学").tap("下一步").front(ChoseSubjectActivity.class);
        user.print(user.describe());
        user.tap("语文").tap("数学").tap("完成").front(RegisterSuccessActivity.class);
        user.tap(R.id.lijidenglu).front(SignInActivity.class);
        user.waitFor("role", () -> user.shows("刘洋 教师"));
        user.tap(R.id.submit);
        user.waitFor("main", () -> user.front() instanceof NavigateActivity || user.front() instanceof MainActivity);
        user.print(user.describe());
    }
}
