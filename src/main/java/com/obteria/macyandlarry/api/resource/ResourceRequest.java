/*
 * Fetches a resource description asynchronously. requestResource picks one of two resource URLs
 * and parameter sets by readType, attaches the ut cookie to the chosen URL, and queues a
 * VCRequest. The VCRequest's result goes to the given listener and any failure to the error
 * listener. requestResourceForSelf fixes the read type at 1 and uses the current user's register
 * name.
 */
package com.obteria.macyandlarry.api.resource;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.VolleyCookieManager;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.ResDescriptionParser;
import com.obteria.macyandlarry.entity.ResDescription;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

public class ResourceRequest extends BaseApi {
    /**
     * readType 为 2 时改用 url_get_resourse2
     */
    public static void requestResource(Context ctx, Integer readType, String id, String teacherNumber, Response.Listener<ResDescription> listener, Response.ErrorListener error) {
        VcomApi request = new VcomApi(VcomApi.HttpMethod.GET, getResourceUrl(R.string.url_get_resourse));
        // readType is unboxed here, so a null value throws NullPointerException. Any value other
        // than 2 takes the rcode branch.
        if (readType == 2) {
            request.url = getResourceUrl(R.string.url_get_resourse2);
            request.addParams("ids", id);
            request.addParams("teachernumber", teacherNumber);
            request.addParams("filterType", "2");
            request.addParams("ct", "0");
            request.addParams("requestType", "moblie");
        } else {
            request.addParams("userName", teacherNumber);
            request.addParams("rcode", id);
            request.addParams("filterType", "2");
            request.addParams("ct", "0");
        }
        VCRequest vcRequest = new VCRequest(ctx, request, listener, error, new ResDescriptionParser());
        // Runs after the URL swap, so the cookie is bound to whichever URL is actually requested.
        VolleyCookieManager.setCookies(request.url, new String[]{"ut"});
        RequestManager.doRequest(vcRequest, ctx);
    }

    public static void requestResourceForSelf(Context ctx, String id, Response.Listener<ResDescription> listener, Response.ErrorListener error) {
        // Passing 1 always selects the rcode branch, with the register name sent as userName.
        requestResource(ctx, 1, id, getCurrentUser().getRegisterName(), listener, error);
    }

}
