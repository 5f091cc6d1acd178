/*
 * Updates local read and marking state for the message ids in a payload, in one of two modes
 * chosen by the read flag. load parses the ids. save then updates homework content through
 * HwContentDao and theme marking through MessageThemeDao. In read mode each payload id is first
 * translated to a message id through the theme table; otherwise the raw ids are used directly.
 */
package com.obteria.macyandlarry.business.chat;

import android.content.Context;
import android.text.TextUtils;

import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageThemeDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReadStateTask extends BaseTask {

    private final boolean read;
    private List<String> messageIds;

    public ReadStateTask(Context c, JSONObject jsonObject, boolean read) {
        super(c, jsonObject);
        this.read = read;
    }

    @Override
    public boolean load() {
        messageIds = parseMessageIds(payload);
        return messageIds != null;
    }

    /**
     * Ids with no stored message id are skipped. The update call runs even when the list ends up
     * empty.
     */
    private void markAsRead(MessageThemeDao database) {
        List<String> requestIds = new ArrayList<>();
        for (int i = 0; i < messageIds.size(); i++) {
            String id = database.getMessageId(messageIds.get(i));
            if (!TextUtils.isEmpty(id)) {
                requestIds.add(id);
            }
        }

        new HwContentDao().updateReadStatusByIds(requestIds.toArray(new String[0]), 0);
    }

    @Override
    public boolean save() {
        try {
            if (messageIds != null) {
                MessageThemeDao database = new MessageThemeDao();
                HwContentDao hwContentDao = new HwContentDao();
                if (read) {
                    markAsRead(database);
                } else {
                    new HwContentDao().updateReadStatusByIds(parseMessageIdArray(payload), 0);
                }

                for (int i = 0; i < messageIds.size(); i++) {
                    String messageId = messageIds.get(i);
                    if (read) {
                        // The theme is marked under its own id before messageId is replaced by the
                        // looked-up message id, so this order matters.
                        database.markMarkingNoNote(messageId);
                        messageId = database.getMessageId(messageId);
                        // An id with no stored message id skips markCorrectedOnly.
                        if (TextUtils.isEmpty(messageId)) {
                            continue;
                        }
                    } else {
                        database.markAllMarking(messageId);
                    }
                    hwContentDao.markCorrectedOnly(messageId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even if a DAO call threw; the exception is only printed.
        return true;
    }
}
