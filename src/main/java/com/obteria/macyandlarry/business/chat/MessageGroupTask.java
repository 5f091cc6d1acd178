/*
 * Downloads the public message group for this task's messageType and stores its type-5 messages
 * locally, one row per detail entry. load fills the inherited groupInfo and messageDao. After the
 * base save, save stamps missing creation times and inserts each detail through RecommendTypeDao.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.database.RecommendTypeDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.StringUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MessageGroupTask extends MessageBaseTask {

    public MessageGroupTask(Context context, JSONObject jsonObject) {
        super(context, jsonObject);
    }

    @Override
    public boolean load() throws VolleyError {
        groupInfo = ThemeApi.queryPublicMessages(context, messageType);
        messageDao = new MessageDao();
        return groupInfo != null;
    }

    @Override
    public boolean save() {
        super.save();
        if (groupInfo != null && groupInfo.getMsgList() != null) {
            // One timestamp is taken for the whole batch, so every message missing created_at gets
            // the same value.
            String dateStr = StringUtil.getDateStrFromDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            RecommendTypeDao specialTypeDao = new RecommendTypeDao();
            for (Message message : groupInfo.getMsgList()) {
                if (TextUtils.isEmpty(message.getCreated_at())) {
                    message.setCreated_at(dateStr);
                }
                int insertCount = 0;

                // Only type 5, which getTypeTitle names as daily recommendations, is inserted
                // here. Messages of other types only get their created_at filled.
                if (StringUtil.parseInt(message.getMessage_type()) == 5) {
                    // 每条明细单独保存
                    List<Message.Detail> detailList = message.parseDetailList();
                    if (detailList != null) {
                        // A null or empty detail list returns false at once and skips every later
                        // message in the group.
                        if (detailList.size() == 0) {
                            return false;
                        }
                        for (int i = 0; i < detailList.size(); i++) {
                            Message.Detail detail = detailList.get(i);
                            // The same Message object is reused, so each insert sees only the
                            // current detail. After the loop the message still holds the last
                            // detail.
                            message.setDetail(detail);
                            long id = specialTypeDao.insert(context, message);
                            if (id < 0) {
                                insertCount = -1;
                            } else if (id == 0) {
                                insertCount += 0;
                            } else {
                                insertCount += 1;
                            }
                        }
                    } else {
                        return false;
                    }
                }
            }
        }

        // Reached only when no type-5 message had a null or empty detail list, so the result is
        // true whenever load succeeded.
        return groupInfo != null;
    }

}
