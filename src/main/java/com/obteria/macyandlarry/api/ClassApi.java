/*
 * Builds and sends class-membership requests for the current user. Each static method creates a
 * VcomApi from a URL found by string-resource id, adds form parameters, wraps it in a VCRequest
 * with a StringParser so the listener gets the response body as a String, and passes it to
 * RequestManager.doRequest. The first four methods build their URL with getTmsUrl and the last two
 * with getUrl. Most of them identify the caller through getUserName() from BaseApi rather than an
 * account argument. Calls return nothing, and results and failures reach the caller only through
 * the Volley listeners.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.StringParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;

public class ClassApi extends BaseApi {

	/**
	 * Only the current user name is sent, so the list returned depends on whoever BaseApi reports
	 * as logged in.
	 */
	public static void getSchoolClasses(Context appContext, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(getTmsUrl(R.string.url_tms_querySchoolClass));
		api.addParams("userName", getUserName());
		RequestManager.doRequest(new VCRequest<String>(appContext, api, listener, errorListener, new StringParser()), appContext);
	}

	public static void removeTeacherFromClass(Context appContext, String classId, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// The class is identified by classId alone here, while addTeacherToClass needs school,
		// grade and class code, so the add and remove calls key a class differently.
		VcomApi api = new VcomApi(getTmsUrl(R.string.url_tms_delTeacherFromClassI));
		api.addParams("userName", getUserName());
		api.addParams("classId", classId);
		RequestManager.doRequest(new VCRequest<String>(appContext, api, listener, errorListener, new StringParser()), appContext);
	}

	public static void addTeacherToClass(Context appContext, String schoolId, String gradeCode, String classCode, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(getTmsUrl(R.string.url_tms_addTeacherToClassI));
		api.addParams("userName", getUserName());
		api.addParams("schoolId", schoolId);
		api.addParams("gradeCode", gradeCode);
		api.addParams("classCode", classCode);
		RequestManager.doRequest(new VCRequest<String>(appContext, api, listener, errorListener, new StringParser()), appContext);
	}

	public static void replaceStudentSchoolAndClass(Context appContext, String studentAccount, String schoolId, String gradeCode, String classCode,
                                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// Unlike the other TMS calls, no userName is sent: the target is the studentAccount
		// argument, and replaceType tells the endpoint which fields to replace.
		VcomApi api = new VcomApi(getTmsUrl(R.string.url_tms_replaceStudentInfo));
		api.addParams("replaceType", "schoolAndClass");
		api.addParams("student_account", studentAccount);
		api.addParams("schoolId", schoolId);
		api.addParams("gradeCode", gradeCode);
		api.addParams("classCode", classCode);
		RequestManager.doRequest(new VCRequest<String>(appContext, api, listener, errorListener, new StringParser()), appContext);
	}

	public static void changeTeacherClass(Context appContext, String command, String schoolId, String gradeId, String classId, String yjt_classId,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(R.string.url_api_changeTeacherClass));
		api.addParams("command", command);
		// teacher_account always comes from getUserName(), so this call can only move the
		// logged-in teacher.
		api.addParams("teacher_account", getUserName());
		api.addParams("school_id", schoolId);
		api.addParams("grade_id", gradeId);
		api.addParams("class_id", classId);
		// The optional group id is left out entirely when yjt_classId is null or empty, rather
		// than being sent as an empty value.
		if (!TextUtils.isEmpty(yjt_classId)) {
			api.addParams("yjt_group_id", yjt_classId);
		}
		RequestManager.doRequest(new VCRequest<String>(appContext, api, listener, errorListener, new StringParser()), appContext);
	}

	public static void changeStudentClass(Context appContext, String studentAccount, String schoolId, String gradeId, String classId, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(R.string.url_api_changeStudentClass));
		// These names use snake_case (school_id, grade_id, class_id) like changeTeacherClass, not
		// the camelCase of the TMS calls, and they must match what the getUrl endpoint expects.
		api.addParams("student_account", studentAccount);
		api.addParams("school_id", schoolId);
		api.addParams("grade_id", gradeId);
		api.addParams("class_id", classId);
		RequestManager.doRequest(new VCRequest<String>(appContext, api, listener, errorListener, new StringParser()), appContext);
	}
}
