/*
 * Builds and sends the registration requests. Each method creates a VcomApi for a URL taken from
 * string resources, mostly through getUrl, and adds form parameters. It then wraps the request in
 * a VCRequest, whose parser decides the result type handed to the listener, and passes it to
 * RequestManager.doRequest. Nothing is returned: replies and failures reach the caller only
 * through the Volley listeners. Several methods read the preference-backed caches (account,
 * school, subject, stage, domain, SN and business type), so the screens that fill them must have
 * run first. A null from a cache that is dereferenced throws before any request is sent.
 */
package com.valrivel.register.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.parser.AreaParser;
import com.obteria.macyandlarry.api.parser.CityParser;
import com.obteria.macyandlarry.parser.CodeMessageParser2;
import com.obteria.macyandlarry.api.parser.GradeParser;
import com.obteria.macyandlarry.api.parser.SchoolParser;
import com.obteria.macyandlarry.api.parser.SelectAreaParser;
import com.obteria.macyandlarry.parser.StringParser;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.TeachingManagerUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.AreaLocator;
import com.valrivel.register.cache.BusinessCache;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.cache.StageCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.SNInfo;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.SelectArea;

import java.util.List;

/**
 * Holds only static request builders and no state; it extends BaseApi to reach getUrl and
 * getFirstUrl.
 */
public class RegisterApi extends BaseApi {

