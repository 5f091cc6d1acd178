/*
 * Edits one family contact, a mobile number and a remark, from a list passed in the intent, and
 * uploads the whole list. onCreate reads the student account from CacheManager and wires the
 * title-bar buttons. loadParents then builds familyList from the "parents" extra and fills both
 * fields from the entry at "pos". The save button runs saveFamilyInfo, which validates the input,
 * writes it into the entry at position, drops unfilled entries and sends the rest through
 * FamilyApi. A response holding a "status" object shows success and closes the screen.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.FamilyApi;
import com.obteria.macyandlarry.entity.FamilyNumAllEntity;
import com.obteria.macyandlarry.entity.FamilyNumEntity;
import com.obteria.macyandlarry.entity.StudentCardInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改或添加家庭联系方式页
 *
 */
public class FamilyModifyActivity extends BaseActivity {
    /**
     * Limit on the trimmed remark length, in characters.
     */
    private static final int MAX_REMARK_LENGTH = 15;
    private Context context;
    private String studentAccount;
    private EditText remarkEdit;
    private EditText telEdit;
    /**
     * Index of the edited entry, from the "pos" extra; it is 0 when the extra is missing.
     */
    private int position = 0;
    /**
     * One entry per item of the "parents" extra, in the same order.
     */
    private List<FamilyNumEntity> familyList = new ArrayList<FamilyNumEntity>();

    //根据布局控件设置内容
    @SuppressLint("NewApi")
    private void initViews() {
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.title_set_family);
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (backBtn != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView saveLab = (TextView) findViewById(R.id.save_btn_right);
        if (saveLab != null) {
            saveLab.setVisibility(View.VISIBLE);
            saveLab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveFamilyInfo();
                }
            });
        }

        remarkEdit = (EditText) findViewById(R.id.et_remark);

        telEdit = (EditText) findViewById(R.id.et_tel);
    }

    //加载家长关系列表
    private void loadParents() {
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            position = extras.getInt("pos");
            List<FamilyNumAllEntity> allList = (List<FamilyNumAllEntity>) extras.getSerializable("parents");
            for (FamilyNumAllEntity updateInfo : allList) {
                // Each item's order becomes the entry id as a string; entries whose id stays "0"
                // are later left out of the upload.
                familyList.add(new FamilyNumEntity(String.valueOf(updateInfo.getOrder()), updateInfo.getParent_mobile(), updateInfo.getRemark()));
            }

            // position must be a valid index into familyList, or get throws
            // IndexOutOfBoundsException.
            remarkEdit.setText(familyList.get(position).getRemark());
            telEdit.setText(familyList.get(position).getMobile());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_family_modify);
        context = this;

        // Read once at creation; saveFamilyInfo refuses to save when it is empty.
        studentAccount = CacheManager.getStudentAccount();

        initViews();
        // Runs after initViews because it writes into the edit fields found there.
        loadParents();
    }

    //根据布局界面获取内容，提交保存
    private void saveFamilyInfo() {
        // The card number comes from cached card info; it stays null when none is cached, which
        // blocks the save below.
        StudentCardInfo cardInfo = CacheManager.getStudentCardInfo();
        String cardId = null;
        if (cardInfo != null)
            cardId = cardInfo.getCard_no();

        String remark = remarkEdit.getText().toString().trim();
        String mobile = telEdit.getText().toString().trim();
        // The mobile number must be 8 to 15 characters after trimming and pass
        // StringUtil.isMobile; for example, a 7-character number is rejected before isMobile is
        // called.
        if (TextUtils.isEmpty(mobile) || mobile.length() < 8 || mobile.length() > 15 || !StringUtil.isMobile(mobile)) {
            showMessage(R.string.scm_errorinfo_tel);
            return;
        }

        // An empty remark is allowed; a 16-character remark is rejected.
        if (!TextUtils.isEmpty(remark) && remark.length() > MAX_REMARK_LENGTH) {
            showMessage(R.string.scm_errorinfo_toolong);
            return;
        }

        if (TextUtils.isEmpty(cardId) || familyList == null || familyList.size() == 0 || TextUtils.isEmpty(studentAccount)) {
            showMessage(R.string.scm_errorinfo_stu);
            return;
        }

        if (position < familyList.size()) {
            // The id becomes position + 1, so position 0 gets "1"; the edited slot is never "0"
            // and is always uploaded, even if it was empty before.
            familyList.get(position).setId(String.valueOf(position + 1));
            familyList.get(position).setMobile(mobile);
            familyList.get(position).setRemark(remark);
        }

        // Entries whose id is still "0" are removed before upload, so only filled slots are sent.
        // This removal works on a copy, so familyList keeps its indices.
        List<FamilyNumEntity> uploadList = new ArrayList<FamilyNumEntity>(familyList);
        Iterator<FamilyNumEntity> iterator = uploadList.iterator();
        while (iterator.hasNext()) {
            if ("0".equals(iterator.next().getId())) {
                iterator.remove();
            }
        }

        // Only the filtered copy is sent; familyList keeps every slot.
        FamilyApi.updateFamilyInfo(context, studentAccount, cardId, uploadList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Success depends only on a "status" key being present: its code and message
                    // are logged but not checked. A response without it does nothing, and a parse
                    // error is only printed.
                    if (null != responseObj && responseObj.has("status")) {
                        JSONObject statusObj = responseObj.getJSONObject("status");
                        LogUtil.i("setFamilyInfo ok: " + statusObj.getString("code") + "->" + statusObj.getString("message"));
                        showMessage(R.string.scm_modify_ok);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error is turned into display text by ErrorMessageHelper, logged and
                // shown; the screen stays open.
                String errorStr = new ErrorMessageHelper().getErrorMessage(context, error);
                LogUtil.e("getFamilyInfo error: " + errorStr);
                showMessage(errorStr);
            }
        });
    }
}
