/*
 * Shows a read-only summary of the registration details gathered earlier and lets the user confirm
 * them with the title bar's right button. onCreate registers the activity in ActivityStack, builds
 * the list from cached account, SN, area, school and subject data, and picks the button text and
 * tip visibility from the account's isNewReg flag. Pressing the button routes on that same flag: 0
 * goes to activateAccount, which orders through RegisterApi.orderEdu for teachers and otherwise
 * signs in directly, while any other value goes to submitRegistration. Both sign-in paths finish
 * the stacked activities before launching SignInActivity with auto-login extras.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.adapter.InfoListAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.AreaLocator;
import com.valrivel.register.cache.BusinessCache;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.SNInfo;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Route(path = "/register/ShowAllInputInfoActivity")
public class ShowAllInputInfoActivity extends BaseActivity implements ClickBindable {

    /**
     * Shows a progress dialog, then sends one of two registration requests depending on the cached
     * role. Both requests share the same listeners, so whichever reply arrives dismisses the
     * dialog. The class chosen earlier is read from preferences under "regist_class", and only its
     * school, grade and class codes are used, by the non-teacher request.
     */
    private void submitRegistration() {
        DialogUtil.getInstance().showProgressDialog(this, this.getString(R.string.registersubmitregistertip));
        final GradeInfo.ClassInfo classInfo = (GradeInfo.ClassInfo) PreferencesUtils.getObject(this.getContext(), "regist_class");
        Response.Listener responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    DialogUtil.getInstance().dismissProgressDialog();
                    if (response != null) {
                        // The reply is parsed as a JSON object. The account name comes from
                        // teacher_account first, then student_account, and is written back into
                        // AccountCache so later screens read the new username.
                        JSONObject jsonObjectUser = new JSONObject(response);
                        AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(ShowAllInputInfoActivity.this);
                        if (jsonObjectUser.has("teacher_account")) {
                            String userName = jsonObjectUser.getString("teacher_account");
                            accountInfo.setUsername(userName);
                            AccountCache.getInstance().saveAccountInfo(ShowAllInputInfoActivity.this, accountInfo);
                        } else if (jsonObjectUser.has("student_account")) {
                            String userName = jsonObjectUser.getString("student_account");
                            accountInfo.setUsername(userName);
                            AccountCache.getInstance().saveAccountInfo(ShowAllInputInfoActivity.this, accountInfo);
                        } else {
                            // When neither account key is present the request counts as failed:
                            // the generic unknown-error text is shown, or the message field of the
                            // nested "error" object when the reply has one. Returning here keeps
                            // the user on this screen.
                            String unknowerror = getResources().getString(R.string.unknow_error);
                            String errmessage = unknowerror;
                            if (jsonObjectUser.has("error")) {
                                errmessage = new JSONObject(jsonObjectUser.getString("error")).getString("message");
                            }
                            showMessage(errmessage);
                            return;
                        }
                        // Reached only when one of the account keys was found; a null response
                        // just closes the dialog and stays here.
                        startActivity(new Intent(ShowAllInputInfoActivity.this, RegisterSuccessActivity.class));
                    }

                } catch (Exception e) {
                    // A body that is not valid JSON lands here and is only printed; the dialog was
                    // already dismissed as the first step of the try, so it does not stay open.
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    DialogUtil.getInstance().dismissProgressDialog();
                    // ErrorMessageHelper turns the Volley error into user-facing text;
                    // activateAccount repeats the same handling.
                    String message = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                    showMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        // Teachers register with no card or class data; every other role goes through
        // registerElectronicCard with the cached SN info, the three class codes and the full
        // account record.
        final int role = AccountCache.getInstance().getAccountInfo(this).getRole();
        if (role == AcountInfo2.RoleDefine.teacher) {
            RegisterApi.registerTeacher(this, responseListener, errorListener);
            return;
        }
        SNInfo snInfo = SnCache.getInstance().getSnInfo(this);
        RegisterApi.registerElectronicCard(this, snInfo, classInfo.schoolId, classInfo.gradeCode, classInfo.classCode, AccountCache.getInstance().getAccountInfo(this), responseListener, errorListener);
    }

    /**
     * Builds label/value pairs for InfoListAdapter in display order, and the list stays empty when
     * no account is cached. Contact and name rows are added only when StringUtil.getNotNullStr
     * gives a non-empty value, so a student with one parent mobile shows only the first-contact
     * row.
     */
    private void loadInfoList() {
        City city = new AreaLocator().getCity(this);
        Area area = new AreaLocator().getArea(this);
        School school = SchoolCache.getInstance().getSchool(this);
        SchoolCache.getInstance().getGrade(this);
        SchoolCache.getInstance().getClassInfo(this);

        List<String[]> items = new ArrayList<String[]>();
        AcountInfo2 acountInfo2 = AccountCache.getInstance().getAccountInfo(this);
        BusinessCache.getInstance().getBusinessType(this);

        if (acountInfo2 != null) {
            // The branch here is chosen by isTeacher on the jiaoyuka value, whereas
            // submitRegistration chooses by getRole.
            if (acountInfo2.isTeacher(acountInfo2.getJiaoyuka())) {
                String[] schoolName = {"教师手机号:", acountInfo2.getMobile()};
                items.add(schoolName);

                items.add(new String[]{"教师名称:", acountInfo2.getRealname()});
            } else {
                SNInfo snInfo = SnCache.getInstance().getSnInfo(this);
                if (snInfo != null) {
                    // The SN row is added only when SnCache holds SN info.
                    items.add(new String[]{getString(R.string.registersntip) + ":", snInfo.sn});
                }

                items.add(new String[]{"学生手机号:", acountInfo2.getDianzixueshengzhengmobile()});


                if (StringUtil.getNotNullStr(acountInfo2.getRealname()).length() > 0) {
                    items.add(new String[]{"学生名称:", acountInfo2.getRealname()});
                }
                if (StringUtil.getNotNullStr(acountInfo2.getParentmobile1()).length() > 0) {
                    items.add(new String[]{"第一联系人手机号:", acountInfo2.getParentmobile1()});
                }
                if (StringUtil.getNotNullStr(acountInfo2.getParentmobile2()).length() > 0) {
                    items.add(new String[]{"第二联系人手机号:", acountInfo2.getParentmobile2()});
                }

                if (StringUtil.getNotNullStr(acountInfo2.getParentmobile3()).length() > 0) {
                    items.add(new String[]{"第三联系人手机号:", acountInfo2.getParentmobile3()});
                }

            }
            // The region row is always added. The city, district and school rows appear only when
            // the locator or cache returned an object.
            items.add(new String[]{"区域:", DomainCache.getInstance().getAreaName2(this)});
            if (city != null) {
                items.add(new String[]{"市:", city.areaname});
            }
            if (area != null) {
                items.add(new String[]{"区:", area.areaname});
            }
            if (school != null) {
                items.add(new String[]{"学校名称:", school.schoolName});
                if (StringUtil.getNotNullStr(school.stage).length() > 0) {
                    // The school stores its stage as a code, which StuStage.getNameByCode maps to
                    // the displayed name.
                    items.add(new String[]{"学段:", StuStage.getNameByCode(school.stage)});
                }
            }

            // Subjects are cached as a JSON string that toSubjectNames turns into display text; a
            // null or empty string leaves the row out.
            String subject = SubjectCache.getInstance().getSubjectJson(this);
            if (StringUtil.getNotNullStr(subject).length() > 0) {
                items.add(new String[]{"科目:", SubjectCache.getInstance().toSubjectNames(subject)});

            }

        }
        InfoListAdapter adapter = new InfoListAdapter(this);
        adapter.setItems(items);

        // The adapter is attached to the list with id gridViewMember in the layout set in
        // onCreate, so this must run after setContentView.
        ListView listView = (ListView) findViewById(R.id.gridViewMember);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getItemAtPosition(position) == null) {
                    return;
                }

            }
        });
    }

    /**
     * For an account with the teacher role, shows the ordering dialog and calls
     * RegisterApi.orderEdu; a non-null reply then signs in the same way autoSignIn does, using the
     * account captured before the request. Other roles, or no cached account, go straight to
     * autoSignIn.
     */
    private void activateAccount() {
        final AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(this);
        if (accountInfo != null && accountInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
            Response.Listener responseListener = new Response.Listener<CodeMessage>() {

                @Override
                public void onResponse(CodeMessage response) {
                    DialogUtil.getInstance().dismissProgressDialog();
                    if (response != null) {
                        Intent intent = new Intent(ShowAllInputInfoActivity.this, SignInActivity.class);
                        intent.putExtra("autologin", "1");
                        String password = "";
                        String username = accountInfo.getMobile();
                        try {
                            // For example, mobile "13800001234" gives "001234". A null mobile or
                            // one shorter than six characters throws, is caught, and leaves the
                            // password empty.
                            password = username.substring(username.length() - 6, username.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("user_name", username);
                        intent.putExtra("user_password", password);
                        // The activity stack is cleared and every registered activity finished
                        // before sign-in starts, so sign-in becomes the screen on top; this
                        // activity added itself to the stack in onCreate.
                        ActivityStack.getInstance().clearCache(ShowAllInputInfoActivity.this);
                        ActivityStack.getInstance().finishAll();
                        startActivity(intent);
                        finish();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        DialogUtil.getInstance().dismissProgressDialog();
                        String message = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                        showMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            DialogUtil.getInstance().showProgressDialog(this, getResources().getString(R.string.registerjiaoyukadinggou));
            RegisterApi.orderEdu(this, responseListener, errorListener);
        } else {
            autoSignIn();
        }
    }

    /**
     * Launches SignInActivity with autologin "1", using the cached account's mobile as user name.
     */
    private void autoSignIn() {
        AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(getContext());
        Intent intent = new Intent(getContext(), SignInActivity.class);
        intent.putExtra("autologin", "1");
        // the password passed to sign-in is the last six digits of the mobile number
        String password = "";
        String username = accountInfo.getMobile();
        try {
            // Same derivation as in activateAccount: "13800001234" yields "001234".
            password = username.substring(username.length() - 6, username.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("user_name", username);
        intent.putExtra("user_password", password);
        // As in activateAccount, the stack is cleared and finished before startActivity, and this
        // activity then finishes itself.
        ActivityStack.getInstance().clearCache(getContext());
        ActivityStack.getInstance().finishAll();
        startActivity(intent);
        finish();
    }

    @Override
    public void bindEvents() {
        Button button = (Button) findViewById(R.id.btn_right);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(ShowAllInputInfoActivity.this);
                if (accountInfo.getIsNewReg() == 0) {
                    activateAccount();
                } else {
                    submitRegistration();
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before any findViewById, and bindEvents runs
        // before the button's text and visibility are set.
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.act_register_showallinputinfo);
        ((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registercheckallinputinfotitletip);
        initTitleBar();
        bindEvents();

        loadInfoList();
        Button button = (Button) findViewById(R.id.btn_right);
        button.setText(this.getString(R.string.confirm_register));
        button.setVisibility(View.VISIBLE);

        // A flag of 1 keeps the confirm-register label and hides the tip; any other value switches
        // the title to the activation text and the button to "complete", and shows the tip.
        int isNewReg = StringUtil.parseInt(AccountCache.getInstance().getAccountInfo(this).getIsNewReg());
        if (isNewReg== 1) {
            findViewById(R.id.showTip).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerchenggonjihuotip);
            button.setText(this.getString(R.string.complete));
            findViewById(R.id.showTip).setVisibility(View.VISIBLE);
        }

    }


}
