package com.obteria.macyandlarry.business.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay order payment. The Alipay SDK is not part of this build, so no order can be paid: the
 * answer is always "4000" (payment failed), delivered to the handler as what 512 with the result map.
 */
public class AlipayTask {
    public static final int SDK_PAY_FLAG = 512;
    private final Handler handler;

    public AlipayTask(Context context, Handler handler) {
        this.handler = handler;
    }

    public void pay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new HashMap<String, String>();
                result.put("resultStatus", "4000");
                result.put("result", "");
                result.put("memo", "支付宝支付不可用");
                Message msg = Message.obtain(handler, SDK_PAY_FLAG, result);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
