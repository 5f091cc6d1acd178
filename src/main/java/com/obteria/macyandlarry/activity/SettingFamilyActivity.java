/*
 * Shows the student's family-number slots in a list and fills them in from the server each time
 * the screen resumes. onCreate reads the student account from CacheManager, then initViews builds
 * a fixed set of default entries and gives them to the adapter. loadFamilyInfo requests the stored
 * numbers through FamilyApi. It copies each returned entry's mobile and remark into the slot
 * matching its order, then calls notifyDataSetChanged, so the list never changes length. Tapping a
 * row opens FamilyModifyActivity with the row position and the adapter's items.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.FamilyNumAdapter;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.FamilyApi;
import com.obteria.macyandlarry.entity.FamilyCodeAllResult;
import com.obteria.macyandlarry.entity.FamilyNumAllEntity;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 家长号设置界面
 */
public class SettingFamilyActivity extends BaseActivity {
    @SuppressWarnings("unused")
    private User user;
    private ListView listView;
    private FamilyNumAdapter adapter;
    /** 学生帐号 */
    private String studentAccount;
    /** 亲属号信息 */
    private List<FamilyNumAllEntity> familyNums = new ArrayList<>();

    @SuppressLint("NewApi")
    private void initViews() {
        TextView titleName = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleName.setText(R.string.title_set_family);
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        // findViewById returns null when the layout has no such button, and the check keeps
        // setVisibility from throwing in that case.
        if (backBtn != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new FamilyNumAdapter(this);
        listView.setAdapter(adapter);
        // 点击亲属号item进行亲属号管理
        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SettingFamilyActivity.this, FamilyModifyActivity.class);
                intent.putExtra("pos", position);
                // The cast is checked at runtime, so the list that getItems returns must implement
                // Serializable or the tap throws ClassCastException.
                intent.putExtra("parents", (Serializable) adapter.getItems());
                startActivity(intent);
            }
        };
        listView.setOnItemClickListener(itemClick);

        // The slot count depends on the card type: a value of 2 gives three slots, and any other
        // value gives five. Server entries whose order is beyond that count are dropped in
        // loadFamilyInfo.
        int cardType = CacheManager.getStudentCartType();
        familyNums.add(new FamilyNumAllEntity("0", "", "亲情号一"));
        familyNums.add(new FamilyNumAllEntity("0", "", "亲情号二"));
        familyNums.add(new FamilyNumAllEntity("0", "", "亲情号三"));
        if (cardType != 2) {
            familyNums.add(new FamilyNumAllEntity("0", "", "亲情号四"));
            familyNums.add(new FamilyNumAllEntity("0", "", "亲情号五"));
        }
        adapter.setItems(familyNums);
    }

    /** 获得亲属号信息 */
    private void loadFamilyInfo() {
        // Without an account no request is made, and the slots keep their defaults after the error
        // toast.
        if (TextUtils.isEmpty(studentAccount)) {
            showToast(R.string.scm_errorinfo_param);
            return;
        }

        FamilyApi.getFamilyCodes(this, studentAccount, new Response.Listener<FamilyCodeAllResult>() {
            @Override
            public void onResponse(FamilyCodeAllResult result) {
                // Only a successful, non-empty result changes anything. Slots not named in the
                // response keep the values they already hold, including values from an earlier
                // resume.
                if (result.isSuccess() && result.getData() != null && result.getData().size() > 0) {
                    for (FamilyNumAllEntity familyNub : result.getData()) {
                        int order = familyNub.getOrder();
                        // Order is 1-based. With five slots, orders 1 to 5 map to indexes 0 to 4,
                        // and orders 0, -1 or 6 are skipped. If two entries share an order, the
                        // later one overwrites the earlier.
                        if (order > 0 && order < familyNums.size() + 1) {
                            familyNums.get(order - 1).setOrder(order);
                            familyNums.get(order - 1).setParent_mobile(familyNub.getParent_mobile());
                            familyNums.get(order - 1).setRemark(familyNub.getRemark());
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the list stays as it was.
                LogUtil.e("getFamilyInfo error: " + new ErrorMessageHelper().getErrorMessage(SettingFamilyActivity.this, error));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_set_family);
        this.user = ProcessUtil.getUser(this);
        // The account is read once here, and every later loadFamilyInfo call uses this copy.
        studentAccount = CacheManager.getStudentAccount();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The slots are refetched each time this screen returns to the foreground, such as after
        // FamilyModifyActivity finishes.
        loadFamilyInfo();
    }
}
