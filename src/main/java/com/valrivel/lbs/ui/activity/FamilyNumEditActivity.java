/*
 * Edits one family number of a student card and sends it to the server. onCreate reads the label,
 * the current number and the student from the intent extras. initViews prefills the input and
 * wires a save button that checks the format, rejects duplicates and then calls submitNumber.
 * submitNumber posts the new and old number in the slot that matches the label. When the server
 * answers with code "1", the number is stored locally and the activity finishes with need_update
 * so that FamilyNumActivity refetches.
 */
package com.valrivel.lbs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.support.http.HttpErrorHelper;

import java.util.Map;

/**
 * 编辑家庭号码
 */
public class FamilyNumEditActivity extends BaseActivity {
    private EditText mobileInput;

    /**
     * Number passed in as the "mobile" extra and sent to the server as the old value;
     * FamilyNumActivity passes an empty string when the row has none.
     */
    private String originalMobile;
    /**
     * Text read when save is pressed. submitNumber and saveLocalFamilyNum both use it, so it must
     * be set before either runs.
     */
    private String newMobile;

    /**
     * Label text from the "lablename" extra; it decides which server slot is sent and which local
     * row is written.
     */
    private String label;
    private DatabaseHelper familyNumDao;
    private PingAnTongUserTable studentUser;

    /**
     * Returns true when the input equals any of the three stored numbers for the card's labels, or
     * the mobile of the user returned by ProcessUtil.getUser. The number under the label being
     * edited is also compared. Saving an unchanged number therefore counts as a duplicate: opening
     * the dad row that holds 13800000000 and saving it again shows samenumtip. A label with no
     * stored row gives null, which equals never matches.
     */
    private boolean isDuplicateNumber(String mobileInput) {
        //检测号码是否重复
        {
            String adminMobile = ProcessUtil.getUser(this).getMobile();

            String oldMobile1,oldMobile2,oldMobile3;
            // Labels depend on cardtype: 0 uses dad, mom and home, any other the numbered labels.
            if (studentUser.getCardtype() != 0) {
                FamilyNum mobile1 = familyNumDao.findFamilyNum(studentUser, getString(R.string.dianhua1_tip));
                oldMobile1 = (mobile1 != null ? mobile1.getNumber() : null);
                FamilyNum mobile2 = familyNumDao.findFamilyNum(studentUser, getString(R.string.dianhua2_tip));
                oldMobile2 = (mobile2 != null ? mobile2.getNumber() : null);
                FamilyNum mobile3 = familyNumDao.findFamilyNum(studentUser, getString(R.string.dianhua3_tip));
                oldMobile3 = (mobile3 != null ? mobile3.getNumber() : null);
                if (mobileInput.equals(oldMobile1) || mobileInput.equals(oldMobile2) || mobileInput.equals(oldMobile3)) {
                    //该 号码已存在，不能重复添加
                    return true;
                }
                if(mobileInput.equals(adminMobile)){
                    return true;
                }
                return false;
            }

            if (studentUser.getCardtype() == 0){
                FamilyNum mobile1 = familyNumDao.findFamilyNum(studentUser, getString(R.string.dad_tip));
                oldMobile1 = (mobile1 != null ? mobile1.getNumber() : null);
                FamilyNum mobile2 = familyNumDao.findFamilyNum(studentUser, getString(R.string.mom_tip));
                oldMobile2 = (mobile2 != null ? mobile2.getNumber() : null);
                FamilyNum mobile3 = familyNumDao.findFamilyNum(studentUser, getString(R.string.home_tip));
                oldMobile3 = (mobile3 != null ? mobile3.getNumber() : null);
                if (mobileInput.equals(oldMobile1) || mobileInput.equals(oldMobile2) || mobileInput.equals(oldMobile3)) {
                    //该 号码已存在，不能重复添加
                    return true;
                }

                if(mobileInput.equals(adminMobile)){
                    return true;
                }
                return false;
            }
            // Not reached, because the two branches above cover cardtype 0 and every other value.
            return false;
        }
    }


