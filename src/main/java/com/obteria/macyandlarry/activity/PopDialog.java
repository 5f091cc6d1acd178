/*
 * Shows a one-button alert as an activity, with its message taken from the "tip" extra. It cannot
 * be left by tapping outside or pressing back. Its only button clears the stored device id and
 * then logs out through ActivityStackManager.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.ActivityStackManager;
import com.obteria.macyandlarry.util.DeviceUtil;
import com.obteria.macyandlarry.util.Utils;

public class PopDialog extends BaseActivity {

    private LinearLayout buttonLayout;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_two_button);

        // Finishing on an outside touch is switched off on Honeycomb and later.
        if (Utils.hasHoneycomb()) {
            this.setFinishOnTouchOutside(false);
        }
        String tip = "";
        if (getIntent().getExtras() != null) {
            tip = getIntent().getExtras().getString("tip", "");
        }
        // An empty or missing tip keeps the layout's default message text.
        if (tip.length() > 0) {
            TextView tipTip = (TextView) findViewById(R.id.tvAlertDialogMessage);
            tipTip.setText(tip);
        }

        // The negative button is hidden, so confirming is the only way out.
        findViewById(R.id.btnAlertDialogNegative).setVisibility(View.GONE);
        findViewById(R.id.btnAlertDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清除记录
                DeviceUtil.cleanDevId(getActivity());
                // The device id is cleared before logout.
                ActivityStackManager.getInstance().logout((Context) getActivity());
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back is consumed so the dialog cannot be dismissed without confirming; all other
                // keys keep the default handling.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

}
