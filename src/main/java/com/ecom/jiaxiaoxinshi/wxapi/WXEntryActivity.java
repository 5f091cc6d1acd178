/*
 * Receives WeChat login and share results on behalf of the app. onCreate and onNewIntent hand the
 * incoming intent to IWXAPI.handleIntent, which calls back onReq or onResp. onResp turns the
 * response code into a localized message. It posts a WXAuthEvent with the code, the message and,
 * for login, the auth code on the default EventBus, then finishes. The activity therefore lives
 * only long enough to relay one result.
 */
package com.ecom.jiaxiaoxinshi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.business.event.WXAuthEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * 微信开放平台登录授权Activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Compared with BaseResp.getType() to single out auth responses, whose objects carry a
     * SendAuth code.
     */
    private static final int LOGIN_TYPE = 1;
    private static final int SHARE_TYPE = 2;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api must exist before onNewIntent runs, since that method uses it without a null
        // check.
        api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_appId), false);
        api.registerApp(getString(R.string.weixin_appId)); 

        try
        {
            // A false return means the SDK did not recognise the intent: show a toast and close.
            // An exception is only printed, and the activity stays open.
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
        // Lets an existing instance handle a later result in the same way as the first intent.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        try{
            // A request started from WeChat just opens MainActivity. FLAG_ACTIVITY_NEW_TASK is
            // required because the start uses the application context.
            Intent i = new Intent(UxinApplication.getContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UxinApplication.getContext().startActivity(i);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int type = baseResp.getType();
        // Every switch branch assigns a string resource, so the result != 0 check below always
        // passes.
        int result = 0;
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (type == LOGIN_TYPE) {
                    result = R.string.errcode_cancel_login;
                } else {
                    result = R.string.errcode_cancel;
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = R.string.errcode_unsupported;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }

        WXAuthEvent event = new WXAuthEvent();
        event.errCode = baseResp.errCode;
        if (result != 0) {
            event.errMessage = getString(result);
        }
        if (type == LOGIN_TYPE) {
            // The cast relies on type-1 responses being SendAuth.Resp instances. Other types leave
            // code unset.
            event.code = ((SendAuth.Resp) baseResp).code;
        }
        EventBus.getDefault().post(event);
        // Closes once the result has been posted, so the activity does not stay in the back stack.
        finish();
    }

}
