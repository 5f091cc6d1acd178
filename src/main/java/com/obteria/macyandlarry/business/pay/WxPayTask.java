/*
 * Fills a WeChat PayReq from the order fields passed in and sends it through the WeChat open SDK.
 * It then posts exactly one message to the handler. A new IWXAPI is created and registered with
 * appId on every call.
 */
package com.obteria.macyandlarry.business.pay;

import android.content.Context;
import android.os.Handler;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Hands a prepaid order to WeChat. WeChat's verdict arrives at WXPayEntryActivity; the handler only
 * hears that the request was passed on (arg1 1) or could not be (arg1 0, e.g. WeChat not installed).
 */
public class WxPayTask {
    private final Context context;
    private final Handler handler;

    public WxPayTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void pay(String appId, String partnerId, String prepayId, String timeStamp, String nonceStr, String packageValue) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
        // The app id is registered with this API instance before any request goes through it.
        api.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.timeStamp = timeStamp;
        req.nonceStr = nonceStr;
        req.packageValue = packageValue;
        // The && stops early, so when WeChat is not installed sendReq is never called and sent is
        // false.
        boolean sent = api.isWXAppInstalled() && api.sendReq(req);
        // The message has what 0 and arg2 0, so the handler can tell the two outcomes apart only
        // by arg1.
        handler.sendMessage(handler.obtainMessage(0, sent ? 1 : 0, 0));
    }
}
