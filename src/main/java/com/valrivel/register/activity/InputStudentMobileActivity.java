/*
 * Collects the mobile number of the student's electronic card. The path after that depends on
 * actionType from the launching Intent and on the cached business type. In registration with a
 * business type other than 5, the number is saved and the flow moves on to the scan screen. In
 * registration with business type 5, or in a device change, an SMS is sent to that number first. A
 * broadcast receiver then waits for the send result, and only RESULT_OK continues to goNext. The
 * sentIntent field links sendImeiSms to registerSmsReceiver and must be created before any message
 * is sent.
 */
package com.valrivel.register.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.DialogUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.BusinessCache;
import com.valrivel.register.entity.AcountInfo2;

import java.util.Iterator;
import java.util.List;

@Route(path = "/register/InputStudentMobileActivity")
public class InputStudentMobileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once in readActionType before initView, so the title and button text reflect it. A
     * value other than 0 or 1 leaves the default screen and makes the next button do nothing.
     */
    private int actionType = 0; //0:注册 1:换机

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.act_register_input_student_mobile);

        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerinputstudentmobiletitle);

        // Must run before initView and initNextButton, which both branch on actionType.
        readActionType();

        initView();

        initTitleBar();

        initNextButton();

    }

    private void readActionType() {
        if (getIntent().getExtras() != null) {
            actionType = getIntent().getExtras().getInt("actionType", 0);
        }
    }

    /**
     * Checks that the mobile number is not empty and has 11 characters.
     */
    private boolean validateMobile(String mobile) {
        try {
            Toast toast = null;
            if (mobile.trim().length() <= 0) {
                toast = Toast.makeText(getContext(), R.string.registerinputstudentmobileisnulltip, Toast.LENGTH_SHORT);
            } else if (mobile.trim().length() != 11) {
                toast = Toast.makeText(getContext(), R.string.registermobilenot11lenghttip, Toast.LENGTH_SHORT);
            } else {
                return true;
            }
            toast.show();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Pre-fills the cached card mobile, then switches the title, button text and tip text to the
     * SMS/QR variant. This happens for registration with business type 5 and for a device change.
     * Registration with another business type resets the default title, and any other actionType
     * changes nothing.
     */
    protected void initView() {
        AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(this);
        if (acountInfo != null) {
            if (StringUtil.getNotNullStr(acountInfo.getDianzixueshengzhengmobile()).length() > 0) {
                ((EditText) this.findViewById(R.id.dianzixueshengzhengmobile)).setText(acountInfo.getDianzixueshengzhengmobile());
            }
        }

        if (actionType == 0) {
            if (BusinessCache.getInstance().getBusinessType(this) != 5) {
                ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerinputstudentmobiletitle);
                return;
            }
        } else if (actionType != 1) {
            return;
        }

        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerhuoquerweimatip);
        ((Button) findViewById(R.id.next)).setText(R.string.registerhuoquerweimatip);
        findViewById(R.id.tipinfo).setVisibility(View.VISIBLE);
    }


    public void initNextButton() {
        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = ((EditText) InputStudentMobileActivity.this.findViewById(R.id.dianzixueshengzhengmobile)).getText().toString();
                if (validateMobile(mobile)) {
                    // In registration, the number is saved before the business-type check, so the
                    // type-5 SMS path also keeps it in the cache. A device change sends the SMS
                    // without saving.
                    if (actionType == 0) {
                        AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(InputStudentMobileActivity.this);
                        acountInfo.setDianzixueshengzhengmobile(((EditText) findViewById(R.id.dianzixueshengzhengmobile)).getText().toString());
                        AccountCache.getInstance().saveAccountInfo(InputStudentMobileActivity.this.getBaseContext(), acountInfo);
                        if (BusinessCache.getInstance().getBusinessType(InputStudentMobileActivity.this) != 5) {
                            goNext();
                            return;
                        }
                    } else if (actionType != 1) {
                        return;
                    }
                    sendImeiSms();
                }
            }
        });
    }

    /**
     * Registration saves the number again and routes to the scan screen. A device change starts
     * ScanActivity directly with comefrom "huanji" and finishes this screen.
     */
    private void goNext() {
        if (actionType == 0) {
            AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(this);
            acountInfo.setDianzixueshengzhengmobile(((EditText) findViewById(R.id.dianzixueshengzhengmobile)).getText().toString());
            AccountCache.getInstance().saveAccountInfo(this, acountInfo);
            RouteNavigator.navigate("/register/ScanActivity");
        } else if (actionType == 1) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("comefrom", "huanji");
            startActivity(intent);
            finish();
        }
    }

    private void sendImeiSms() {
        // The dialog is shown before the stricter isMobile check, so the failure branch must
        // dismiss it.
        DialogUtil.getInstance().showProgressDialog(getContext(), getContext().getString(R.string.regist_sendingmsg));

        String sSimDestinationAddress = ((EditText) findViewById(R.id.dianzixueshengzhengmobile)).getText().toString();
        if (TextUtils.isEmpty(sSimDestinationAddress) || !StringUtil.isMobile(sSimDestinationAddress)) {
            DialogUtil.getInstance().dismissProgressDialog();
            showMessageRes(R.string.scm_errorinfo_mobile);
            return;
        }

        // The SMS body embeds the destination number itself. The number is both the recipient and
        // part of the text.
        String message = "get imei and 2.4g id " + sSimDestinationAddress;

        // 注册信息发送成功广播
        registerSmsReceiver(this);

        // The receiver is registered before sending, because sendTextMessage needs sentIntent to
        // exist and the sent broadcast could otherwise arrive before anything listens.
        SmsManager smsManager = SmsManager.getDefault();

        // Each part from divideMessage is sent with the same sentIntent. The receiver unregisters
        // on the first result it gets.
        List<String> messages = smsManager.divideMessage(message);
        Iterator<String> iterator = messages.iterator();
        while (iterator.hasNext()) {
            smsManager.sendTextMessage(sSimDestinationAddress, null,
                    iterator.next(), sentIntent, null);
        }
    }

    /**
     * Set by registerSmsReceiver and passed to every sendTextMessage call as the sent-status
     * callback.
     */
    PendingIntent sentIntent;

    private void registerSmsReceiver(Context context) {
        try {
            // Broadcast PendingIntent for action "SENT_SMS_ACTION" with request code 0 and no
            // flags. A repeat send gets back the matching PendingIntent instead of a new one.
            sentIntent = PendingIntent.getBroadcast(context, 0, new Intent("SENT_SMS_ACTION"), 0);
            // Register broadcast receiver for the SMS sent intent
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // The progress dialog closes on any send result, and the receiver is released:
                    // each send registers its own. Only RESULT_OK moves on through goNext.
                    context.unregisterReceiver(this);
                    DialogUtil.getInstance().dismissProgressDialog();
                    // The SMS framework reports the send status through the broadcast result code.
                    // Any value other than RESULT_OK is treated as a failure.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context, R.string.send_shortmessage_success, Toast.LENGTH_SHORT).show();
                            goNext();
                            break;
                        default:
                            // 消息发送失败
                            Toast.makeText(context, R.string.send_shortmessage_error, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

            }, new IntentFilter("SENT_SMS_ACTION"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
