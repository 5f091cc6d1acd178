/*
 * Builds and sends the server requests used for homework and notices: loading online homework,
 * previews, course chapters and notice lists, uploading pictures, sending homework, and querying
 * unread readers and homework status. Most methods are asynchronous. Each one fills a fresh
 * VcomApi with parameters, wraps it in a VCRequest or GsonRequest with a parser, and passes it to
 * RequestManager, which answers through the given listeners. fetchHomeworkStatus is the only
 * exception: it uses a SynRequest and returns its result directly. The two reminder senders first
 * build the reminder text from the current user's real name, then nest a serialized JSON map
 * inside another JSON map as the message content.
 */
package com.obteria.macyandlarry.message;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.parser.CourseChapterParser;
import com.obteria.macyandlarry.api.parser.HomeworkParser;
import com.obteria.macyandlarry.api.parser.HomeworkPreviewParser;
import com.obteria.macyandlarry.api.parser.OnlineHomeworkParser;
import com.obteria.macyandlarry.api.parser.ResourcesFromPCParser;
import com.obteria.macyandlarry.api.send.FileUploader;
import com.obteria.macyandlarry.api.MessageApi.MessageReadReporter;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.config.ApiUrl;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.CourseChapterContent;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.HWContentStatus;
import com.obteria.macyandlarry.entity.HWOnlineNewContent;
import com.obteria.macyandlarry.entity.HWPreviewContent;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ResourcesFromPC;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.entity.UnReadInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.SubjectHelper;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.GsonRequest;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.common.utils.DateUtil;
import com.valrivel.common.utils.GsonUtil;

import java.io.File;
import java.util.Map;

/**
 * 消息接口
 * 
 */
public class HomeworkMessageApi extends BaseApi {

    /**
     * 获取在线作业
     * 
     * @param context
     * @param response
     * @param errorListener
     */
    public static void loadOnlineHomework(Context context, Response.Listener<HWOnlineNewContent> response, Response.ErrorListener errorListener) {
        // This endpoint uses the online base URL. It always asks for the first page only, with
        // start 0 and limit 10, keyed by the current user's register name.
        VcomApi api = new VcomApi(getOnlineUrl(R.string.url_get_online_hw));
        api.addParams("username", getCurrentUser().getRegisterName());
        api.addParams("start", 0);
        api.addParams("limit", 10);
        VCRequest<HWOnlineNewContent> request = new VCRequest<HWOnlineNewContent>(context, api, response, errorListener, new OnlineHomeworkParser());

        RequestManager.doRequest(request, context);
    }

