/*
 * Builds and sends the two favourite requests, a paged list query and a delete by id. Each method
 * fills a VcomApi with form parameters, wraps it in an anonymous VCRequest subclass and hands it
 * to RequestManager together with the context.
 */
package com.obteria.macyandlarry.api.favorite;

import android.content.Context;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.entity.CommonResponseResult;
import com.obteria.macyandlarry.entity.FavoriteOnline;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

import java.util.List;

/**
 * A teacher's online favourites (resources kept on the resource platform).
 */
public class FavoriteApi extends BaseApi {

    /**
     * One page of favourites; the answer is a JSON array.
     */
    public static void loadFavorites(Context context, String userName, int appType, int page, int pageSize, int resType,
                                     Response.Listener<List<FavoriteOnline>> listener, Response.ErrorListener errorListener) {
        // Every paging and filter argument is sent as given, with no defaults or range checks
        // applied here.
        VcomApi api = new VcomApi(getUrl(R.string.url_favorite_list));
        api.addParams("user_name", userName);
        api.addParams("app_type", appType);
        api.addParams("page", page);
        api.addParams("page_size", pageSize);
        api.addParams("res_type", resType);
        // The empty braces make an anonymous subclass, so List<FavoriteOnline> stays recorded as
        // its generic superclass; no parser is passed.
        VCRequest<List<FavoriteOnline>> request = new VCRequest<List<FavoriteOnline>>(context, api, listener, errorListener, null) {
        };
        RequestManager.doRequest(request, context);
    }

    /**
     * Removes one favourite by its id; the reply is decoded as a CommonResponseResult.
     */
    public static void deleteFavorite(Context context, String id, Response.Listener<CommonResponseResult> listener,
                                      Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_favorite_delete));
        // Unlike loadFavorites, the user name comes from BaseApi rather than from the caller.
        api.addParams("user_name", getUserName());
        api.addParams("id", id);
        VCRequest<CommonResponseResult> request = new VCRequest<CommonResponseResult>(context, api, listener, errorListener, null) {
        };
        RequestManager.doRequest(request, context);
    }
}
