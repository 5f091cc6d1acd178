package com.obteria.macyandlarry.api.request;

import android.content.Context;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.entity.AppHintsEntity;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.common.utils.GsonUtil;

/**
 * The server's wording of the app's hints (class change, student phone change), as JSON
 * {"zxzbtip": ..., "change_card_mobile_tip": ...}.
 */
public class AppHintsRequester {

    public static void requestAppHints(Context context, Response.Listener<AppHintsEntity> listener,
                                       Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, BaseApi.getUrl(context, R.string.url_app_hints));
        Parser<AppHintsEntity> parser = new Parser<AppHintsEntity>() {
            @Override
            public AppHintsEntity parse(String response) throws DataParseError {
                return GsonUtil.fromJson(response, AppHintsEntity.class);
            }
        };
        RequestManager.doRequest(new VCRequest<AppHintsEntity>(context, api, listener, errorListener, parser), context);
    }
}
