/*
 * Lets the user pick teaching subjects from a grid and then submits the registration. Each tap on
 * a grid cell records that subject's name in SubjectCache, which holds the selected subjects as a
 * JSON array; the limit and the highlight are checked against that cache rather than against local
 * fields. The "complete" button in the title bar reads the same cache and submits only if at least
 * one entry has a non-empty name. The submission calls the teacher or electronic-card registration
 * API depending on the cached account role. On success it stores the returned account name and
 * routes to the success screen.
 */
package com.valrivel.register.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CommonType;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.SubjectHelper;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.qrcode.R;
import com.valrivel.register.adapter.SubjectAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择教授科目
 */
@Route(path = "/register/ChoseSubjectActivity")
public class ChoseSubjectActivity extends BaseActivity implements ClickBindable {

    /**
     * Last subject tapped in the grid. It is assigned before the three-subject limit is checked,
     * so it still holds a rejected tap.
     */
    protected CommonType selectedSubject;

    private TextView title;

    private SubjectAdapter subjectAdapter;

    /**
     * Returns true as soon as any element of the JSON array has a non-empty "name". An empty or
     * malformed string, a non-object element or an element without "name" throws inside the try
     * and yields false. For example, [{"name":""},{"name":"Math"}] gives true on the second
     * element.
     */
    private boolean hasSelectedSubject(String selectedSubjectJson) {
        try {
            JSONArray jsonArray = new JSONArray(selectedSubjectJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject r = (JSONObject) jsonArray.get(i);
                if (r.getString("name").length() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Title bar and right button are set up first, then the grid is bound to a SubjectAdapter
     * filled from SubjectHelper's subject map.
     */
    private void initView() {
        initTitleBar();
        initRightButton();
        title = findViewById(R.id.title);

        GridView subGridView = (GridView) findViewById(com.ecom.jiaxiaoxinshi.R.id.gridViewMember);
        subjectAdapter = new SubjectAdapter(this);
        subjectAdapter.setSubjectMap(SubjectHelper.getSubjectInfoMap());
        subGridView.setAdapter(subjectAdapter);
        subGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int id, long arg3) {
                try {
                    // The adapter item is read at position plus one, while updateSelection below
                    // receives the unshifted position. A null item ends the tap with no cache or
                    // view change.
                    selectedSubject = (CommonType) subjectAdapter.getItem(id + 1);
                    if (selectedSubject == null)
                        return;
                    String selectedSubjectJson = SubjectCache.getInstance().getSubjectJson(ChoseSubjectActivity.this);
                    try {
                        // A new subject cannot be added once three are already chosen
                        if (!SubjectCache.getInstance().containsSubject(ChoseSubjectActivity.this, selectedSubject.getName())) {
                            // Only a subject not yet in the cache is limited. Worked example: the
                            // cache holds three entries, so the array length is 3, which is more
                            // than 2, and the toast is shown. A stored empty string skips the
                            // parse and allows the tap.
                            if (selectedSubjectJson.length() > 0 && new JSONArray(selectedSubjectJson).length() > 2) {
                                Toast.makeText(ChoseSubjectActivity.this, com.ecom.jiaxiaoxinshi.R.string.registerchosesubjectmaxnumtip, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // If the stored JSON cannot be parsed, the limit check is skipped and the
                        // tap still goes on to update the cache.
                        e.printStackTrace();
                    }

                    // The cache is updated before the adapter highlight changes, so the selection
                    // that gets submitted comes from SubjectCache, not from the grid's state.
                    SubjectCache.getInstance().updateSubject(ChoseSubjectActivity.this, selectedSubject.getName());
                    subjectAdapter.updateSelection(id);
                    subjectAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shows a progress dialog, builds shared success and error listeners, then picks the API call
     * by role. Both listeners dismiss the dialog first, so it closes even when parsing the
     * response fails later.
     */
    private void submitRegister() {
        DialogUtil.getInstance().showProgressDialog(this, getString(com.ecom.jiaxiaoxinshi.R.string.registersubmitregistertip));

        // The class chosen on an earlier screen is read from preferences under "regist_class". Its
        // fields are used only in the non-teacher branch.
        GradeInfo.ClassInfo classInfo = (GradeInfo.ClassInfo) PreferencesUtils.getObject(getContext(), "regist_class");

        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    DialogUtil.getInstance().dismissProgressDialog();
                    // A null response only closes the dialog. There is no message and no
                    // navigation.
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(getContext());
                        if (jsonObject.has("teacher_account")) {
                            acountInfo.setUsername(jsonObject.getString("teacher_account"));
                            AccountCache.getInstance().saveAccountInfo(getContext(), acountInfo);
                        } else if (jsonObject.has("student_account")) {
                            acountInfo.setUsername(jsonObject.getString("student_account"));
                            AccountCache.getInstance().saveAccountInfo(getContext(), acountInfo);
                        } else {
                            String errMsg = getContext().getResources().getString(com.ecom.jiaxiaoxinshi.R.string.unknow_error);
                            if (jsonObject.has("error")) {
                                // The "error" value is read as a string and parsed again as a JSON
                                // object, and its "message" replaces the generic unknown-error
                                // text.
                                errMsg = new JSONObject(jsonObject.getString("error")).getString("message");
                            }
                            showMessage(errMsg);
                            return;
                        }

                        // Reached only after a teacher or student account name was saved into
                        // AccountCache.
                        RouteNavigator.navigate("/register/RegisterSuccessActivity");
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

        // A teacher registers with no further data. Any other role sends the cached SN, the
        // school, grade and class codes, and the account info.
        if (AccountCache.getInstance().getAccountInfo(getContext()).getRole() == AcountInfo2.RoleDefine.teacher) {
            RegisterApi.registerTeacher(ChoseSubjectActivity.this, successListener, errorListener);
        } else {
            RegisterApi.registerElectronicCard(ChoseSubjectActivity.this,
                    SnCache.getInstance().getSnInfo(ChoseSubjectActivity.this),
                    classInfo.schoolId, classInfo.gradeCode, classInfo.classCode,
                    AccountCache.getInstance().getAccountInfo(ChoseSubjectActivity.this),
                    successListener, errorListener);
        }
    }


    /**
     * Replaces the base title-bar button with a visible "complete" button that gates submission on
     * the cached selection.
     */
    @Override
    public void initRightButton() {
        Button btnRight = (Button) findViewById(com.ecom.jiaxiaoxinshi.R.id.btn_right);
        btnRight.setText(getString(com.ecom.jiaxiaoxinshi.R.string.complete));
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cached JSON goes through getNotNullStr before hasSelectedSubject parses it.
                if (hasSelectedSubject(StringUtil.getNotNullStr(SubjectCache.getInstance().getSubjectJson(ChoseSubjectActivity.this)))) {
                    submitRegister();
                } else {
                    showMessage(getString(com.ecom.jiaxiaoxinshi.R.string.registerchosesubjectisnulltip));
                }
            }
        });
    }

    /**
     * The title is set after the layout is inflated, and initView is called last because it looks
     * up views from that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is added to the shared ActivityStack.
        ActivityStack.getInstance().addActivity(this);
        setContentView(com.ecom.jiaxiaoxinshi.R.layout.act_register_chosesubject);
        ((TextView) findViewById(R.id.title)).setText(com.ecom.jiaxiaoxinshi.R.string.registerchosesubjecttip);
        initView();
    }

}
