/*
 * Reads and writes LBS_Message rows in the current user's lbs database; each method fetches the
 * shared DatabaseHelper through the context it is given. getMessages pages newest first in SQL and
 * then reverses the page, so callers get it in chronological order.
 */
package com.valrivel.lbs.support.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.obteria.macyandlarry.entity.LBS_Message;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * 与学生卡的对话消息 (LBS_Message rows of the lbs database)
 */
public class MessageDao {

    public MessageDao(Context context) {
        // Only opens or reuses the shared database; nothing is kept in a field.
        DatabaseHelper.getInstance(context);
    }

    /**
     * One page of this card's messages, oldest first; offset counts back from the newest.
     */
    public List<LBS_Message> getMessages(Context context, String cardId, int offset, int size) throws SQLException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        QueryBuilder<LBS_Message, String> builder = db.getQueryBuilder(LBS_Message.class);
        builder.orderBy("created_at", false).offset(offset).limit(size).where().eq("card_id", new SelectArg(cardId));
        List<LBS_Message> page = db.queryList(LBS_Message.class, builder);
        // Example: offset 0 and size 20 fetch the 20 newest, newest first; reversing puts them
        // oldest first.
        Collections.reverse(page);
        return page;
    }

    public boolean saveMessage(Context context, LBS_Message msg) {
        try {
            // True only when insertOrUpdate reports a changed row; a runtime failure is printed
            // and gives false.
            return DatabaseHelper.getInstance(context).insertOrUpdate(LBS_Message.class, msg) > 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void updateSendState(Context context, String messageId, String state) {
        RuntimeExceptionDao dao = DatabaseHelper.getInstance(context).getDao(LBS_Message.class);
        dao.executeRaw("UPDATE LBS_Message SET send_state = ? WHERE message_id = ?", state, messageId);
    }

    public boolean messageExists(Context context, String messageId) {
        RuntimeExceptionDao dao = DatabaseHelper.getInstance(context).getDao(LBS_Message.class);
        return dao.idExists(messageId);
    }
}
