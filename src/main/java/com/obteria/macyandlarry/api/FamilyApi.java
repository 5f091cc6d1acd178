/*
 * Sends family and student-info requests. Each method builds a VcomApi on a fixed ApiUrl constant,
 * adds form parameters and dispatches through RequestManager. Most use TextReqest, which hands the
 * response text to a String listener. getFamilyCodes instead uses a VCRequest with
 * FamilyCodeParser to deliver a typed FamilyCodeAllResult. Lists of family numbers are serialized
 * with GsonUtil into one JSON string parameter named parents. updateFamilyInfo and bindFamilyInfo
 * post to the same URL and differ only in whether user_id is attached.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;

import com.android.volley.Response;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.FamilyCodeParser;
import com.obteria.macyandlarry.config.ApiUrl;
import com.obteria.macyandlarry.entity.FamilyCodeAllResult;
import com.obteria.macyandlarry.entity.FamilyNumEntity;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.TextReqest;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

public class FamilyApi extends BaseApi {
	
	public static void setLiveInSchool(Context appContext, String studentAccount, int liveInSchool, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(ApiUrl.URL_REPLACE_STUDENT_INFO);
		// replace_type selects which student field the replace endpoint changes; here only
		// live_in_school is supplied, as an int.
		api.addParams("replace_type", "liveInSchool");
		api.addParams("student_account", studentAccount);
		api.addParams("live_in_school", liveInSchool);
		RequestManager.doRequest(new TextReqest(appContext, api, listener, errorListener), appContext);
	}
	
	public static void getStudentInfo(Context appContext, String studentAccount, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(ApiUrl.URL_GET_STUDENT_INFO);
		api.addParams("student_account", studentAccount);
		RequestManager.doRequest(new TextReqest(appContext, api, listener, errorListener), appContext);
	}

    public static void updateFamilyInfo(Context appContext, String studentName, String studentQrCode, List<FamilyNumEntity> familyNums, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(ApiUrl.URL_SAVE_FAMILY_INFO);
        // user_id from getUserId() links the saved record to the logged-in user, and it is the
        // only difference from bindFamilyInfo.
        api.addParams("user_id", getUserId());
        api.addParams("student_name", studentName);
        api.addParams("card_no", studentQrCode);
        // The whole list travels as one JSON string, so an empty list is sent as an empty JSON
        // array, not as a missing parameter.
        api.addParams("parents", GsonUtil.toJson(familyNums));
        RequestManager.doRequest(new TextReqest(appContext, api, listener, errorListener), appContext);
    }
	
	public static void getFamilyInfo(Context appContext, String studentAccount, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(ApiUrl.URL_GET_FAMILY_INFO);
		api.addParams("student_account", studentAccount);
		RequestManager.doRequest(new TextReqest(appContext, api, listener, errorListener), appContext);
	}
	
	public static void bindFamilyInfo(Context appContext, String studentName, String qrCode, List<FamilyNumEntity> numList, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// Same endpoint as updateFamilyInfo but with no user_id, so the request carries only the
		// student name, card number and parents.
		VcomApi api = new VcomApi(ApiUrl.URL_SAVE_FAMILY_INFO);
		api.addParams("student_name", studentName);
		api.addParams("card_no", qrCode);
		api.addParams("parents", GsonUtil.toJson(numList));
		RequestManager.doRequest(new TextReqest(appContext, api, listener, errorListener), appContext);
	}
	
	public static void getFamilyCodes(Context appContext, String studentName, Response.Listener<FamilyCodeAllResult> listener, Response.ErrorListener errorListener) {
		VcomApi api = new VcomApi(ApiUrl.URL_GET_FAMILY_CODES);
		api.addParams("student_name", studentName);
		// Only this method parses the reply, through FamilyCodeParser, so the listener receives a
		// FamilyCodeAllResult instead of raw text.
		RequestManager.doRequest(new VCRequest<FamilyCodeAllResult>(appContext, api, listener, errorListener, new FamilyCodeParser()), appContext);
	}
}
