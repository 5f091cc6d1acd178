/*
 * Builds and dispatches the HTTP calls behind the watch-card features. Each public method creates
 * a VcomApi for one ApiPath, fills in its parameters, wraps it in an ApiRequest and hands it to
 * RequestManager.doRequest; file uploads use an UploadRequest instead. Results come back through
 * the listeners the caller supplies. Most methods merge the static commonParams map with the
 * caller's requestParams, and the caller's values win on equal keys. commonParams is written only
 * by getInstance, which refreshes userId, and by setCardId, which also stores cardId, so a cardId
 * reaches these merged calls only after setCardId has run.
 */
package com.valrivel.lbs.support.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.CodeMessageParser2;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.StudentCardInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.UploadRequest;
import com.valrivel.lbs.datafactory.bean.CardInfoListBean;
import com.valrivel.lbs.datafactory.bean.CircleAreaListBean;
import com.valrivel.lbs.datafactory.bean.ClockBean;
import com.valrivel.lbs.datafactory.bean.FamilyNumListBean;
import com.valrivel.lbs.datafactory.bean.ImportantThingsBean;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.datafactory.bean.MonitorStateBean;
import com.valrivel.lbs.datafactory.bean.MuteRulesListBean;
import com.valrivel.lbs.datafactory.bean.NoticeListBean;
import com.valrivel.lbs.datafactory.bean.ParamBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.bean.SchTimeForbidBean;
import com.valrivel.lbs.datafactory.bean.StudentNumBean;
import com.valrivel.lbs.datafactory.bean.TracksBean;
import com.valrivel.lbs.datafactory.bean.WhiteListListBean;
import com.valrivel.lbs.support.store.CardInfoStore;

import java.io.File;
import java.util.Map;

/**
 * There is one shared instance, and its only mutable state is the static commonParams map, so
 * every caller sees whatever cardId and userId were written last, whichever screen wrote them.
 */
public class LbsApiClient {

    private final static String logTag = "LbsHttpRequest";

    /**
     * 单例,注意在发送请求的时候要调用getInstance....
     */
    private static LbsApiClient instance = new LbsApiClient();
    /**
     * 公共请求参数
     */
    private static Map<String, String> commonParams = new ArrayMap<String, String>();

    /**
     * Private, so the eagerly created static instance is the only one and callers reach it through
     * getInstance.
     */
    private LbsApiClient() {
    }

