/*
 * Collects the student's name and up to two extra parent mobiles, then submits the registration.
 * The first parent mobile is always the account's own mobile. The next button writes the form into
 * AccountCache, validates it, then calls the teacher or electronic-card registration API. A
 * student account response leads to a dialog offering to upload the parent mobiles as family
 * numbers through FamilyApi. After that, or when the dialog is skipped or cancelled, the flow
 * routes to the success screen. State passes between steps only through the AccountCache and
 * SnCache singletons, so submitRegister depends on the next button having saved the form first.
 */
package com.valrivel.register.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.FamilyNumEntity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.FamilyApi;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/register/InputParentMobileActivity")
public class InputParentMobileActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_input_parent_mobile);

        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerparentaccounttip);

        // Pre-fills the fields from the cached account before the title bar and next button are
        // wired.
        loadAccountInfo();

        initTitleBar();

        initNextButton();

    }

    /**
     * Requires a name and parent mobile numbers that do not repeat each other.
     */
    private boolean validateInput(AcountInfo2 acountInfo) {
        String tipMsg = "";
        // The name is trimmed, so a name of only spaces counts as missing.
        if (StringUtil.getNotNullStr(acountInfo.getRealname()).trim().length() <= 0) {
            tipMsg = getString(R.string.registernoinputnametip);
        } else if ((StringUtil.getNotNullStr(acountInfo.getParentmobile2()).length() > 0 && acountInfo.getParentmobile2().equals(acountInfo.getParentmobile1()))
                || (StringUtil
                .getNotNullStr(acountInfo.getParentmobile3()).length() > 0 && (acountInfo.getParentmobile3().equals(acountInfo.getParentmobile1()) || acountInfo.getParentmobile3()
                .equals(acountInfo.getParentmobile2())))) {
            // Worked example: mobile2 empty and mobile3 equal to mobile1 gives this tip. With both
            // empty, the check passes. Each length check runs before its equals, so an empty slot
            // never matches.
            tipMsg = getString(R.string.registerinputteachermobilenotrepeatetip);
        } else {
            return true;
        }
        // Only one tip is shown: a missing name wins over repeated numbers.
        Toast.makeText(this, tipMsg, Toast.LENGTH_LONG).show();
        return false;
    }


    /**
     * Mirrors the subject screen's submission, but the outcome depends on the returned account
     * type.
     */
    private void submitRegister() {
        DialogUtil.getInstance().showProgressDialog(this, getString(R.string.registersubmitregistertip));

        // Selected class stored earlier under "regist_class". It is used only for the
        // electronic-card call.
        GradeInfo.ClassInfo classInfo = (GradeInfo.ClassInfo) PreferencesUtils.getObject(getContext(), "regist_class");


        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    DialogUtil.getInstance().dismissProgressDialog();
                    // A null response closes the dialog and does nothing else.
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(getBaseContext());
                        if (jsonObject.has("teacher_account")) {
                            acountInfo.setUsername(jsonObject.getString("teacher_account"));
                            AccountCache.getInstance().saveAccountInfo(getBaseContext(), acountInfo);
                            // A teacher account goes straight to the success screen by Intent,
                            // without the family-number dialog.
                            startActivity(new Intent(getBaseContext(), RegisterSuccessActivity.class));
                        } else if (jsonObject.has("student_account")) {
                            acountInfo.setUsername(jsonObject.getString("student_account"));
                            AccountCache.getInstance().saveAccountInfo(getBaseContext(), acountInfo);
                            // A student account's username is saved before the dialog, because
                            // uploadFamilyInfo reads it back from the cache.
                            showBindParentDialog();
                        } else {
                            String errMsg = getBaseContext().getResources().getString(R.string.unknow_error);
                            if (jsonObject.has("error")) {
                                // When present, the server's nested error "message" replaces the
                                // generic unknown-error string.
                                errMsg = new JSONObject(jsonObject.getString("error")).getString("message");
                            }
                            showMessage(errMsg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    DialogUtil.getInstance().dismissProgressDialog();
                    String errorMsg = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                    showMessage(errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Role chooses the API. The non-teacher call also needs the cached SN and the class read
        // above.
        if (AccountCache.getInstance().getAccountInfo(getBaseContext()).getRole() == AcountInfo2.RoleDefine.teacher) {
            RegisterApi.registerTeacher(InputParentMobileActivity.this, successListener, errorListener);
        } else {
            RegisterApi.registerElectronicCard(InputParentMobileActivity.this,
                    SnCache.getInstance().getSnInfo(InputParentMobileActivity.this),
                    classInfo.schoolId, classInfo.gradeCode, classInfo.classCode,
                    AccountCache.getInstance().getAccountInfo(InputParentMobileActivity.this),
                    successListener, errorListener);
        }
    }

    // Asks whether the parent mobile numbers should be set as family numbers
    private void showBindParentDialog() {
        // Card type is parsed as an integer. The value 1 skips the dialog and routes to the
        // success screen.
        try {
            if (StringUtil.parseInt(SnCache.getInstance().getSnInfo(getContext()).getCardType()) == 1) {
                RouteNavigator.navigate("/register/RegisterSuccessActivity");
                return;
            }
            final Dialog dialog =
                    DialogUtil.getInstance().showNotitleCustoDialogInWindowCenter(getContext(), R.layout.act_register_bindqinqinghaotip, Gravity.CENTER, 1.f);
            TextView showinfo = (TextView) dialog.findViewById(R.id.showinfo);
            final AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(getContext());
            // The HTML lists each number in red on its own line. Numbers 2 and 3 are added only
            // when non-empty, so the list shows one to three numbers.
            String message = "是否把家长账号<br/><font color='#ff0000'>" + acountInfo.getParentmobile1() + "</font>";
            if (StringUtil.getNotNullStr(acountInfo.getParentmobile2()).length() > 0) {
                message += "<br/><font color='#ff0000'>" + acountInfo.getParentmobile2() + "</font>";
            }
            if (StringUtil.getNotNullStr(acountInfo.getParentmobile3()).length() > 0) {
                message += "<br/><font color='#ff0000'>" + acountInfo.getParentmobile3() + "</font>";
            }
            message += "<br/>设置为亲情号";

            showinfo.setText(Html.fromHtml(message));

            // Confirm starts the upload and leaves the dialog open. Navigation happens only after
            // a successful upload response.
            dialog.findViewById(R.id.queding).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadFamilyInfo();
                }
            });
            final Button lijidenglu = (Button) dialog.findViewById(R.id.lijidenglu);
            // Cancel routes to the success screen without uploading and closes the dialog.
            dialog.findViewById(R.id.quxiao).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RouteNavigator.navigate("/register/RegisterSuccessActivity");
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one FamilyNumEntity per non-empty parent mobile. Its id and remark follow the slot,
     * not the list position: with mobile2 empty and mobile3 set, the ids sent are "1" and "3".
     */
    private void uploadFamilyInfo() {
        try {
            AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(getContext());
            List<FamilyNumEntity> list = new ArrayList<FamilyNumEntity>();
            if (StringUtil.getNotNullStr(acountInfo.getParentmobile1()).length() > 0) {
                FamilyNumEntity entity = new FamilyNumEntity();
                entity.setMobile(acountInfo.getParentmobile1());
                entity.setRemark("亲情号1");
                entity.setId("1");
                list.add(entity);
            }
            if (StringUtil.getNotNullStr(acountInfo.getParentmobile2()).length() > 0) {
                FamilyNumEntity entity = new FamilyNumEntity();
                entity.setMobile(acountInfo.getParentmobile2());
                entity.setRemark("亲情号2");
                entity.setId("2");
                list.add(entity);
            }
            if (StringUtil.getNotNullStr(acountInfo.getParentmobile3()).length() > 0) {
                FamilyNumEntity entity = new FamilyNumEntity();
                entity.setMobile(acountInfo.getParentmobile3());
                entity.setRemark("亲情号3");
                entity.setId("3");
                list.add(entity);
            }

            // Binds the list to the cached username, which holds the account name returned by
            // registration, and to the card's SN from SnCache.
            FamilyApi.bindFamilyInfo(getContext(), acountInfo.getUsername(), SnCache.getInstance().getSnInfo(getContext()).getSn(), list, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // Success is judged only by the presence of a "status" key. A response
                        // without it leaves the user on this screen with no message.
                        if (jsonObject != null && jsonObject.has("status")) {
                            showMessageRes(R.string.scm_modify_ok);
                            RouteNavigator.navigate("/register/RegisterSuccessActivity");
                            // This activity is finished only on the successful upload path.
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Upload failures are logged and shown, and the user stays on this screen so
                    // the dialog's confirm can be tried again.
                    String errMsg = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                    LogUtil.e("getFamilyInfo error: " + errMsg);
                    showMessage(errMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the form from the cached account. The name field is not pre-filled.
     */
    protected void loadAccountInfo() {
        AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(this);
        if (acountInfo != null) {
            TextView parnet1mobile = (TextView) findViewById(R.id.parnet1mobile);
            if (parnet1mobile != null) {
                getResources().getString(R.string.registervalidcodesendtip);
                // The first parent slot shows the account's own mobile. It is a TextView because
                // that number is not edited here.
                parnet1mobile.setText(acountInfo.getMobile());
            }
            if (StringUtil.getNotNullStr(acountInfo.getParentmobile2()).length() > 0) {
                ((EditText) findViewById(R.id.parentmobile2)).setText(acountInfo.getParentmobile2());
            }
            if (StringUtil.getNotNullStr(acountInfo.getParentmobile3()).length() > 0) {
                ((EditText) findViewById(R.id.parentmobile3)).setText(acountInfo.getParentmobile3());
            }
        }
    }

    public void initNextButton() {
        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is copied into the cached account and saved before validation. The
                // cache therefore holds whatever was typed even when validation fails and nothing
                // is submitted.
                AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(InputParentMobileActivity.this);
                acountInfo.setRealname(((TextView) findViewById(R.id.name)).getText().toString());
                // Parent mobile 1 is always overwritten with the account mobile, matching what
                // loadAccountInfo displays.
                acountInfo.setParentmobile1(acountInfo.getMobile());
                acountInfo.setParentmobile2(((EditText) findViewById(R.id.parentmobile2)).getText().toString());
                acountInfo.setParentmobile3(((EditText) findViewById(R.id.parentmobile3)).getText().toString());
                AccountCache.getInstance().saveAccountInfo(InputParentMobileActivity.this, acountInfo);
                if (validateInput(acountInfo)) {
                    submitRegister();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
