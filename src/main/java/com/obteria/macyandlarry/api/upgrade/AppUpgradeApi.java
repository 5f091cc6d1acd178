/*
 * Asks a remote service whether a newer build exists, and fetches the list of version descriptions
 * from the region's CMS. checkUpgrade posts a JSON body shaped as data holding serect, name and
 * cur_version through a Volley JsonObjectRequest, with the current version read from
 * PackageManager. fetchVersionList uses DomainCache to find the CMS base URL and area code, and
 * leaves the list parsing to VersionListParser.
 */
package com.obteria.macyandlarry.api.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.VersionListParser;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.UxinVersion;
import com.obteria.macyandlarry.util.Des3Util;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.register.cache.DomainCache;

import java.util.List;

import org.json.JSONObject;

public class AppUpgradeApi extends BaseApi {

    /**
     * Returns the installed versionName, or 1.0 when the package lookup fails.
     */
    private static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = null;
        try {
            pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "1.0";
    }

    public static void checkUpgrade(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        String url = "http://api.example/api/v1/app/thirdparty/upgrade/check/name";

        VcomApi api = new VcomApi(url);
        api.time_out = 3000;

        JSONObject json = new JSONObject();

        try {
            JSONObject obj = new JSONObject();
            // the user name, 3DES-encrypted, is sent as the request secret
            Des3Util des3Util = new Des3Util();
            des3Util.setKeyStr("REPLACE_WITH_24_CHAR_KEY");
            des3Util.setIsEncrypt(1);
            des3Util.setMessage(getUserName());
            // The cipher's hex output is converted back to raw bytes and re-encoded by encodeData
            // before it is stored under serect.
            byte[] data = Des3Util.decodeHex(des3Util.Vcom3DESChiper());
            obj.put("serect", Des3Util.encodeData(data));
            obj.put("name", "ecom_jiaxiaoxinshi");
            obj.put("cur_version", getVersionName(context));
            // data is put last, so any exception above leaves the body as an empty object and the
            // check is still sent.
            json.put("data", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a non-null body, Volley's JsonObjectRequest sends a POST and parses the reply as a
        // JSONObject for the listener.
        JsonObjectRequest request = new JsonObjectRequest(url, json, listener, errorListener);
        RequestManager.doRequest(request, context);
    }

    public static void fetchVersionList(Context context, Response.Listener<List<UxinVersion>> listener, Response.ErrorListener errorListener) {
        Domain domain = DomainCache.getInstance().getDomain(context);
        String url = domain.getCms_url();
        // The version description path from resources is appended to the domain's CMS base URL.
        url = url + context.getString(R.string.version_desp_url);
        VcomApi api = new VcomApi(url);
        api.addParams("readfile", "/A01/A01043/A01043007/list.json");
        // The area code comes from the same cached domain as the base URL, so both describe one
        // region.
        api.addParams("areaCode", domain.getAreaCode());
        RequestManager.doRequest(new VCRequest<List<UxinVersion>>(context, api, listener, errorListener, new VersionListParser()));
    }
}
