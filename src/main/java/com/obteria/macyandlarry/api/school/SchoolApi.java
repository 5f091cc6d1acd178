/*
 * Static entry points that build school-related HTTP calls and hand them to RequestManager, which
 * delivers results to Volley listeners asynchronously. Each method resolves its endpoint from a
 * string resource through a BaseApi URL helper and attaches parameters to a VcomApi descriptor. It
 * pairs that descriptor with a parser that turns the response body into the entity the listener
 * receives. Query methods wrap their parameters as one JSON string under the data key. The upload
 * method builds a multipart request and can fail synchronously before anything is queued. The SSO
 * methods take no Context and rely on the inherited applicationContext and common parameters.
 */
package com.obteria.macyandlarry.api.school;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.request.SchoolClassRequest;
import com.obteria.macyandlarry.parser.AuthorInfoParser;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.obteria.macyandlarry.parser.SchoolClassParser;
import com.obteria.macyandlarry.parser.StudentInfoParser;
import com.obteria.macyandlarry.parser.UserBuyInfoParser;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.SSOUploadInfo;
import com.obteria.macyandlarry.entity.StudentInfo;
import com.obteria.macyandlarry.entity.UserBuyInfo;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.UploadRequest;
import com.valrivel.common.http.request.VCRequest;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolApi extends BaseApi {
    public static void loadSchoolClasses(Context context,
                                         Response.Listener<List<SSOClassInfo>> listener,
                                         Response.ErrorListener errorListener) {
        String url = getTmsUrl(R.string.url_tms_querySchoolClass);
        VcomApi api = new VcomApi(url);
        // The teacher's classes are selected by the current user name together with this fixed
        // query type.
        api.addParams("queryType", "schoolclassTeachedbyUserName");
        api.addParams("userName", getUserName());

        // SchoolClassRequest, not a plain VCRequest, carries this call, and SchoolClassParser
        // turns the body into the class list given to the listener.
        SchoolClassRequest request = new SchoolClassRequest(context, api, listener, errorListener, new SchoolClassParser());
        RequestManager.doRequest(request, context);
    }

    public static void loadStudentInfo(Context context, String parentAccount, Response.Listener<StudentInfo> listener,
                                       Response.ErrorListener errorListener) {
        String url = getQueryUrl(R.string.url_student_detail_info);
        VcomApi vcomApi = new VcomApi(VcomApi.HttpMethod.GET, url);
        // Both fields go into one JSON object, and its string form is sent as the single data
        // parameter of the GET.
        JSONObject json = new JSONObject();
        try {
            json.put("parentAccount", parentAccount);
            json.put("queryType", "detailByParent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        vcomApi.addParams("data", json.toString());
        VCRequest<StudentInfo> request = new VCRequest<StudentInfo>(context, vcomApi, listener, errorListener, new StudentInfoParser()) {

            @Override
            protected boolean hasError(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.optString("error");
                    return !TextUtils.isEmpty(error);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };

        RequestManager.doRequest(request, context);
    }

    public static void queryBuyState(Context context, String username, String studentNumber, Response.Listener<UserBuyInfo> listener,
                                     Response.ErrorListener errorListener) {
        String url = getQueryUrl(R.string.url_query_buy_state);
        VcomApi vcomApi = new VcomApi(VcomApi.HttpMethod.GET, url);
        JSONObject json = new JSONObject();
        try {
            // The buy state is keyed by the pair of user name and student number, serialized the
            // same way as loadStudentInfo's data parameter.
            json.put("username", username);
            json.put("studentNumber", studentNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        vcomApi.addParams("data", json.toString());
        VCRequest<UserBuyInfo> request = new VCRequest<>(context, vcomApi, listener, errorListener, new UserBuyInfoParser());
        RequestManager.doRequest(request, context);
    }

    public static void uploadEnglishRecord(String url, Map<String, String> params, Map<String, File> files, Response.Listener<String> listener,
                                           Response.ErrorListener errorListener) throws VolleyError {
        // A null or empty url falls back to the configured English-record upload endpoint.
        String upUrl = TextUtils.isEmpty(url) ? getUploadUrl(R.string.url_upload_english_record) : url;
        // The anonymous subclass lowers the priority, so Volley dispatches this upload after
        // queued requests of higher priority.
        UploadRequest uploadRequest = new UploadRequest(upUrl, listener, errorListener) {
            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }
        };
        if (params != null) {
            // Each text parameter becomes its own multipart field under its map key.
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                uploadRequest.addMultipartParam(entry.getKey(), entry.getValue());
            }
        }

        if (files != null) {
            Set<Map.Entry<String, File>> fileSet = files.entrySet();
            for (Map.Entry<String, File> fileEntry : fileSet) {
                File file = fileEntry.getValue();
                // A null, missing or zero-length file throws VolleyError before the request is
                // queued, but only when an errorListener was supplied, so the caller must catch
                // it.
                if (file == null || !file.exists() || file.length() <= 0) {
                    if (errorListener != null) {
                        throw new VolleyError("音频文件不存在");
                    }
                }
                // Every file is added under the same field name filename, and the map keys are not
                // sent.
                uploadRequest.addFile("filename", file);
            }
        }
        // No Context is passed here, unlike the query methods.
        RequestManager.doRequest(uploadRequest);
    }

    /**
     * SSO ticket of the current user, in the form of the login's yjt_response.
     */
    public static void loadAuthInfo(Response.Listener<SSOAuthInfo> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_sso_auth_info));
        // addCommonParams supplies the shared request parameters, and the inherited
        // applicationContext below replaces a caller Context.
        addCommonParams(api);
        RequestManager.doRequest(new VCRequest<SSOAuthInfo>(applicationContext, api, listener, errorListener, new AuthorInfoParser()), applicationContext);
    }

    /**
     * SSO ticket for uploads of the current user.
     */
    public static void loadUploadInfo(Response.Listener<SSOUploadInfo> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getUrl(R.string.url_sso_upload_info));
        addCommonParams(api);
        // A generic Gson parser bound to SSOUploadInfo.class decodes this body instead of a
        // dedicated parser.
        RequestManager.doRequest(new VCRequest<SSOUploadInfo>(applicationContext, api, listener, errorListener,
                new GsonDataParser<SSOUploadInfo>(SSOUploadInfo.class)), applicationContext);
    }
}
