/*
 * Shows and changes the monitoring mode of one student card through a single switch. onCreate
 * takes the student from the intent, and loadMonitorState fetches the current mode, sets the
 * switch and only then attaches the change listener, so showing the initial state sends no update.
 * Each later toggle goes through onSwitchChanged to setMonitorMode, which posts mode "1" or "0".
 * Both requests first set the card id on the shared LbsApiClient instance, and the student is kept
 * across recreation under the key "stusave".
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.lbs.datafactory.bean.MonitorStateBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

import java.util.Map;

public class MonitorSwitch extends BaseActivity {
    private Switch switchView;
    private PingAnTongUserTable user;

    /**
     * Kept as a field so it can be detached and attached again around programmatic setChecked
     * calls.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onSwitchChanged(buttonView, isChecked);

        }
    };

    private void initViews() {
        super.initTitleBar();

        switchView = (Switch) findViewById(R.id.btn_switch);

    }

    /**
     * 提交监护开关状态
     */
    private void setMonitorMode(final boolean isChecked) {
        // On a failed update the user is told and the switch goes back to its previous state.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MonitorSwitch.this, HttpErrorHelper.getErrorMessage(MonitorSwitch.this, error), Toast.LENGTH_LONG).show();
                // Without detaching, setChecked would fire the listener and send another request
                // for the reverted state.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(!isChecked);
                switchView.setOnCheckedChangeListener(checkedListener);
            }
        };
        Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>() {
            @Override
            public void onResponse(ResultBean response) {
                // A reply that is not a success only shows a tip; the switch stays in its new
                // position.
                if (response.isSucceed()) {
                    Toast.makeText(MonitorSwitch.this, getString(R.string.set_success_tip), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MonitorSwitch.this, getString(R.string.set_failure_tip), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The card id is set on the shared client before each request so that the call carries
        // this student's card.
        LbsApiClient.getInstance().setCardId(user.getCardid());
        Map<String, String> param = new ArrayMap<>();
        param.put("mode", (isChecked ? "1" : "0"));// "0":表示关
        LbsApiClient.getInstance().updateMonitorState(this, param, listener, errorListener);
    }

    /**
     * 加载当前监护查看的模式设置
     */
    private void loadMonitorState() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MonitorSwitch.this, HttpErrorHelper.getErrorMessage(MonitorSwitch.this, error), Toast.LENGTH_LONG).show();
            }
        };
        Response.Listener<MonitorStateBean> listener = new Response.Listener<MonitorStateBean>() {
            @Override
            public void onResponse(MonitorStateBean response) {
                // Any mode above 0 shows as on; 0 or below shows as off.
                if (response.getMode() > 0) {
                    switchView.setChecked(true);
                } else {
                    switchView.setChecked(false);
                }
                // Attached only after the server state is shown; if loading fails this line never
                // runs, so toggles send no requests.
                switchView.setOnCheckedChangeListener(checkedListener);
            }
        };
        LbsApiClient.getInstance().setCardId(user.getCardid());
        LbsApiClient.getInstance().getMonitorState(this, null, listener, errorListener);
    }

    /**
     * Exceptions thrown while building or queuing the request are printed and swallowed, and the
     * switch stays as toggled.
     */
    protected void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            setMonitorMode(isChecked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_monitor);
        Intent mIntent = getIntent();
        // Without the extra, user stays null and the title is left unchanged.
        if (mIntent.hasExtra("student")) {
            user = (PingAnTongUserTable) mIntent.getSerializableExtra("student");
            String name = user.getCardname();
            TextView tv = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
            tv.setText(getString(R.string.monitor_set) + "(" + name + ")");
        }

        initViews();
        loadMonitorState();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the load started there used the student from the intent; this
        // restores the field that later toggles read.
        user = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onRestoreInstanceState reads back.
        outState.putSerializable("stusave", user);
    }

}