    /**
     * 获取作业预览
     * 
     * @param ut
     * @param context
     * @param response
     * @param errorListener
     */
    public static void loadHomeworkPreview(String ut, Context context, Response.Listener<HWPreviewContent> response, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getPreviewUrl(R.string.url_get_preview_hw));
        api.addParams("ut", ut);
        VCRequest<HWPreviewContent> request = new VCRequest<HWPreviewContent>(context, api, response, errorListener, new HomeworkPreviewParser());
        RequestManager.doRequest(request, context);
    }

    /**
     * 获取课程章节
     * 
     * @param context
     * @param response
     * @param errorListener
     */
    public static void loadCourseChapters(Context context, Response.Listener<CourseChapterContent> response, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getOnlineUrl(R.string.url_get_corse_info));
        // The user is resolved from the passed context through ProcessUtil rather than through
        // getCurrentUser as in loadOnlineHomework.
        api.addParams("username", ProcessUtil.getUser(context).getRegisterName());
        VCRequest<CourseChapterContent> request = new VCRequest<CourseChapterContent>(context, api, response, errorListener, new CourseChapterParser());
        RequestManager.doRequest(request, context);
    }

    /**
     * 按消息类型获取资源
     * 
     * @param response
     * @param errorListener
     */
    public static void loadNoticeList(Context context, int page_size, int message_type, int type, Response.Listener<ResourcesFromPC> response,
            Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getApiUrl(R.string.url_get_tzts));
        // The sender id serves as the user_id, and the remaining filters are passed through
        // unchanged from the caller.
        api.addParams("user_id", getSenderId());
        api.addParams("page_size", page_size);
        api.addParams("message_type", message_type);
        api.addParams("type", type);
        VCRequest<ResourcesFromPC> request = new VCRequest<ResourcesFromPC>(context, api, response, errorListener, new ResourcesFromPCParser());
        RequestManager.doRequest(request, context);
    }

    // region send home work
    /**
     * 上传图片 是异步接口
     * 
     * @param path
     * @param response
     * @param errorListener
     */
    private static void uploadPictureFile(Context context, String path, Response.Listener<String> response, Response.ErrorListener errorListener) {
        // Any exception thrown while building the file map or starting the upload is caught and
        // delivered to errorListener as a VolleyError. The caller therefore sees failures only
        // through the listener, and errorListener must not be null.
        try {

            File file = new File(path);
            // The upload carries a single entry under the key "picture", and null is passed as
            // FileUploader's second argument.
            Map<String, File> fileMap = new ArrayMap<>();
            fileMap.put("picture", file);
            FileUploader.upload(context, null, fileMap, response, errorListener);
        }
        catch (Exception e) {
            e.printStackTrace();
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * 上传图片 是异步接口
     * 
     * @param path
     * @param response
     * @param errorListener
     */
    public static void uploadPicture(String path, Response.Listener<String> response, Response.ErrorListener errorListener) {
        // The shared application context is used, so callers need not hold a Context.
        uploadPictureFile(applicationContext, path, response, errorListener);
    }

    /**
     * 发送作业
     * 
     * @param content
     * @param response
     * @param errorListener
     */
    public static void sendHomework(HWContent content, Response.Listener<HWContent> response, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(getApiUrl(R.string.url_send_homework));
        // 1 个性化推送, 0 不需要
        api.addParams("is_individuation", PreferencesUtils.getBoolean(applicationContext, getCurrentUser().getUserId() + "individuation_sms", false) ? 1 : 0);
        api.addParams("sender_id", getSenderId());
        api.addParams("school_id", getSchoolId());

        // Receivers are sent only as individual user ids built from the selection. The group id
        // list is always empty, and receiver_type is fixed at "1".
        api.addParams("receiver_user_ids", content.getSelect_info().buildUserIds());
        api.addParams("receiver_group_ids", "");
        api.addParams("receiver_type", "1");

        api.addParams("message_type", content.message_type);
        api.addParams("text", content.getContent());
        api.addParams("subject", content.subject);
        VCRequest<HWContent> request = new VCRequest<HWContent>(applicationContext, api, response, errorListener, new HomeworkParser()) {

        };
        RequestManager.doRequest(request);
    }
    // endregion
    // region query
    /**
     * 获取未读人员信息
     * 
     * @param message_id
     * @param start
     * @param page_size
     * @param response
     * @param errorListener
     */
    public static void loadUnreadInfo(String message_id, int start, int page_size, Response.Listener<UnReadInfo> response, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(ApiUrl.UNREAD_INFO);
        api.addParams("message_id", message_id);
        api.addParams("start", start);
        api.addParams("page_size", page_size);
        // A plain GsonRequest is used with no explicit parser; the start and page_size values page
        // through the unread readers.
        GsonRequest<UnReadInfo> gsonRequest = new GsonRequest<UnReadInfo>(applicationContext, api, response, errorListener) {};
        RequestManager.doRequest(gsonRequest, applicationContext);
    }
    // endregion

    // region status
    /**
     * 查询作业状态
     * 
     * @param message_ids
     * @return
     * @throws VolleyError
     */
    public static HWContentStatus fetchHomeworkStatus(String message_ids) throws VolleyError {
        // Teachers get no user_id parameter at all. A parent sends the student-and-parent ids
        // filtered by FriendDao, falling back to the parent's own id when that filter returns an
        // empty or null string. Any other non-teacher user sends their own id.
        VcomApi api = new VcomApi(ApiUrl.MESSAGE_STATUS);
        api.addParams("message_ids", message_ids);
        User user = ProcessUtil.getUser(UxinApplication.getContext());
        if (!user.isTeacher()) {
            if (user.isParent()) {
                FriendDao studentAndParentDao = new FriendDao();
                String filterStudentAndParentIds = studentAndParentDao.filterStudentAndParentIds(UxinApplication.getContext(), user.getUserId());
                if (!TextUtils.isEmpty(filterStudentAndParentIds)) {
                    api.addParams("user_id", filterStudentAndParentIds);
                }
                else {
                    api.addParams("user_id", user.getUserId());
                }

            }
            else {
                api.addParams("user_id", user.getUserId());
            }
        }
        // The result is returned from getResult rather than through a listener, and a VolleyError
        // from the request propagates to the caller.
        RequestFuture<HWContentStatus> future = RequestFuture.newFuture();
        SynRequest<HWContentStatus> request = new SynRequest<HWContentStatus>(UxinApplication.getContext(), api, future) {};
        return request.getResult();
    }
    // endregion

    // region remind
    private static String buildHomeworkReminderText(HWContent content) {
        // result stays empty until the template is assigned. If DateUtil.convert, SubjectHelper or
        // getCurrentUser throws, the method returns "". If only String.format throws, it returns
        // the unformatted template instead.
        String result = "";
        try {
            // The creation time is converted from "yyyy-MM-dd HH:mm:ss" to a Chinese
            // year-month-day form, and the subject code becomes its description for the first two
            // placeholders.
            String timeStr = DateUtil.convert(content.create_at, "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日");
            String subjectDes = SubjectHelper.getDes(content.subject);
            String teacherName = getCurrentUser().getRealName();
            // 您好，您有%s的%s作业尚未提交,请及时提交,%s老师
            result = "您好，您有%s的%s作业尚未提交,请及时提交,%s老师";
            return String.format(result, timeStr, subjectDes, teacherName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String buildUnreadMessageText(MessageTheme theme) {
        // The template has one placeholder, filled with the current user's real name. If
        // getCurrentUser or getRealName throws, the method returns ""; if only the format step
        // fails, it returns the raw template.
        String result = "";
        try {
            User currentUser = getCurrentUser();
            String name = currentUser.getRealName();
            result = "您好，您有一个通知未读,请及时阅读,%s老师";
            return String.format(result, name);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 提醒未提交作业的家长
     * 
     * @param content
     * @param response
     * @param errorListener
     */
    public static void sendHomeworkReminder(HWContent content, Response.Listener<Message> response, Response.ErrorListener errorListener) {
        // content_map and json_map repeat the same reminder fields: the type-6 title, sub_type 9,
        // and the homework message_id as remindid. json_map also adds empty feedback_type and
        // subject and a url of "[]". json_map is serialized into content_map's json_text, so
        // msg.content holds a JSON string nested inside JSON.
        String text_content = buildHomeworkReminderText(content);
        Message msg = new Message();
        Map<String, Object> content_map = new ArrayMap<String, Object>();
        content_map.put("subject", MessageTypeUtil.getTypeTitle(6));
        content_map.put("content", text_content);
        content_map.put("sub_type", 9);
        content_map.put("title", MessageTypeUtil.getTypeTitle(6));
        content_map.put("remindid", content.message_id);
        Map<String, Object> json_map = new ArrayMap<String, Object>();
        json_map.put("title", MessageTypeUtil.getTypeTitle(6));
        json_map.put("remindid", content.message_id);
        json_map.put("feedback_type", "");
        json_map.put("content", text_content);
        json_map.put("url", "[]");
        json_map.put("sub_type", 9);
        json_map.put("subject", "");
        content_map.put("json_text", GsonUtil.toJson(json_map));
        msg.content = GsonUtil.toJson(content_map);
        // Only the parents who have not submitted are selected, and the receiver type is taken
        // from that selection rather than set by hand.
        SelectInfo selectInfo = new SelectInfo();
        selectInfo.user_set = content.getNoSubmitParentList();
        msg.select_info = GsonUtil.toJson(selectInfo);
        // The message is sent as type 6 with is_come 0 and is_read 1. It is then handed to
        // MessageReadReporter.sendMessage with a true flag and a null last argument.
        msg.message_type = 6;
        msg.receiver_type = selectInfo.getReceiveType();
        msg.is_come = 0;
        msg.is_read = 1;
        MessageReadReporter.sendMessage(UxinApplication.getContext(), true, msg, response, errorListener, null);
    }

    /**
     * 提醒未读通知
     * 
     * @param theme
     * @param response
     * @param errorListener
     */
    public static void sendThemeReminder(MessageTheme theme, Response.Listener<Message> response, Response.ErrorListener errorListener) {
        // This builds the same nested content as sendHomeworkReminder, but sub_type comes from the
        // theme's message_type and remindid from the theme id. No receiver selection is built
        // here; the server is given only the message_id, sender_id and text.
        String text_content = buildUnreadMessageText(theme);
        Message msg = new Message();
        Map<String, Object> content_map = new ArrayMap<String, Object>();
        content_map.put("subject", MessageTypeUtil.getTypeTitle(6));
        content_map.put("content", text_content);
        content_map.put("sub_type", theme.message_type);
        content_map.put("title", MessageTypeUtil.getTypeTitle(6));
        content_map.put("remindid", theme.id);
        Map<String, Object> json_map = new ArrayMap<String, Object>();
        json_map.put("title", MessageTypeUtil.getTypeTitle(6));
        json_map.put("remindid", theme.id);
        json_map.put("feedback_type", "");
        json_map.put("content", text_content);
        json_map.put("url", "[]");
        json_map.put("sub_type", theme.message_type);
        json_map.put("subject", "");
        content_map.put("json_text", GsonUtil.toJson(json_map));
        msg.message_id = theme.id;
        msg.content = GsonUtil.toJson(content_map);
        VcomApi api = new VcomApi(ApiUrl.REMIND_THEME);
        // The timeout is set to 25000 on this VcomApi alone, since a new one is built for each
        // call.
        api.time_out = 25000;
        api.addParams("message_id", msg.message_id);
        api.addParams("sender_id", getSenderId());
        api.addParams("text", msg.content);
        GsonRequest<Message> request = new GsonRequest<Message>(applicationContext, api, response, errorListener) {};
        RequestManager.doRequest(request, applicationContext);
    }
    // endregion
}
