/*
 * Sends two kinds of message built from a MessageTheme. sendFlower rewrites the theme's text with
 * a red-flower header and shares it through MessageApi. sendToUnxin wraps the text in a nested
 * JSON payload and posts it as message type 20 to the theme's receiver ids. Both block until the
 * server answers.
 */
package com.obteria.macyandlarry.api.message;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.message.MessageApi;
import com.obteria.macyandlarry.api.parser.MessageParser;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.entity.BJQCodeMsg;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.utils.GsonUtil;

import java.util.Map;

public class FlowerApi extends BaseApi {

    /**
     * 说明：加上送红花前缀后发送
     */
    public static BJQCodeMsg sendFlower(MessageTheme theme) throws VolleyError {
        // The theme is changed in place before it is shared, so sending the same theme twice adds
        // the header twice.
        addFlowerPrefix(theme);
        return MessageApi.shareToBjq(theme);
    }


    public static Message sendToUnxin(MessageTheme theme) throws VolleyError {
        VcomApi temp = new VcomApi(getUrl(R.string.url_send_for_unxin));
        temp.addParams("sender_id", getUserId());
        temp.addParams("school_id", getSchoolId());
        // Only the user ids in theme.receiver_id are sent; the group id list goes out empty.
        temp.addParams("receiver_user_ids", theme.receiver_id);
        temp.addParams("receiver_group_ids", "");
        temp.addParams("receiver_type", "1");
        temp.addParams("message_type", 20);

        // If building the JSON fails, buildSendContent falls back to plain or empty text instead
        // of throwing.
        temp.addParams("text", buildSendContent(theme));
        RequestFuture future = RequestFuture.newFuture();
        SynRequest<Message> synRequest = new SynRequest<Message>(applicationContext, temp, future, new MessageParser()) {

        };

        return synRequest.getResult();

    }

    @NonNull
    private static void addFlowerPrefix(MessageTheme theme) {
        // With selected name N and text T, the result is "#送红花#N,今日被送小红花  T". getSelect_info()
        // must be non-null, or the name lookup throws.
        String temp = "#";
        temp += "送红花#";
        temp += theme.getSelect_info().getPerformSelectedName();

        temp += ",今日被送小红花  ";

        theme.text = temp + theme.text;
    }

    private static String buildSendContent(MessageTheme theme) {
        String text = "";
        try {
            BaseApi.getCurrentUser().getRealName();
            text = theme.text;
            // The inner map, carrying sub type 223 and the attachments, is serialized and nested
            // as json_text inside the outer map. The outer map is then serialized again, so the
            // payload holds JSON inside JSON.
            Map<String, Object> josnMap = new ArrayMap<String, Object>();
            Map<String, Object> contentMap = new ArrayMap<String, Object>();
            josnMap.put("subject", MessageTypeUtil.getFeedbackTitle(223));
            josnMap.put("sub_type", "223");
            josnMap.put("title", MessageTypeUtil.getFeedbackTitle(223));
            josnMap.put("content", text);
            josnMap.put("feedback_type", theme.feedback_type);
            josnMap.put("url", theme.getAttach_list());
            contentMap.put("subject", MessageTypeUtil.getFeedbackTitle(223));
            contentMap.put("content", text);
            contentMap.put("json_text", GsonUtil.toJson(josnMap));
            text = GsonUtil.toJson(contentMap);
        } catch (Exception e) {
            // On any exception the method returns whatever text held at that moment: empty if
            // theme.text had not been read yet, otherwise the plain theme text.
            e.printStackTrace();
        }
        return text;
    }


}
