package com.obteria.macyandlarry.business.perform;

import android.support.v4.util.ArrayMap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.MessageApi;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.entity.TemplateContent;

import java.util.List;
import java.util.Map;

/**
 * 日常表现：草稿、评语模板与发送
 */
public class PerformModel {
    /** 日常表现的消息类型 */
    public static final int PERFORM_TYPE = 4;
    /** 好评、鼓励评语模板的类型 */
    public static final int POSITIVE_TEMPLATE_TYPE = 41;
    public static final int NEGATIVE_TEMPLATE_TYPE = 42;

    public MessageTheme loadDraft() {
        return new MessageThemeDao().findByType(PERFORM_TYPE);
    }

    public boolean saveDraft(MessageTheme theme) {
        return new MessageThemeDao().saveTheme(theme);
    }

    public List<TemplateContent> loadTemplates(int type) throws VolleyError {
        return com.obteria.macyandlarry.message.MessageApi.getTemplates(type);
    }

    /** 以通知消息发送给所选家长，评价类型（好评/鼓励）随内容发出 */
    public void send(MessageTheme theme, Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        Map<String, String> ext = theme.getExtensionList();
        if (ext == null) {
            ext = new ArrayMap<String, String>();
        }
        ext.put("feedback_type", theme.feedback_type);
        theme.setExtensionList(ext);
        SelectInfo selectInfo = theme.getSelect_info();
        Message message = new Message();
        message.content = theme.getContent();
        message.select_info = theme.send_info_json;
        message.message_type = theme.message_type;
        message.receiver_type = selectInfo == null ? 1 : selectInfo.getReceiveType();
        message.is_come = 0;
        message.is_read = 1;
        MessageApi.MessageReadReporter.sendMessage(UxinApplication.getContext(), false, message, listener, errorListener, null);
    }

    /** 发送成功后删除草稿 */
    public void clearDraft() {
        new MessageThemeDao().deleteUnsubmittedByType(PERFORM_TYPE);
    }
}
