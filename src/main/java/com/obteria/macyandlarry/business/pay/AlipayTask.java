/*
 * Answers every pay call at once with a fixed failure map posted to the handler. orderInfo and the
 * context are never read.
 */
package com.obteria.macyandlarry.business.pay;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay order payment. The Alipay SDK is not part of this build, so no order can be paid: the
 * answer is always "4000" (payment failed), delivered to the handler as what 512 with the result map.
 */
public class AlipayTask {
    private static final int SDK_PAY_FLAG = 512;
    private final Handler handler;

    public AlipayTask(Context context, Handler handler) {
        this.handler = handler;
    }

    public void pay(String orderInfo) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "4000");
        result.put("memo", "支付宝支付不可用");
        // sendToTarget queues the message on the handler's looper, so the answer arrives after pay
        // has returned, never inside it.
        handler.obtainMessage(SDK_PAY_FLAG, result).sendToTarget();
    }
}
