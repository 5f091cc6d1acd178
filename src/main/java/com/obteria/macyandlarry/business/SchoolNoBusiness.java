/*
 * Keeps no state; getInstance hands out one shared instance, created on first use under the class
 * lock. parseSchools turns a server JSON array into SnSchool rows, and updateAttention posts a
 * follow flag and blocks until the reply, so callers must be off the main thread. The two methods
 * share nothing and may be called in any order.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * School accounts (学校号): reading the server's school lists and following or unfollowing one.
 */
public class SchoolNoBusiness {
    private static SchoolNoBusiness instance;

    public static synchronized SchoolNoBusiness getInstance() {
        if (instance == null) {
            instance = new SchoolNoBusiness();
        }
        return instance;
    }

    /** Rows without a schoolId are skipped. */
    public List<SnSchool> parseSchools(JSONArray array) {
        // Entries that are not JSON objects are dropped too; a missing name, description or logo
        // becomes an empty string and a missing isAttention becomes 0. Example: [{"schoolId":"5"},
        // 3, {"schoolName":"x"}] yields one school, id 5.
        List<SnSchool> schools = new ArrayList<SnSchool>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || item.optString("schoolId").length() == 0) {
                continue;
            }
            SnSchool school = new SnSchool();
            school.setSchoolId(item.optString("schoolId"));
            school.setSchoolName(item.optString("schoolName"));
            school.setSchoolDes(item.optString("schoolDes"));
            school.setSchoolLogo(item.optString("schoolLogo"));
            school.setIsAttention(item.optInt("isAttention"));
            schools.add(school);
        }
        return schools;
    }

    /**
     * Follows (flag 1) or unfollows (flag 0) a school account; runs on the calling thread. The
     * reply data is {state, message}.
     */
    public HttpResult updateAttention(Context context, String schoolId, int flag) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // The user id goes through desUserId before it is sent, and a signed-in user is required
        // here; the request uses the app's default timeout.
        params.put("userId", Init.getInstance().desUserId(ProcessUtil.getUser(context).getUserId()));
        params.put("schoolId", schoolId);
        params.put("flag", flag);
        String url = BaseApi.getUrl(context, R.string.url_schoolno_updateAttention);
        return HttpRequester.getInstance().request(context, url, params, AppConstants.DEFAULT_TIMEOUT_MS);
    }
}