    /**
     * Registers the cached teacher. Subjects and stages come from their JSON caches and are turned
     * into comma-joined code lists, while mobile, name and school come from the cached account and
     * school. AccountCache and SchoolCache must both hold objects, because info and school are
     * dereferenced without a null check. The server reply goes to the listener as a string.
     */
    public static void registerTeacher(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_teacherRegisteForEDUCard));

        // cached selection lookups; their results are not sent
        new AreaLocator().getCity(context);
        new AreaLocator().getArea(context);
        School school = SchoolCache.getInstance().getSchool(context);
        GradeInfo grade = SchoolCache.getInstance().getGrade(context);
        GradeInfo.ClassInfo classInfo = SchoolCache.getInstance().getClassInfo(context);

        String subjectJson = SubjectCache.getInstance().getSubjectJson(context);
        AcountInfo2 info = AccountCache.getInstance().getAccountInfo(context);

        // The JSON list of chosen subject names becomes four-digit codes joined by commas; for
        // example, names mapping to 3 and 12 give "0003,0012".
        String subject = SubjectCache.getInstance().toSubjectCodes(subjectJson);
        request.addParams("subjects", subject);
        // Stage names are read straight from the stage preference and mapped one by one through
        // StuStage.getCodeByName.
        String stageJson = StageCache.getInstance().getStageString(context);
        String stage = StageCache.getInstance().toStageCodes(stageJson);
        request.addParams("study_stage", stage);
        request.addParams("mobile", info.getMobile());
        request.addParams("teacher_name", info.getRealname());
        request.addParams("school_id", school.schoolId);

        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new StringParser()), context);
    }


    /**
     * Checks a mobile together with its SMS code. The same mobile is sent under both parent1 and
     * mobile, and verify_type is a fixed value.
     */
    public static void checkMobile(Context mContext, AcountInfo2 info, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_checkMobile));
        request.addParams("parent1", info.getMobile());
        request.addParams("verify_type", "rrt");
        request.addParams("sms_verify_code", info.getValidationCode());
        request.addParams("mobile", info.getMobile());
        request.addParams("real_name", info.getRealname());
        RequestManager.doRequest(new VCRequest(mContext, request, listener, errorListener, new StringParser()), mContext);
    }

    /**
     * Registers a student under the given school, grade and class ids. student_mobile is always
     * sent empty, and the account's own mobile goes in as parent1.
     */
    public static void registerStudent(Context mContext, AcountInfo2 mAcount, String schoolId, String gradeId, String classId,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_renrentong));
        request.addParams("regType", "rrt");
        request.addParams("smsVerifyCode", mAcount.getValidationCode());
        request.addParams("student_mobile", "");
        request.addParams("student_name", mAcount.getRealname());
        request.addParams("parent1", mAcount.getMobile());
        request.addParams("school_id", schoolId);
        request.addParams("grade_id", gradeId);
        request.addParams("class_code", classId);
        RequestManager.doRequest(new VCRequest(mContext, request, listener, errorListener, new StringParser()), mContext);
    }

    /**
     * Registers a student card for the given class. The SMS code comes from the cached account,
     * not from studentInfo, so AccountCache must hold an account. Student details and up to three
     * parent mobiles come from studentInfo.
     */
    public static void registerElectronicCard(Context context, SNInfo snInfo, String schoolId, String gradeId, String classCode, AcountInfo2 studentInfo, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_registeForElectronicCard));
        String sn = "";
        String pat_card = "";
        // With no SN info, sn_code and pat_card are still sent as empty strings, so the form
        // always carries the same fields.
        if (null != snInfo) {
            sn = snInfo.sn;
            pat_card = snInfo.card_id;
            request.addParams("sn_code", sn);
            request.addParams("pat_card", pat_card);
        } else {
            request.addParams("sn_code", sn);
            request.addParams("pat_card", pat_card);
        }

        // getStudentCardType returns one fixed value whatever business type is stored.
        request.addParams("regType", BusinessCache.getInstance().getStudentCardType(context));
        request.addParams("smsVerifyCode", AccountCache.getInstance().getAccountInfo(context).getValidationCode());
        request.addParams("student_mobile", studentInfo.getDianzixueshengzhengmobile());
        request.addParams("student_account", studentInfo.getEduCardUsername());
        request.addParams("student_name", studentInfo.getRealname());
        // Null or empty parent mobiles are sent as "" rather than left out.
        request.addParams("parent1", TextUtils.isEmpty(studentInfo.getParentmobile1()) ? "" : studentInfo.getParentmobile1());
        request.addParams("parent2", TextUtils.isEmpty(studentInfo.getParentmobile2()) ? "" : studentInfo.getParentmobile2());
        request.addParams("parent3", TextUtils.isEmpty(studentInfo.getParentmobile3()) ? "" : studentInfo.getParentmobile3());

        request.addParams("school_id", schoolId);
        request.addParams("grade_id", gradeId);
        request.addParams("class_code", classCode);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new StringParser()), context);
    }


    /**
     * Asks the server about registration of the given type; the reply is parsed into a
     * CodeMessage.
     */
    public static void getRegGrant(Context context, String regType, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_getRegGrant));
        request.addParams("regType", regType);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new CodeMessageParser2()), context);
    }

    /**
     * Lists the schools of one area for one study stage code, parsed into School objects.
     */
    public static void querySchool(Context context, String area_id, String study_stage, Response.Listener<List<School>> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_querySchool));
        request.addParams("area_id", area_id);
        request.addParams("study_stage_code", study_stage);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new SchoolParser()), context);
    }

    /**
     * Orders the card service for the cached account. Reading the account is inside the try, so a
     * missing account or any other exception is only printed, and neither listener is called.
     */
    public static void orderEdu(Context context, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {

        try {
            VcomApi request = new VcomApi(getUrl(R.string.url_registe_orderEDU));
            AcountInfo2 info = AccountCache.getInstance().getAccountInfo(context);
            // forRole is "t" when isTeacher accepts the account's jiaoyuka value, otherwise "s".
            String forRole = info.isTeacher(info.getJiaoyuka()) ? "t" : "s";
            request.addParams("forRole", forRole);
            request.addParams("eduCardUsername", info.getEduCardUsername());
            request.addParams("username", info.getUsername());
            RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new CodeMessageParser2()), context);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Uses the same URL and fid parameter as queryArea; only the parser differs, so this delivers
     * City objects where queryArea delivers Area objects.
     */
    public static void queryCity(Context context, String fid, Response.Listener<List<City>> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_queryArea));
        request.addParams("fid", fid);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new CityParser()), context);

    }

    /**
     * The path comes from resources, chosen by Init.isDebug, on the first address (no domain is
     * known yet), and bypasses getUrl. No parameters are sent.
     */
    public static void queryYxAreaList(Context mContext, Response.Listener<List<SelectArea>> listener, Response.ErrorListener errorListener) {
        String url;
        if (Init.isDebug)
            url = getFirstUrl(mContext, R.string.get_yx_area_list_debug_url);
        else
            url = getFirstUrl(mContext, R.string.get_yx_area_list_release_url);
        VcomApi request = new VcomApi(url);
        RequestManager.doRequest(new VCRequest(mContext, request, listener, errorListener, new SelectAreaParser()), mContext);
    }


    /**
     * Fetches the entries under fid from the shared area URL, parsed as Area objects.
     */
    public static void queryArea(Context context, String fid, Response.Listener<List<Area>> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_queryArea));
        request.addParams("fid", fid);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new AreaParser()), context);
    }

    /**
     * Lists the grades with their classes for one school, parsed by GradeParser; parentId is sent
     * as school_id.
     */
    public static void querySchoolClass(Context mContext, String parentId, Response.Listener<List<GradeInfo>> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_querySchoolClass));
        request.addParams("school_id", parentId);
        RequestManager.doRequest(new VCRequest(mContext, request, listener, errorListener, new GradeParser()), mContext);
    }


    /**
     * Checks one SN code with the server; the reply is parsed into a CodeMessage.
     */
    public static void checkSn(Context context, String snNum, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_checkSN));
        request.addParams("sn_code", snNum);
        RequestManager.doRequest(new VCRequest(context, request, listener, errorListener, new CodeMessageParser2()), context);
    }

    /**
     * Checks the cached account's card code and password together with an SMS code. Both the
     * account and the cached Domain must exist, because each is dereferenced.
     */
    public static void registerCheckEdu(Context mContext, String phoneCode, Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
        String urlBase = getUrl(R.string.url_registe_registeCheckEDU);
        AcountInfo2 mAcount = AccountCache.getInstance().getAccountInfo(mContext);
        VcomApi request = new VcomApi(urlBase);
        request.addParams("edu_code", mAcount.getJiaoyuka());
        request.addParams("edu_pwd", mAcount.getPasswrod());
        Domain domain = DomainCache.getInstance().getDomain(mContext);
        request.addParams("area", domain.getAreaName());
        request.addParams("mobile", mAcount.getMobile());
        request.addParams("sms_verify_code", phoneCode);
        // A teacher sends their real name. Any other role sends pat_card from the cached SN only
        // when one is cached, and otherwise sends neither field. getRole() is unboxed, so a null
        // role throws.
        if (mAcount.getRole().intValue() == AcountInfo2.RoleDefine.teacher) request.addParams("real_name", mAcount.getRealname());
        else {
            SNInfo snInfo = SnCache.getInstance().getSnInfo(mContext);
            if (null != snInfo) request.addParams("pat_card", snInfo.getSn());
        }
        RequestManager.doRequest(new VCRequest(mContext, request, listener, errorListener, new StringParser()), mContext);
    }

    /**
     * 请求验证码。
     *
     * @param mContext      上下文参数
     */
    public static void sendPhoneVerifyCode(Context mContext, String mobile, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_registe_sendPhoneVerifyCode));
        // The mobile goes through encodeWith3des with the des_key string resource before it is
        // added, so the plain number is never placed in the form.
        mobile = TeachingManagerUtil.encodeWith3des(mobile, mContext.getResources().getString(R.string.des_key));
        request.addParams("mobile", mobile);
        // regType follows the stored business type: 1, 2 and any other value each map to a
        // different string in BusinessCache.getRegType.
        request.addParams("regType", BusinessCache.getInstance().getRegType(mContext));
        RequestManager.doRequest(new VCRequest(mContext, request, listener, errorListener, new CodeMessageParser2()), mContext);
    }
}
