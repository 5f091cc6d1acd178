/*
 * Requests the list of zip versions from a resource-configured endpoint with no parameters, and
 * lets ZipVersionParser turn the body into the list delivered to the listener. The call returns at
 * once, and results arrive only through the Volley callbacks.
 */
package com.obteria.macyandlarry.api.upgrade;

import android.content.Context;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.ZipVersionParser;
import com.obteria.macyandlarry.entity.ZipVersion;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

import java.util.List;

public class ZipVersionApi extends BaseApi {
    public static void loadZipVersions(Context context, Response.Listener<List<ZipVersion>> listener, Response.ErrorListener errorListener) {
        String url = getUrl(R.string.url_get_zip_versions);
        VcomApi vcomApi = new VcomApi(url);
        VCRequest<List<ZipVersion>> request = new VCRequest<List<ZipVersion>>(context, vcomApi, listener, errorListener, new ZipVersionParser());
        RequestManager.doRequest(request, context);
    }
}
