/*
 * Opens the device's SMS composer with the number and message filled in, through one shared
 * instance. Numbers that PhoneNumberUtils.isGlobalPhoneNumber rejects are silently ignored, and
 * any failure to start the activity is only printed.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * 发送短信
 */
public class TelUtil {

    private static TelUtil instance = new TelUtil();

    public static TelUtil getInstance() {
        return instance;
    }

    public void doSendSMSTo(Context context, String phoneNumber, String message) {
        try {
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                intent.putExtra("sms_body", message);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
