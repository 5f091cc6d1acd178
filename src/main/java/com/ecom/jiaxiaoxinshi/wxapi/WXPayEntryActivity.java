/*
 * Receives WeChat Pay results. The launching or new intent goes through IWXAPI.handleIntent to
 * onResp, which maps the response code to a message resource. It posts a PayResultEvent tagged
 * with the page id of the UXinPublicWebActivity on top of ActivityStack, then finishes. Requests
 * started from WeChat are ignored.
 */
package com.ecom.jiaxiaoxinshi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.business.event.PayResultEvent;
import com.obteria.macyandlarry.webview.ActivityStack;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created without an app id; registerApp on the next line supplies it.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(getString(R.string.weixin_appId));
        
        try
        {
	        if (!api.handleIntent(getIntent(), this))
	        {
	            Toast.makeText(this, "handleIntent ret false: 入参不合法未被SDK处理", Toast.LENGTH_SHORT).show();
	            finish();
	        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat need no handling here.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        int result = 0;
        // These raw codes match the SDK's BaseResp.ErrCode values: 0 ok, -1 common error, -2 user
        // cancel, -4 auth denied, -5 unsupported. Anything else, such as -3, falls to the unknown
        // message.
        switch (resp.errCode) {
            case 0:
                result = R.string.errcode_success;
                break;
            case -1:
                result = R.string.errcode_unknown;
                
                break;
            case -2:
                result = R.string.errcode_cancel;
                break;
            case -4:
                result = R.string.errcode_deny;
                break;
            case -5:
                result = R.string.errcode_unsupported;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }
        PayResultEvent payResultEvent = new PayResultEvent();
        payResultEvent.errCode = resp.errCode;
        if (result != 0) {
            payResultEvent.errMessage = getString(result);
        }
        // The cast requires the top activity to be a UXinPublicWebActivity. When the stack returns
        // null, pageId falls back to 0.
        UXinPublicWebActivity uXinPublicWebActivity = (UXinPublicWebActivity) ActivityStack.getInstance().currentActivity();
        payResultEvent.pageId = uXinPublicWebActivity != null ? uXinPublicWebActivity.getPageId() : 0L ;
        EventBus.getDefault().post(payResultEvent);
        finish();
    }
}
