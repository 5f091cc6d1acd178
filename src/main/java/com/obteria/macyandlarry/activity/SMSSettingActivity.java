/*
 * Shows a settings screen with a back button and one checkbox for personalised SMS. The checkbox
 * state is kept per user in preferences under the user id followed by "individuation_sms",
 * defaults to false, and is written on each toggle.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;

/**
 * 短信设置
 */
public class SMSSettingActivity extends BaseActivity {

    /**
     * Reads the current user once; both the initial state and later writes use that user's id for
     * the key.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupViews() {

        //左边按钮显示
        ImageButton imageButton = (ImageButton) findViewById(R.id.image_btn_left);

        // 左边按钮的事件处理
        if (imageButton != null) {
            // The back button is shown only when the layout contains it, and it only closes this
            // screen.
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        //标题设置
        ((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.sms_setting);
        final User user = ProcessUtil.getUser(this);
        //个性短信
        CheckBox switchIndividuationSMS = (CheckBox) findViewById(R.id.switch_individuation_sms);
        // Defaults to unchecked when no value is stored for this user.
        switchIndividuationSMS.setChecked(PreferencesUtils.getBoolean(getActivityContext(),user.getUserId()+ "individuation_sms",false));
        switchIndividuationSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves each change at once; there is no separate save step.
                PreferencesUtils.putBoolean(getActivityContext(),user.getUserId()+"individuation_sms",isChecked);
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置主布局
        setContentView(R.layout.act_sms_setting);
        // Must run after setContentView, because it looks up views in this layout.
        setupViews();
    }
}