    /**
     * Sets up the input and the title bar's right button, which is relabelled as the save button.
     */
    private void initViews() {
        mobileInput = (EditText) findViewById(R.id.mobile);
        mobileInput.setText(originalMobile);
        findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_right)).setText("保存");
        ((Button) findViewById(R.id.btn_right)).setTextSize(14);
        TextView titleTxt = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleTxt.setText(getResources().getString(R.string.familynum_set) + "(" + studentUser.getCardname() + ")");
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Checks run in order, format first and then duplicates; submitNumber is
                    // called only when both pass.
                    newMobile = mobileInput.getText().toString();
                    //保存到本地并保存到服务器.

                    if (!StringUtil.isMobile(newMobile)) {
                        //检测输入的手机号有效性.
                        Toast.makeText(FamilyNumEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isDuplicateNumber(newMobile)) {
                        //检测号码是否重复
                        Toast.makeText(FamilyNumEditActivity.this, R.string.samenumtip, Toast.LENGTH_LONG).show();
                        return;
                    }else {
                        submitNumber();
                    }
                } catch (Exception e) {
                    // Any exception in the checks or in setting up the request is printed, and the
                    // screen stays open.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 修改家庭号码，同步服务器数据
     */
    private void submitNumber() {
        // On a network or HTTP error only a message is shown; nothing is saved and the screen
        // stays open for another try.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(FamilyNumEditActivity.this, HttpErrorHelper
                        .getErrorMessage(FamilyNumEditActivity.this, volleyError), Toast.LENGTH_LONG).show();
            }
        };

        Response.Listener<CodeMessage> resultListener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage codeMessage) {
                // Only code "1" counts as success. Any other code leaves the screen open with no
                // message and no local write.
                if (codeMessage.getCode().equals("1")) {
                    //保存数据到本地,首先看对应的 lable是否为空，为空则插入，不为空则更新
                    Toast.makeText(FamilyNumEditActivity.this, codeMessage.getMessage(), Toast.LENGTH_LONG).show();
                    saveLocalFamilyNum();
                    //设置返回 resultcode.
                    Intent data1 = new Intent(FamilyNumEditActivity.this, FamilyNumActivity.class);
                    // FamilyNumActivity refetches from the server only when this flag is true and
                    // the result is RESULT_OK.
                    data1.putExtra("need_update", true);
                    setResult(Activity.RESULT_OK, data1);
                    finish();
                }
            }
        };
        // When the label matches, all six fields are sent, but only the pair for the edited slot
        // carries numbers and the rest are empty strings. For example, label mom_tip or
        // dianhua2_tip puts newMobile in parent2ContactNumber and originalMobile in
        // parent2ContactNumberOld.
        Map<String, String> mobiles = new ArrayMap<String, String>();

        Log.d("debug", "lable:" + label);
        // Each slot accepts either label scheme, so both card types map their first, second and
        // third number to slots 1, 2 and 3.
        if (getString(R.string.dianhua1_tip).equals(label) || getString(R.string.dad_tip).equals(label)) {
            // 只更新第一个号码
            mobiles.put("parent1ContactNumber", newMobile);
            mobiles.put("parent1ContactNumberOld", originalMobile);
            mobiles.put("parent2ContactNumber", "");
            mobiles.put("parent2ContactNumberOld", "");
            mobiles.put("parent3ContactNumber", "");
            mobiles.put("parent3ContactNumberOld", "");
        } else if (getString(R.string.dianhua2_tip).equals(label) || getString(R.string.mom_tip).equals(label)) {
            mobiles.put("parent1ContactNumber", "");
            mobiles.put("parent1ContactNumberOld", "");
            mobiles.put("parent2ContactNumber", newMobile);
            mobiles.put("parent2ContactNumberOld", originalMobile);
            mobiles.put("parent3ContactNumber", "");
            mobiles.put("parent3ContactNumberOld", "");
        } else if (getString(R.string.dianhua3_tip).equals(label) || getString(R.string.home_tip).equals(label)) {
            mobiles.put("parent1ContactNumber", "");
            mobiles.put("parent1ContactNumberOld", "");
            mobiles.put("parent2ContactNumber", "");
            mobiles.put("parent2ContactNumberOld", "");
            mobiles.put("parent3ContactNumber", newMobile);
            mobiles.put("parent3ContactNumberOld", originalMobile);
        }
        LbsApiClient.getInstance().bindStudentMobile(FamilyNumEditActivity.this, mobiles, resultListener, errorListener);
    }

    /**
     * 保存数据到本地,首先看对应的 lable是否为空，为空则插入，不为空则更新
     */
    private void saveLocalFamilyNum() {
        // 本地
        FamilyNum number = familyNumDao.findFamilyNum(studentUser, label);
        // Reuses the row already stored for this student and label, so the save updates it instead
        // of adding a second row.
        if (number == null)
            number = new FamilyNum();
        number.setCardid(studentUser.getCardid());
        number.setUserid(studentUser.getUserId());
        number.setName(label);
        number.setNumber(newMobile);
        familyNumDao.insertOrUpdate(FamilyNum.class, number);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_familynum_edit);
        familyNumDao = DatabaseHelper.getInstance(FamilyNumEditActivity.this);
        if (getIntent().getExtras() != null) {
            label = getIntent().getExtras().getString("lablename");
            originalMobile = getIntent().getExtras().getString("mobile");
            studentUser = (PingAnTongUserTable) getIntent().getExtras().getSerializable("student");
        }
        // initViews needs studentUser and originalMobile from the extras, so it runs after they
        // are read.
        initViews();
        super.initTitleBar();
    }
}
