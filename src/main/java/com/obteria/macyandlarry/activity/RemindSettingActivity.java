/*
 * Keeps three notification switches in sync with preferences and announces each change by
 * broadcast: a master audio switch, plus a ring switch and a vibration switch. initViews restores
 * the saved values and sets initialized only at its end, so the listener ignores the setChecked
 * calls made while restoring. While the master switch is off, the ring and vibration switches are
 * not clickable, and their changes are neither saved nor broadcast. Turning the master on or off
 * forces both to the master's value.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.PreferencesUtils;

public class RemindSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private CheckBox ringSwitch;
    private CheckBox vibrationSwitch;
    /**
     * Mirrors the master switch. onCheckedChanged reads it to decide whether ring and vibration
     * changes count.
     */
    private boolean audioEnabled = true; //音频总开关是否开启
    private boolean initialized = false;

    /**
     * Sends action kaiguanstate with extra oper naming the setting, plus a boolean extra under
     * that same name. For example, ("zhendong", false) gives oper=zhendong and zhendong=false.
     * Exceptions are printed and dropped.
     */
    private void sendSwitchBroadcast(String state, boolean isOpen) {
        try {
            Intent oIntent = new Intent("kaiguanstate");
            oIntent.putExtra("oper", state);
            oIntent.putExtra(state, isOpen);
            sendBroadcast(oIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(R.string.remind_set);
        ImageButton b2 = (ImageButton) findViewById(R.id.image_btn_left);
        if (b2 != null) {
            b2.setVisibility(View.VISIBLE);
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        final CheckBox pushMessageSwitch = (CheckBox) findViewById(R.id.btn_switch);
        ringSwitch = (CheckBox) findViewById(R.id.btn_ring_switch);
        vibrationSwitch = (CheckBox) findViewById(R.id.btn_vibration_switch);
        pushMessageSwitch.setOnCheckedChangeListener(this);
        audioEnabled = PreferencesUtils.getBoolean(this, "push_audio_swith", true);
        pushMessageSwitch.setChecked(audioEnabled);
        ringSwitch.setOnCheckedChangeListener(this);
        boolean ringSwitchValue = PreferencesUtils.getBoolean(this, "push_ring_swith", true);
        // When audio is off the saved ring value is not applied. The switch keeps its layout state
        // and is only made unclickable.
        if (audioEnabled) {
            ringSwitch.setChecked(ringSwitchValue);
        } else {
            ringSwitch.setClickable(false);
        }

        vibrationSwitch.setOnCheckedChangeListener(this);
        boolean vibrationSwitchValue = PreferencesUtils.getBoolean(this, "push_vibration_swith", true);
        if (audioEnabled) {
            vibrationSwitch.setChecked(vibrationSwitchValue);
        } else {
            vibrationSwitch.setClickable(false);
        }
        initialized = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // CompoundButton calls this only when the checked state actually changes, and calls made
        // during initViews are skipped here.
        if (!initialized) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.btn_ring_switch:
                if (!audioEnabled) {
                    return;
                }
                PreferencesUtils.putBoolean(this, "push_ring_swith", isChecked);
                sendSwitchBroadcast("shengyin", isChecked);
                break;
            case R.id.btn_vibration_switch:
                if (!audioEnabled) {
                    return;
                }
                PreferencesUtils.putBoolean(this, "push_vibration_swith", isChecked);
                sendSwitchBroadcast("zhendong", isChecked);
                break;
            case R.id.btn_switch:
                // audioEnabled is updated before the nested setChecked calls below, so those calls
                // re-enter this method with the new value. When turning on, they are saved and
                // broadcast; when turning off, they return early.
                audioEnabled = isChecked;
                PreferencesUtils.putBoolean(this, "push_audio_swith", isChecked);
                if (isChecked) {
                    // The restored values are then overwritten, so both switches end checked and
                    // saved as true. For example, with ring saved false, the next line sets it
                    // false, which saves false and broadcasts. It is then set to true, which saves
                    // true and broadcasts again.
                    vibrationSwitch.setChecked(PreferencesUtils.getBoolean(this, "push_vibration_swith", true));
                    ringSwitch.setChecked(PreferencesUtils.getBoolean(this, "push_ring_swith", true));
                    vibrationSwitch.setClickable(true);
                    ringSwitch.setClickable(true);
                    // 打开声音和震动开关
                    PreferencesUtils.putBoolean(this, "push_ring_swith", isChecked);
                    ringSwitch.setChecked(isChecked);
                    PreferencesUtils.putBoolean(this, "push_vibration_swith", isChecked);
                    vibrationSwitch.setChecked(isChecked);
                    sendSwitchBroadcast("shengyin", isChecked);
                    sendSwitchBroadcast("zhendong", isChecked);
                } else {
                    // 关闭声音和震动开关
                    ringSwitch.setChecked(isChecked);
                    vibrationSwitch.setChecked(isChecked);
                    vibrationSwitch.setClickable(false);
                    ringSwitch.setClickable(false);
                    PreferencesUtils.putBoolean(this, "push_ring_swith", isChecked);
                    ringSwitch.setChecked(isChecked);
                    PreferencesUtils.putBoolean(this, "push_vibration_swith", isChecked);
                    vibrationSwitch.setChecked(isChecked);
                    sendSwitchBroadcast("shengyin", isChecked);
                    sendSwitchBroadcast("zhendong", isChecked);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_remind_setting);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