    /**
     * Writes the current user's id into commonParams on every call before returning the shared
     * instance, so a change of logged-in user is picked up by the next getInstance call. cardId is
     * not touched here and keeps the value from the last setCardId.
     */
    public static LbsApiClient getInstance() {
        commonParams.put("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());
        return instance;
    }


    /**
     * 常规请求方式发送请求
     */
    public void sendCommonRequest(Context context, Map<String, String> requestParams,
                                  Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {

        // All calls made through this method go to COMMON_REQUEST; only the parameters the caller
        // passes tell them apart.
        VcomApi api = new VcomApi(ApiPath.COMMON_REQUEST);

        // A fresh map is built for each call, so commonParams is only read here. Caller entries
        // are put after the common ones and overwrite equal keys. With commonParams {userId=u1,
        // cardId=c1} and requestParams {cardId=c2, page=1}, the request carries userId=u1,
        // cardId=c2 and page=1.
        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        // A null requestParams sends the common parameters alone.
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        // Each merged entry is copied onto the VcomApi one key at a time, and values go to
        // addParams unchanged.
        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        // Every VcomApi-based call in this class sets its timeout before the request is built. All
        // of them use 5000 except getCircleAreas, which uses 1000.
        api.time_out = 5000;

        Request<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        // No parser is set here, unlike replaceCard, replaceContactNumber and bindStudentMobile,
        // which install CodeMessageParser2 for the same response type.
        RequestManager.doRequest(request);
    }


    /**
     * 替换腕表
     */
    public void replaceCard(Context context, String newCardId, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Sends the "card" replaceType of REPLACE_CARD. This method ignores commonParams and
        // builds every parameter itself from the cache and the current user.
        VcomApi api = new VcomApi(ApiPath.REPLACE_CARD);

        // The old card code comes from the cached StudentCardInfo. When nothing is cached, an
        // empty string goes out as oldCardCode instead of the call failing here.
        StudentCardInfo info = CacheManager.getStudentCardInfo();
        String student_account = CacheManager.getStudentAccount();
        String oldCardCode = info != null ? info.getCard_no() : "";

        api.addParams("student_account", student_account);
        api.addParams("replaceType", "card");
        api.addParams("oldCardCode", oldCardCode);
        // The key here is user_id with an underscore, not the userId key used by commonParams, and
        // its value is read fresh from the current user.
        api.addParams("user_id", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());
        // newCardId goes out as cardCode, next to the oldCardCode read above.
        api.addParams("cardCode", newCardId);

        api.time_out = 5000;

        ApiRequest<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        // The parser is set before doRequest hands the request over, as in the other
        // CodeMessageParser2 calls.
        request.setParser(new CodeMessageParser2());
        RequestManager.doRequest(request);

    }

    /**
     * 替换被监护人联系号码
     */
    public void replaceContactNumber(Context context, String oldCardId, String cardId, String newContactNumber,
                                     Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {

        // Uses the same REPLACE_CARD path as replaceCard. The replaceType "studentContactNumber"
        // tells this call apart from the "card" variant, and the old card is given by oldCardId
        // instead of the cache.
        VcomApi api = new VcomApi(ApiPath.REPLACE_CARD);
        String student_account = CacheManager.getStudentAccount();
        api.addParams("student_account", student_account);
        api.addParams("replaceType", "studentContactNumber");
        api.addParams("oldCardCode", oldCardId);
        api.addParams("user_id", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());
        // The new number is sent under contactNumber. Both student_account and user_id are
        // resolved at call time, just as in replaceCard.
        api.addParams("contactNumber", newContactNumber);

        api.time_out = 5000;

        ApiRequest<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        request.setParser(new CodeMessageParser2());
        RequestManager.doRequest(request);

    }


    /**
     * 请求获取该腕表的轨迹数据
     */
    public void getTracks(Context context, Map<String, String> requestParams,
                          Response.Listener<TracksBean> listener, Response.ErrorListener errorListener) {

        // Requests the track data for the card named in the merged parameters and parses it into
        // TracksBean. getHistoryTracks uses the same response type against HISTORY_TRACKS.
        VcomApi api = new VcomApi(ApiPath.TRACKS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        // No local processor and no tag are set, and nothing is returned, so the listener is the
        // only way to receive the result.
        Request<TracksBean> request = new ApiRequest<TracksBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }


    /**
     * 获取绑定的腕表列表
     */
    public void getCardInfoList(Context context, Map<String, String> requestParams,
                                LocalProcessor<CardInfoListBean> localProcessor,
                                Response.Listener<CardInfoListBean> listener, Response.ErrorListener errorListener) {

        // Sends only userId, taken from the user of the given context rather than from
        // commonParams, so the list does not depend on which card is currently selected.
        VcomApi api = new VcomApi(ApiPath.CARD_INFO_LIST);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.put("userId", ProcessUtil.getUser(context).getUserId());

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        ApiRequest<CardInfoListBean> request = new ApiRequest<CardInfoListBean>(context, api, listener, errorListener) {

        };
        // The local processor is attached exactly as given before dispatch.
        request.setLocalProccessor(localProcessor);
        // This is the one call that passes the context to RequestManager along with the request;
        // all other methods use the single-argument form.
        RequestManager.doRequest(request, context);
    }

    /**
     * 上传图片
     */
    public void uploadPictures(Context context, Map<String, String> requestParams, Map<String, File> fileParams,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) throws VolleyError {
        // Posts a multipart body to the url_upload address resolved through BaseApi. It does not
        // use VcomApi, commonParams or a time_out value.
        UploadRequest request = new UploadRequest(BaseApi.getUrl(R.string.url_upload), listener, errorListener) {
            // Overrides Volley's request priority, so within the same queue an upload waits behind
            // normal- and high-priority requests.
            @Override
            public Priority getPriority() {
                // 上传采用低优先级
                return Priority.LOW;
            }
        };

        // Text fields are added as multipart parameters. A null map adds none.
        if (requestParams != null) {
            for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                request.addMultipartParam(entry.getKey(), entry.getValue());
            }
        }

        // Every file is added under the fixed part name "picture", so several files produce
        // several parts with that name. The map keys are not used as part names.
        if (fileParams != null) {
            for (Map.Entry<String, File> entry : fileParams.entrySet()) {
                File file = entry.getValue();
                // A null, missing or zero-length file throws VolleyError to the caller
                // synchronously, before anything is queued, but only when an error listener was
                // given. Files that passed the check earlier in the loop stay on a request that is
                // then never dispatched.
                if ((file == null || !file.exists() || file.length() <= 0) && errorListener != null) {
                    throw new VolleyError("音频文件不存在");
                }
                request.addFile("picture", file);
            }
        }
        // Reached only after the whole file loop has completed, so a throw above means nothing was
        // sent.
        RequestManager.doRequest(request);
    }

    /**
     * 设置缓存的cardId和userId
     */
    public void setCardId(String cardId) {
        // Stores the selected card so that every merging method sends it as cardId until the next
        // setCardId call. userId is refreshed at the same time, the same way getInstance does. A
        // null cardId is stored as given.
        commonParams.put("cardId", cardId);
        commonParams.put("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());
    }


    /**
     * 获取定位信息
     */
    public ApiRequest<LocInfoBean> getLocInfo(Context context, Map<String, String> requestParams,
                                              LocalProcessor<LocInfoBean> localProcessor,
                                              Response.Listener<LocInfoBean> listener, Response.ErrorListener errorListener) {

        // cardId is read from requestParams before the null check below, so callers must pass a
        // non-null map here. This value becomes the tag of the returned request and can differ
        // from the cardId cached in commonParams.
        String cardId = requestParams.get("cardId");

        VcomApi api = new VcomApi(ApiPath.LOC_INFO);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        // The request is kept in a typed local variable because it is configured further and
        // returned, unlike the plain Request used by the fire-and-forget methods.
        ApiRequest<LocInfoBean> request = new ApiRequest<LocInfoBean>(context, api, listener, errorListener) {

        };
        // The local processor is attached before dispatch, as in getCardInfoList.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        // The tag is set on the same object that was just queued. The request is returned so the
        // caller holds it together with that cardId tag.
        request.setTag(cardId);
        return request;
    }

    /**
     * 获取服务器存储轨迹
     */
    public void getHistoryTracks(Context context, Map<String, String> requestParams,
                                 Response.Listener<TracksBean> listener, Response.ErrorListener errorListener) {

        // Same merge-and-send steps as getTracks, but against HISTORY_TRACKS.
        VcomApi api = new VcomApi(ApiPath.HISTORY_TRACKS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<TracksBean> request = new ApiRequest<TracksBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 获取最新一条轨迹信息
     */
    public ApiRequest<LocInfoBean> getLatestLocInfo(Context context, Map<String, String> requestParams,
                                                    LocalProcessor<LocInfoBean> localProcessor,
                                                    Response.Listener<LocInfoBean> listener, Response.ErrorListener errorListener) {
        // Mirrors getLocInfo except for the LATEST_LOC_INFO path. It also needs a non-null
        // requestParams because cardId is read from it first.
        String cardId = requestParams.get("cardId");

        VcomApi api = new VcomApi(ApiPath.LATEST_LOC_INFO);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;


        ApiRequest<LocInfoBean> request = new ApiRequest<LocInfoBean>(context, api, listener, errorListener) {

        };
        // The local processor, the tag and the returned handle follow the same order as in
        // getLocInfo.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(cardId);
        return request;
    }

    /**
     * 获取公告信息
     */
    public void getNoticeList(Context context, Map<String, String> requestParams,
                              Response.Listener<NoticeListBean> listener, Response.ErrorListener errorListener) {

        // Fetches notices with the merged parameters. It has no local processor and returns
        // nothing.
        VcomApi api = new VcomApi(ApiPath.NOTICE_LIST);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<NoticeListBean> request = new ApiRequest<NoticeListBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 发布
     */
    public void postResult(Context context, Map<String, String> requestParams,
                           Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {

        // Posts to POST_RESULT. Its ResultBean reply type is shared with the save and submit
        // methods below.
        VcomApi api = new VcomApi(ApiPath.POST_RESULT);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }


    /**
     * 获取围栏
     */
    public void getCircleAreas(Context context, Map<String, String> requestParams,
                               LocalProcessor<CircleAreaListBean> localProcessor,
                               Response.Listener<CircleAreaListBean> listener, Response.ErrorListener errorListener) {

        // Fetches fence areas with the merged parameters and accepts a local processor, but unlike
        // getParams it does not return the request.
        VcomApi api = new VcomApi(ApiPath.CIRCLE_AREAS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        // A timeout of 1000 is a fifth of the 5000 used by every other VcomApi call, so this fetch
        // gives up sooner.
        api.time_out = 1000;

        ApiRequest<CircleAreaListBean> request = new ApiRequest<CircleAreaListBean>(context, api, listener, errorListener) {

        };
        // The local processor is attached, but no tag is set and the request is not returned.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
    }


    /**
     * 获取参数信息
     */
    public ApiRequest<ParamBean> getParams(Context context, Map<String, String> requestParams,
                                           LocalProcessor<ParamBean> localProcessor,
                                           Response.Listener<ParamBean> listener, Response.ErrorListener errorListener) {

        // As in getLocInfo, requestParams must be non-null because cardId is read from it for the
        // tag before the merge.
        String cardId = requestParams.get("cardId");

        VcomApi api = new VcomApi(ApiPath.PARAMS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        ApiRequest<ParamBean> request = new ApiRequest<ParamBean>(context, api, listener, errorListener) {

        };
        // The request is configured, queued, then tagged and returned, in the same order as the
        // other getters that take a LocalProcessor.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(cardId);
        return request;
    }

    /**
     * 提交设置
     */
    public void submitSettings(Context context, Map<String, String> requestParams,
                               Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // The caller's entries are sent alongside the common parameters and are not checked here.
        // The reply is parsed into ResultBean.
        VcomApi api = new VcomApi(ApiPath.SUBMIT_SETTINGS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }


    /**
     * 获取闹钟设置列表
     */
    public ApiRequest<ClockBean> getClock(Context context, Map<String, String> requestParams,
                                          LocalProcessor<ClockBean> localProcessor,
                                          Response.Listener<ClockBean> listener, Response.ErrorListener errorListener) {

        // Fetches clock settings. cardId is taken from requestParams for the tag, so the map must
        // be non-null.
        String cardId = requestParams.get("cardId");

        VcomApi api = new VcomApi(ApiPath.CLOCK);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        ApiRequest<ClockBean> request = new ApiRequest<ClockBean>(context, api, listener, errorListener) {

        };
        // The same processor, dispatch, tag and return steps as getParams.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(cardId);
        return request;

    }


    /**
     * 保存闹钟设置信息
     */
    public void saveClock(Context context, Map<String, String> requestParams,
                          Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {

        // Saves clock settings through SAVE_CLOCK. This is the write counterpart of getClock, but
        // without a local processor or a returned request.
        VcomApi api = new VcomApi(ApiPath.SAVE_CLOCK);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }


    /**
     * 获取重要事项
     */
    public ApiRequest<ImportantThingsBean> getImportantThings(Context context, Map<String, String> requestParams,
                                                              LocalProcessor<ImportantThingsBean> localProcessor,
                                                              Response.Listener<ImportantThingsBean> listener, Response.ErrorListener errorListener) {


        // Fetches important items for the card. The cardId read here again requires a non-null
        // requestParams.
        String cardId = requestParams.get("cardId");

        VcomApi api = new VcomApi(ApiPath.IMPORTANT_THINGS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        ApiRequest<ImportantThingsBean> request = new ApiRequest<ImportantThingsBean>(context, api, listener, errorListener) {

        };
        // The returned request is tagged with the requested cardId, which lets callers tell
        // requests for different cards apart.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(cardId);
        return request;
    }


    /**
     * 提交保存重要事件
     */
    public void saveImportantThings(Context context, Map<String, String> requestParams,
                                    Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {

        // The write counterpart of getImportantThings. It merges the parameters and replies with
        // ResultBean.
        VcomApi api = new VcomApi(ApiPath.SAVE_IMPORTANT_THINGS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }


    /**
     * 获取上下学时间段禁用功能参数
     */
    public ApiRequest<SchTimeForbidBean> getSchoolTimeForbid(Context context, Map<String, String> requestParams,
                                                             LocalProcessor<SchTimeForbidBean> localProcessor,
                                                             Response.Listener<SchTimeForbidBean> listener, Response.ErrorListener errorListener) {

        // Fetches the school-time restriction settings. It needs a non-null requestParams for the
        // cardId tag.
        String cardId = requestParams.get("cardId");

        VcomApi api = new VcomApi(ApiPath.SCHOOL_TIME_FORBID);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        ApiRequest<SchTimeForbidBean> request = new ApiRequest<SchTimeForbidBean>(context, api, listener, errorListener) {

        };
        // The same processor-then-dispatch-then-tag order as the other tagged getters.
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(cardId);
        return request;

    }


    /**
     * 获取面板登录用户对应关联的学生和联系人电话
     */
    public void getFamilyNumbers(Context context, Map<String, String> requestParams,
                                 Response.Listener<FamilyNumListBean> listener, Response.ErrorListener errorListener) {

        // Fetches family numbers with the merged parameters. No local processor is used.
        VcomApi api = new VcomApi(ApiPath.FAMILY_NUMBERS);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<FamilyNumListBean> request = new ApiRequest<FamilyNumListBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }

    /**
     * 获取电话白名单
     */
    public void getWhiteList(Context context, Map<String, String> requestParams,
                             Response.Listener<WhiteListListBean> listener, Response.ErrorListener errorListener) {

        // Reads the phone white list. submitWhiteList writes it through a separate path.
        VcomApi api = new VcomApi(ApiPath.WHITE_LIST);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<WhiteListListBean> request = new ApiRequest<WhiteListListBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }


    /**
     * 提交电话白名单
     */
    public void submitWhiteList(Context context, Map<String, String> requestParams,
                                Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Submits the white list. The entries must already be encoded into requestParams by the
        // caller, because this method only copies them.
        VcomApi api = new VcomApi(ApiPath.SUBMIT_WHITE_LIST);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }

    /**
     * 获取工作周静音规则
     */
    public void getMuteRules(Context context, Map<String, String> requestParams,
                             Response.Listener<MuteRulesListBean> listener, Response.ErrorListener errorListener) {

        // Reads the weekly mute rules into MuteRulesListBean.
        VcomApi api = new VcomApi(ApiPath.MUTE_RULES);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<MuteRulesListBean> request = new ApiRequest<MuteRulesListBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }


    /**
     * 提交工作周静音规则
     */
    public void submitMuteRules(Context context, Map<String, String> requestParams,
                                Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Submits mute rules through SUBMIT_MUTE_RULES and parses the reply into ResultBean.
        VcomApi api = new VcomApi(ApiPath.SUBMIT_MUTE_RULES);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }


    /**
     * 获取智能静音规则列表
     */
    public void getSilentRules(Context context, Map<String, String> requestParams,
                               Response.Listener<MuteRulesListBean> listener, Response.ErrorListener errorListener) {

        // Reads the silent rules from SILENT_RULES into the same MuteRulesListBean type that
        // getMuteRules uses.
        VcomApi api = new VcomApi(ApiPath.SILENT_RULES);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<MuteRulesListBean> request = new ApiRequest<MuteRulesListBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }


    /**
     * 提交智能静音规则
     */
    public void submitSilentRules(Context context, Map<String, String> requestParams,
                                  Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {

        // The write counterpart of getSilentRules, with the same merge and timeout.
        VcomApi api = new VcomApi(ApiPath.SUBMIT_SILENT_RULES);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }

    /**
     * 获取学生人数
     */
    public void getStudentNum(Context context, Map<String, String> requestParams,
                              Response.Listener<StudentNumBean> listener, Response.ErrorListener errorListener) {

        // Fetches the student count with the merged parameters.
        VcomApi api = new VcomApi(ApiPath.STUDENT_NUM);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<StudentNumBean> request = new ApiRequest<StudentNumBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);

    }

    /**
     * 绑定手机
     */
    public void bindStudentMobile(Context context, Map<String, String> requestParams,
                                  Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {

        // Builds the BIND_STUDENT_MOBILE call with its parameters coming from two sources.
        VcomApi api = new VcomApi(ApiPath.BIND_STUDENT_MOBILE);

        // The mobile number comes from CardInfoStore, not from requestParams.
        api.addParams("student_mobile", CardInfoStore.getInstance().getMobile(context));
        // userId is added directly here. The merge loop below also adds the userId from
        // commonParams, so that key is passed to addParams twice, and how it handles the repeat
        // decides what is sent.
        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        // After the two fixed parameters, the common and caller parameters are merged as in the
        // other methods. A student_mobile key in requestParams would also reach addParams a second
        // time.
        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        ApiRequest<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        // Parsed with CodeMessageParser2, as in replaceCard.
        request.setParser(new CodeMessageParser2());
        RequestManager.doRequest(request);
    }

    /**
     * 获取可监听接口
     */
    public void getMonitorState(Context context, Map<String, String> requestParams,
                                Response.Listener<MonitorStateBean> listener, Response.ErrorListener errorListener) {
        // Reads the monitor state. userId goes to addParams directly and again through the merged
        // map.
        VcomApi api = new VcomApi(ApiPath.MONITOR_STATE);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        // The reply is parsed into MonitorStateBean. No local processor or tag is used.
        Request<MonitorStateBean> request = new ApiRequest<MonitorStateBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 更改可监听接口
     */
    public void updateMonitorState(Context context, Map<String, String> requestParams,
                                   Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Changes the monitor state with the same doubled userId as getMonitorState, and the reply
        // is parsed into ResultBean.
        VcomApi api = new VcomApi(ApiPath.UPDATE_MONITOR_STATE);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 开启监听
     */
    public void enableMonitor(Context context, Map<String, String> requestParams,
                              Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Turns monitoring on. Its parameters are built the same way as in disableMonitor, and
        // only the path differs.
        VcomApi api = new VcomApi(ApiPath.ENABLE_MONITOR);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        // The reply type here is CodeMessage, but unlike bindStudentMobile no CodeMessageParser2
        // is set.
        Request<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 关闭监听
     */
    public void disableMonitor(Context context, Map<String, String> requestParams,
                               Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Turns monitoring off, matching enableMonitor except for the DISABLE_MONITOR path.
        VcomApi api = new VcomApi(ApiPath.DISABLE_MONITOR);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 开启提醒
     */
    public void enableNotify(Context context, Map<String, String> requestParams,
                             Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Turns notifications on. userId is added directly, then the merged parameters are added.
        VcomApi api = new VcomApi(ApiPath.ENABLE_NOTIFY);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        // CodeMessage reply with no parser set, as in enableMonitor.
        Request<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 关闭提醒
     */
    public void disableNotify(Context context, Map<String, String> requestParams,
                              Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Turns notifications off, matching enableNotify except for the path.
        VcomApi api = new VcomApi(ApiPath.DISABLE_NOTIFY);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 开启拦截
     */
    public void enableAlarm(Context context, Map<String, String> requestParams,
                            Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Turns blocking on. It uses the same parameter building and CodeMessage reply as the
        // other enable calls.
        VcomApi api = new VcomApi(ApiPath.ENABLE_ALARM);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 关闭拦截
     */
    public void disableAlarm(Context context, Map<String, String> requestParams,
                             Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Turns blocking off, the counterpart of enableAlarm.
        VcomApi api = new VcomApi(ApiPath.DISABLE_ALARM);

        api.addParams("userId", ProcessUtil.getUser(UxinApplication.getContext()).getUserId());

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<CodeMessage> request = new ApiRequest<CodeMessage>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 发送自由留言
     */
    public void submitFeedback(Context context, Map<String, String> requestParams,
                               Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Sends a free-text message. Any message fields come from requestParams, merged over the
        // common parameters.
        VcomApi api = new VcomApi(ApiPath.SUBMIT_FEEDBACK);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * Has the same shape as submitFeedback and differs only in the SUBMIT_REPORT path.
     */
    public void submitReport(Context context, Map<String, String> requestParams,
                             Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(ApiPath.SUBMIT_REPORT);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            for (String key : requestParams.keySet()) {
                allParams.put(key, requestParams.get(key));
            }
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        RequestManager.doRequest(request);
    }

    /**
     * 发送语音留言 (voiceUrl of the uploaded recording)
     */
    public void submitVoice(Context context, Map<String, String> requestParams,
                            Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Sends a voice message. Whatever requestParams carries is merged over commonParams and
        // sent.
        VcomApi api = new VcomApi(ApiPath.SUBMIT_VOICE);

        Map<String, String> allParams = new ArrayMap<String, String>();
        allParams.putAll(commonParams);
        if (null != requestParams) {
            // putAll gives the same result as the key-by-key loops elsewhere: caller values
            // overwrite common ones with equal keys.
            allParams.putAll(requestParams);
        }

        for (String key : allParams.keySet()) {
            api.addParams(key, allParams.get(key));
        }

        api.time_out = 5000;

        Request<ResultBean> request = new ApiRequest<ResultBean>(context, api, listener, errorListener) {

        };
        // Dispatched like the other submit calls, and the ResultBean reply arrives through the
        // listener.
        RequestManager.doRequest(request);
    }
}
