/*
 * Role picker that starts a registration. Each tap clears the registration caches through
 * ActivityStack, then saves a new AcountInfo2 to AccountCache. That account holds only the chosen
 * role. The tap then routes a teacher to Register1Activity and a parent to
 * InputStudentMobileActivity. The screen adds itself to ActivityStack in onCreate so it can be
 * closed with the later registration screens.
 */
package com.valrivel.register.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.Init;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.entity.AcountInfo2;

/**
 * 注册入口: a registration starts from an empty account (AccountCache) holding the chosen role. A teacher
 * goes on with the education card (Register1Activity), a parent with the student card's mobile and scan.
 */
@Route(path = "/register/ChoseRoleActivity")
public class ChoseRoleActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.act_register_choserole);
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerchoseroletitle);
        initTitleBar();
        findViewById(R.id.role_teacher).setOnClickListener(this);
        findViewById(R.id.role_parent).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click other than role_teacher counts as parent; only the two role views get this
        // listener.
        boolean teacher = v.getId() == R.id.role_teacher;
        // Runs before the save below, so whatever clearCache removes cannot include the account
        // saved next.
        ActivityStack.getInstance().clearCache(this);
        AcountInfo2 account = new AcountInfo2();
        // The parent role id comes from Init as a string and is parsed; the teacher uses the fixed
        // RoleDefine.teacher, which is 1.
        account.setRole(teacher ? AcountInfo2.RoleDefine.teacher : StringUtil.parseInt(Init.getInstance().getRoleParent()));
        AccountCache.getInstance().saveAccountInfo(this, account);
        RouteNavigator.navigate(teacher ? "/register/Register1Activity" : "/register/InputStudentMobileActivity");
    }
}
