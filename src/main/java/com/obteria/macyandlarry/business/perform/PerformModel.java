/*
 * Keeps the type 4 performance draft in MessageThemeDao, fetches comment templates of type 41 or
 * 42, and sends a theme. loadTemplates and send return their result directly and throw
 * VolleyError, so PerformPresenter calls them through runAsync.
 */
package com.obteria.macyandlarry.business.perform;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.message.FlowerApi;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.TemplateContent;

import java.util.List;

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

    /**
     * 以测评反馈（日常表现）发给所选家长；好评另以“送红花”分享到所选学生的班级圈
     */
    public Message send(MessageTheme theme, boolean positive) throws VolleyError {
        // receiver_id is rebuilt from the selection on every send, so any value set earlier is
        // replaced.
        theme.receiver_id = theme.getSelect_info().buildallUserIds();
        Message message = FlowerApi.sendToUnxin(theme);
        // The flower is sent only after sendToUnxin has returned; if that call throws, sendFlower
        // is never reached.
        if (positive) {
            FlowerApi.sendFlower(theme);
        }
        return message;
    }

    /** 发送成功后删除草稿 */
    public void clearDraft() {
        // Only unsubmitted themes of type 4 are deleted.
        new MessageThemeDao().deleteUnsubmittedByType(PERFORM_TYPE);
    }
}
