/*
 * Fetches the app's hint texts with one parameterless GET and decodes the JSON object into an
 * AppHintsEntity, handing the result or the failure to the caller's listeners.
 */
package com.obteria.macyandlarry.api.request;

import android.content.Context;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.entity.AppHintsEntity;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

/**
 * The server's wording of the app's hints (class change, student phone change), as JSON
 * {"zxzbtip": ..., "change_card_mobile_tip": ...}.
 */
public class AppHintsRequester {

    public static void requestAppHints(Context context, Response.Listener<AppHintsEntity> listener,
                                       Response.ErrorListener errorListener) {
        // The context-taking overload of BaseApi.getUrl builds the address, since this class does
        // not extend BaseApi.
        VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, BaseApi.getUrl(context, R.string.url_app_hints));
        // Unlike the anonymous VCRequest subclasses elsewhere, an explicit GsonDataParser built
        // from the entity class is passed.
        RequestManager.doRequest(new VCRequest<AppHintsEntity>(context, api, listener, errorListener,
                new GsonDataParser<AppHintsEntity>(AppHintsEntity.class)), context);
    }
}
