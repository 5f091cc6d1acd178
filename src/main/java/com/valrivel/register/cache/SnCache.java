/*
 * Caches the SN info in preferences and sends two SN-related checks. It extends BaseApi only to
 * reach getUrl, so one shared instance both stores data and builds requests. Both requests hand
 * the reply to the listener as a string through MyString.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.register.entity.MyString;
import com.valrivel.register.entity.SNInfo;

public class SnCache extends BaseApi {

    private static String snKey = "snKey";


    private static SnCache instance = new SnCache();
    public static SnCache getInstance(){
        return instance;
    }

    public SNInfo getSnInfo(Context context){
        try {
            return (SNInfo) PreferencesUtils.getObject(context, snKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ActivityStack.clearCache passes null here to reset the SN; failures are printed and ignored.
     */
    public void saveSnInfo(Context context, SNInfo snInfo){
        try {
            PreferencesUtils.storeObject(context, snKey, snInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the SN under sn_pat_code, a different field name from the sn_code used by
     * RegisterApi.checkSn.
     */
    public void validateSn(Context context, String sn, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_regeist_snvalid));
        request.addParams("sn_pat_code", sn);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener,
                new MyString()), context);
    }


    /**
     * Sends the card number and the student mobile together in a single request.
     */
    public void checkCardAndMobile(Context context, String cardNo, String phone, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener){
        VcomApi request = new VcomApi(getUrl(R.string.url_regeist_checkcardandmobile));
        request.addParams("student_mobile", phone);
        request.addParams("card_no", cardNo);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener,
                new MyString()), context);
    }

}
