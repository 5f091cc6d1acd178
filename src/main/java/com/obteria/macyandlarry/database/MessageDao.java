/*
 * Stores, queries, counts, flags and deletes rows of the Message table in the app's AppDatabase,
 * mostly through ORMLite query, update and delete builders and in a few places through raw SQL on
 * the writable SQLiteDatabase. Builder-based methods get their builders from the dbManager
 * reference taken in the constructor. They build a Where clause from column comparisons on
 * message_type, is_read, is_come, send_state and the sender, receiver and group ids, then hand the
 * builder back to AppDatabase to run. Methods that depend on the logged-in user fetch it from
 * ProcessUtil on each call. getMessageThreads chains private helpers: a distinct-id query feeds
 * per-id latest-message queries, the newest row from queryNotifications is appended, the list is
 * sorted and a fixed entry is put in front. Most failures are printed and turned into false, 0, -1
 * or null, so callers receive a sentinel value instead of an exception.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.SignedItem;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state besides dbManager; every call reads the rows and, where needed, the current user
 * afresh, so results reflect the table at call time.
 */
public class MessageDao {

    /**
     * Set once in the constructor. Builder-based methods use it, while several raw-SQL methods
     * call AppDatabase.getInstance with the Context they are given instead.
     */
    private AppDatabase dbManager = null;

    public MessageDao() {
        // Uses the application context, so construction needs no Context argument from the caller.
        dbManager = AppDatabase.getInstance(UxinApplication.getContext());
    }

    /**
     * The result is true when AppDatabase.insert reports a positive count.
     */
    public boolean insertMessage(Context context, Message message) {
        int success = dbManager.insert(Message.class, message);
        return success > 0;
    }

    public boolean deleteByMessageId(Context context, String messageId) {
        try {
            // message_id is matched exactly, so every row sharing that id is removed, duplicates
            // included.
            DeleteBuilder delBuilder = dbManager.getDao(Message.class).deleteBuilder();
            delBuilder.where().eq("message_id", messageId);

            // True when at least one row was deleted; zero rows and an SQLException both give
            // false.
            int result = dbManager.delete(Message.class, delBuilder);
            if (result > 0) {
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Batch insert of the whole list; true when AppDatabase.insert reports a positive count.
     */
    public boolean insertMessages(List<Message> messages) {
        int success = dbManager.insert(Message.class, messages);
        return success > 0;
    }

    /**
     * Counts unread rows (is_read 0) whose message_type is 1, 6, 7, 12 or 13.
     */
    public long countUnreadForRole() {
        User user = ProcessUtil.getUser(UxinApplication.getContext());
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);

        try {
            Where where = queryBuilder.where();
            // All three role branches build the identical filter. The catch takes any Exception,
            // so a failure while building the clause or counting makes the method return 0.
            if (user.isTeacher()) {
                where.and(where.eq("is_read", 0), where.or(where.eq("message_type", 1),
                        where.eq("message_type", 6), where.eq("message_type", 12),
                        where.eq("message_type", 13), where.eq("message_type", 7)));
            } else if (user.isStudent()) {
                where.and(where.eq("is_read", 0), where.or(where.eq("message_type", 1),
                        where.eq("message_type", 6), where.eq("message_type", 12),
                        where.eq("message_type", 13), where.eq("message_type", 7)));
            } else {
                where.and(where.eq("is_read", 0), where.or(where.eq("message_type", 1),
                        where.eq("message_type", 6), where.eq("message_type", 12),
                        where.eq("message_type", 13), where.eq("message_type", 7)));
            }
            return queryBuilder.countOf();
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Counts unread rows of every message_type outside an exclusion list. Parents exclude 5, 8, 9,
     * 10, 11, 16, 18 and 20; other users exclude the same set without 20, so type 20 rows count
     * only for non-parents.
     */
    public long countUnreadMessages() {
        User user = ProcessUtil.getUser(UxinApplication.getContext());
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        try {
            Where where = queryBuilder.where();
            if (user.isParent()) {
                //家长
                where.and(where.ne("message_type", 5),
                        where.ne("message_type", 10),
                        where.ne("message_type", 9),
                        where.ne("message_type", 18),
                        where.ne("message_type", 16),
                        where.ne("message_type", 8),
                        where.ne("message_type", 20),
                        where.ne("message_type", 11));
            } else {
                //老师和学生
                where.and(where.ne("message_type", 5),
                        where.ne("message_type", 10),
                        where.ne("message_type", 9),
                        where.ne("message_type", 18),
                        where.ne("message_type", 16),
                        where.ne("message_type", 8),
                        where.ne("message_type", 11));
            }

            where.and();
            where.eq("is_read", 0);
            // The trailing and() joins the exclusion clause with is_read 0, so only unread rows
            // are counted. Example: a non-parent with unread rows of types 1, 20 and 5 gets 2.
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Both message_id and message_type must match, so the same message_id stored under another
     * type is not returned.
     */
    public Message findByMessageIdAndType(String messageId, int messageType) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        try {
            Where where = queryBuilder.where();
            where.eq("message_id", messageId);
            where.and();
            where.eq("message_type", messageType);

            // The query runs through AppDatabase.getInstance rather than dbManager. A null result
            // or an SQLException both make the method return null.
            Message message = (Message) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(Message.class, queryBuilder);

            if (message != null) {
                return message;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds a row in send_state 4 for one chat. For a group, that is any such row with that
     * group_id. For a one-to-one chat, it is only a row the local user sent to senderId that has
     * no group_id.
     */
    public String getPendingContent(Context context, String senderId, String groupId) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        User user = ProcessUtil.getUser(context);
        String localUserId = user.getUserId();

        try {
            Where where = queryBuilder.where();

            // Group or p2p chat target
            if (!TextUtils.isEmpty(groupId)) {
                where.eq("group_id", groupId);
            } else {
                where.isNull("group_id");
                where.and();

                where.eq("sender_id", localUserId).and().eq("receiver_id", senderId);
            }

            // Message state is sending
            where.and();
            where.eq("send_state", "4");

            // No ordering is set, so when several rows match, the content returned is from
            // whichever row the database yields first. Null means no row matched or the query
            // failed.
            List<Message> messageList = queryBuilder.query();
            if (messageList != null && !messageList.isEmpty()) {
                return messageList.get(0).content;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns rows of types 6, 7, 12 and 13 that have is_come 1, newest created_at first.
     */
    public List<Message> queryNotifications(Integer pageSize, int pageNum, int offset) {
        List<Message> messageList = new ArrayList<Message>();
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);

        try {
            Where where = queryBuilder.where();
            Where first;
            Where second;
            Where[] others;
            // Both role branches pick the same four types. first and second fill the two fixed
            // parameters of Where.or, and the rest go in its varargs array.
            if (ProcessUtil.getUser(UxinApplication.getContext()).isTeacher()) {
                first = where.eq("message_type", 6);
                second = where.eq("message_type", 13);
                others = new Where[]{where.eq("message_type", 7), where.eq("message_type", 12)};
            } else {
                first = where.eq("message_type", 6);
                second = where.eq("message_type", 13);
                others = new Where[]{where.eq("message_type", 7), where.eq("message_type", 12)};
            }
            where.or(first, second, others);
            where.and();
            where.eq("is_come", 1);

            queryBuilder.orderBy("created_at", false);
            // The LIMIT comes from the offset argument and the OFFSET from pageNum. Example:
            // getMessageThreads passes (6, 0, 1), giving LIMIT 1 OFFSET 0, which is the single
            // newest matching row.
            queryBuilder.limit(offset);
            queryBuilder.offset(pageNum);

            // On SQLException the empty list created above is returned, not null.
            messageList = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();

        }
        return messageList;
    }

    /**
     * Counts unread rows of exactly one message_type. A failure also yields 0, the same result as
     * having no unread rows.
     */
    public long countUnreadByType(int type) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        try {
            Where where = queryBuilder.where();
            where.eq("is_read", 0);
            where.and();
            where.eq("message_type", type);

            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sets is_read_static to 1 on every row with this message_id; failures are only printed.
     */
    public void markStaticRead(Context context, String message_id) {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();
        try {
            Where where = updateBuilder.updateColumnValue("is_read_static", 1).where();
            where.eq("message_id", message_id);
            updateBuilder.setWhere(where);

            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a chat's rows in send_state 4 with bound raw SQL. For a group it matches by
     * group_id; otherwise it matches the one-to-one rows the local user sent to recive_user_id.
     * The selection mirrors getPendingContent, so after this call that method returns null for the
     * same chat.
     */
    public void deleteSentMessages(Context context, String recive_user_id, String group_id) {
        try {
            SQLiteDatabase db = AppDatabase.getInstance(context).getWritableDatabase();
            if (!TextUtils.isEmpty(group_id)) {
                db.execSQL("delete  from MESSAGE where group_id=? and send_state='4'", new Object[]{group_id});
            } else {
                db.execSQL("delete from MESSAGE where group_id is null and sender_id=? and receiver_id=? and send_state='4'",
                        new Object[]{ProcessUtil.getUser(context).getUserId(), recive_user_id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public long deleteByGroupId(Context context, String groupId) {
        // Returns -1 for a null or empty groupId and on SQLException; otherwise it returns the row
        // count that AppDatabase.delete reports.
        if (TextUtils.isEmpty(groupId)) {
            return -1;
        }

        DeleteBuilder deleteBuilder = dbManager.getDao(Message.class).deleteBuilder();

        try {
            Where where = deleteBuilder.where();
            where.eq("group_id", groupId);

            return dbManager.delete(Message.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Gets the newest unread row of one type: it sorts by created_at descending, skips 0 rows and
     * takes 1.
     */
    public Message findLatestUnreadByType(int type) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        try {
            Where where = queryBuilder.where();
            where.eq("is_read", 0);
            where.and();
            where.eq("message_type", type);
            queryBuilder.orderBy("created_at", false);
            queryBuilder.offset(0);
            queryBuilder.limit(1);
            List messages = AppDatabase.getInstance(UxinApplication.getContext()).queryList(Message.class, queryBuilder);
            // An empty result list yields null, as does an SQLException.
            if (messages.size() == 0) {
                return null;
            }

            return (Message) messages.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the thread list. It holds the latest one-to-one message per partner id, the latest
     * group message per group id and at most one row from queryNotifications. These are sorted,
     * and the fixed entry is put first.
     */
    public List<Message> getMessageThreads() {
        List<Message> messageList = new ArrayList<Message>();
        try {
            // Distinct ids of every chat partner and group, ordered by time
            String sql_query_latest_thread = "SELECT DISTINCT THREAD_ID FROM "
                    + "("
                    + "SELECT DISTINCT SENDER_ID AS THREAD_ID,CREATED_AT  FROM MESSAGE WHERE  GROUP_ID IS NULL"
                    + " UNION "
                    + "SELECT DISTINCT RECEIVER_ID AS THREAD_ID,CREATED_AT  FROM MESSAGE WHERE  GROUP_ID IS NULL"
                    + " UNION "
                    + "SELECT DISTINCT GROUP_ID AS THREAD_ID,CREATED_AT  FROM MESSAGE WHERE  GROUP_ID IS NOT NULL "
                    + " ORDER BY CREATED_AT)";

            // The id query unions sender and receiver ids of non-group rows with the group ids of
            // group rows, and the outer DISTINCT keeps each id once. For the one-to-one helper,
            // each id is bound to both SENDER_ID and RECEIVER_ID, and only types below 5 qualify;
            // the concatenation yields the literal MESSAGE_TYPE<5.
            messageList.addAll(queryLatestThreadMessages(sql_query_latest_thread,
                    "SELECT * FROM MESSAGE  WHERE (SENDER_ID=? OR  RECEIVER_ID=?)  AND GROUP_ID IS NULL  AND MESSAGE_TYPE<" + 5 + " ORDER BY CREATED_AT DESC LIMIT 1"));
            // The same id list goes to the group helper, which matches GROUP_ID only. A partner id
            // finds no group row here, and a group id finds no one-to-one row above, unless two id
            // strings coincide.
            messageList.addAll(queryLatestGroupMessages(sql_query_latest_thread,
                    "SELECT * FROM MESSAGE WHERE GROUP_ID=?  AND MESSAGE_TYPE<" + 5 + " ORDER BY CREATED_AT DESC LIMIT 1"));

            //查询最新的通知信息
            List<Message> noticeMessages = queryNotifications(6, 0, 1);
            if (noticeMessages != null) {
                // Adds the single newest arrived row of types 6, 7, 12 or 13 as its own thread
                // entry.
                messageList.addAll(noticeMessages);
            }

            if (messageList.size() > 0) {
                // Order comes from Message's own compareTo. The sort runs before the fixed entry
                // is added, so that entry is never moved from the front.
                Collections.sort(messageList);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        // This runs outside the try, so even when a query above throws, the result still starts
        // with the fixed entry; an empty table yields a one-element list.
        messageList.addAll(0, defaultMessageList());
        return messageList;
    }

    @NonNull
    private Message messageFromCursor(Cursor cursor) {
        Message messageItem = new Message();
        messageItem.id = cursor.getInt(cursor.getColumnIndex("id"));
        messageItem.content = cursor.getString(cursor.getColumnIndex("content"));
        messageItem.created_at = cursor.getString(cursor.getColumnIndex("created_at"));
        messageItem.sender_id = cursor.getString(cursor.getColumnIndex("sender_id"));
        messageItem.receiver_id = cursor.getString(cursor.getColumnIndex("receiver_id"));
        messageItem.group_id = cursor.getString(cursor.getColumnIndex("group_id"));
        messageItem.message_type = cursor.getInt(cursor.getColumnIndex("message_type"));
        messageItem.message_id = cursor.getString(cursor.getColumnIndex("message_id"));
        messageItem.audio_path = cursor.getString(cursor.getColumnIndex("audio_path"));
        messageItem.is_come = cursor.getInt(cursor.getColumnIndex("is_come"));
        messageItem.is_read = cursor.getInt(cursor.getColumnIndex("is_read"));
        messageItem.is_read_static = cursor.getInt(cursor.getColumnIndex("is_read_static"));
        messageItem.is_sign = cursor.getInt(cursor.getColumnIndex("is_sign"));
        messageItem.is_all_read = cursor.getInt(cursor.getColumnIndex("is_all_read"));
        messageItem.send_state = cursor.getInt(cursor.getColumnIndex("send_state"));
        messageItem.source_image_url = cursor.getString(cursor.getColumnIndex("source_image_url"));
        messageItem.thumb_image_url = cursor.getString(cursor.getColumnIndex("thumb_image_url"));
        messageItem.select_info = cursor.getString(cursor.getColumnIndex("select_info"));
        messageItem.audio_length = cursor.getString(cursor.getColumnIndex("audio_length"));
        messageItem.receiver_type = cursor.getInt(cursor.getColumnIndex("receiver_type"));

        return messageItem;
    }

    /**
     * Runs sql_query_message once per distinct thread id, binding the id twice, and collects every
     * returned row. With the LIMIT 1 query, that is at most one row per id.
     */
    private List<Message> queryLatestThreadMessages(String sql_distinct_thread_id,
                                                    String sql_query_message) {
        List<Message> messageList = new ArrayList<Message>();
        SQLiteDatabase db = dbManager.getWritableDatabase();
        // Each result row is cast to an ArrayMap and read through the THREAD_ID alias used in the
        // SQL.
        List threadList = dbManager.sqlQueryObjectList(sql_distinct_thread_id);

        if (threadList != null && threadList.size() > 0) {
            User user = ProcessUtil.getUser(UxinApplication.getContext());
            String currentUserId = user.getUserId();
            Iterator iterator = threadList.iterator();
            while (iterator.hasNext()) {
                ArrayMap map = (ArrayMap) iterator.next();
                String theadId = (String) map.get("THREAD_ID");
                // Skips empty ids and the local user's own id. Every message the user sent puts
                // that id into the union, and querying it would return the user's latest message
                // from any chat.
                if (TextUtils.isEmpty(theadId) || currentUserId.equals(theadId)) {
                    continue;
                }
                Cursor cursor = db.rawQuery(sql_query_message, new String[]{theadId, theadId});
                while (cursor.moveToNext()) {
                    messageList.add(messageFromCursor(cursor));
                }
                // The cursor is closed after each id is drained. An exception from rawQuery or the
                // mapping leaves the loop and is caught in getMessageThreads.
                cursor.close();
            }
        }
        return messageList;
    }

    /**
     * Uses the same loop as the one-to-one helper but binds each id once to GROUP_ID and skips
     * only empty ids.
     */
    private List<Message> queryLatestGroupMessages(String sql_distinct_thread_id, String sql_query_message) {
        List<Message> messageList = new ArrayList<Message>();
        SQLiteDatabase db = dbManager.getWritableDatabase();
        List threadList = dbManager.sqlQueryObjectList(sql_distinct_thread_id);
        if (threadList != null && threadList.size() > 0) {
            Iterator iterator = threadList.iterator();
            while (iterator.hasNext()) {
                ArrayMap map = (ArrayMap) iterator.next();
                String theadId = (String) map.get("THREAD_ID");
                if (TextUtils.isEmpty(theadId)) {
                    continue;
                }

                Cursor cursor = db.rawQuery(sql_query_message, new String[]{theadId});
                while (cursor.moveToNext()) {
                    messageList.add(messageFromCursor(cursor));
                }
                cursor.close();
            }

        }
        return messageList;
    }

    // Fixed chat entry placed at the top of the thread list
    private List<Message> defaultMessageList() {
        List<Message> messageList = new ArrayList<Message>();
        ProcessUtil.getUser(UxinApplication.getContext());

        // isFixed, message_type 22, message_id "22" and fix_type "7" overwrite or extend the
        // placeholders from createSystemMessage. getMessageThreads inserts this entry at index 0.
        Message fixedTip = createSystemMessage("\u804a\u5929");
        fixedTip.isFixed = true;
        fixedTip.message_type = 22;
        fixedTip.message_id = "22";
        fixedTip.fix_type = "7";
        messageList.add(fixedTip);

        return messageList;
    }

    /**
     * Creates an unsaved Message with -1 placeholders in message_id, sender_id, receiver_type,
     * created_at and group_id. group_id is the string "-1", not null.
     */
    private Message createSystemMessage(String content) {
        Message messageItem = new Message();
        messageItem.message_id = "-1";
        messageItem.content = content;
        messageItem.sender_id = "-1";
        messageItem.receiver_type = -1;
        messageItem.created_at = "-1";
        messageItem.group_id = "-1";
        return messageItem;
    }

    /**
     * Returns arrived (is_come 1) rows of one type, newest first. pageNum is used directly as a
     * row offset, not a page index: pageNum 20 with pageSize 10 returns rows 21 to 30 of the
     * ordering. Null on SQLException.
     */
    public List<Message> queryByTypeWithPaging(int type, int pageNum, int pageSize) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        try {
            Where where = queryBuilder.where();
            where.eq("is_come", 1);
            where.and();
            where.eq("message_type", type);

            queryBuilder.orderBy("created_at", false);
            queryBuilder.limit(pageSize);
            queryBuilder.offset(pageNum);

            List<Message> messageList = queryBuilder.query();

            return messageList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns every row of one type ordered by created_at, ascending when ascDirection is true;
     * null on SQLException.
     */
    public List<Message> queryByTypeOrdered(int type, boolean ascDirection) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        try {
            Where where = queryBuilder.where();
            where.eq("message_type", type);
            queryBuilder.orderBy("created_at", ascDirection);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the local user's outgoing rows (is_come 0) of one type, newest first: itemLimit rows
     * from row offset pageNum.
     */
    public List<Message> queryOutgoingPaged(Context ctx, int type, Integer itemLimit, Integer pageNum) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        Where where = queryBuilder.where();
        String userId = ProcessUtil.getUser(ctx).getUserId();
        try {
            where.eq("sender_id", userId);
            where.and();
            where.eq("is_come", 0);
            where.and();
            where.eq("message_type", type);

            where.and();
            where.gt("message_type", 5);

            // The extra message_type > 5 clause means a type of 5 or below can never match.
            // Example: type 5 returns an empty list.
            queryBuilder.orderBy("created_at", false);
            queryBuilder.limit(itemLimit.intValue());
            // Unboxing a null itemLimit or pageNum throws here; since the catch takes any
            // Exception, the method then returns null, as it does on a query error.
            queryBuilder.offset(pageNum.intValue());

            return queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null unless MessageTypeUtil.isHomeworkRelated accepts type. Past that check, the
     * query matches filterId's rows of types 7 and 18, newest first, from row offset pageNum.
     */
    public List<Message> queryRecentByType(Context ctx, int type, String filterId, int pageNum, int itemLimit) {
        if (!MessageTypeUtil.isHomeworkRelated(type)) {
            return null;
        }

        QueryBuilder qb = dbManager.queryBuilder(Message.class);
        try {
            Where where = qb.where();
            where.and(where.eq("sender_id", filterId),
                    where.or(where.eq("message_type", 18), where.eq("message_type", 7)));

            qb.orderBy("created_at", false);
            qb.limit(itemLimit);
            qb.offset(pageNum);

            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the same check and filter as queryRecentByType but deletes: it removes senderId's
     * rows of types 7 and 18. Returns -1 when the check rejects type or on SQLException, otherwise
     * the deleted count.
     */
    private int deleteSenderMessagesOfType(String senderId, int type) {
        try {
            if (!MessageTypeUtil.isHomeworkRelated(type)) {
                return -1;
            }

            DeleteBuilder delBuilder = dbManager.getDao(Message.class).deleteBuilder();

            Where where = delBuilder.where();
            where.and(where.eq("sender_id", senderId),
                    where.or(where.eq("message_type", 7),
                    where.eq("message_type", 18)));

            return dbManager.delete(Message.class, delBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns one page of chat history, newest first. chatTypeStr "2" selects the group targetId;
     * any other value selects a one-to-one chat in either direction between the local user and
     * targetId, with no group_id.
     */
    public List<Message> queryChatPage(Context ctx, String targetId, String chatTypeStr, int pageNum, int itemLimit) {
        String userId = ProcessUtil.getUser(ctx).getUserId();
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);

        try {
            Where where = queryBuilder.where();
            // chatTypeStr must be non-null; the NullPointerException from equals is not an
            // SQLException and propagates to the caller.
            if (chatTypeStr.equals("2")) {
                where.eq("group_id", targetId);
            } else {
                where.and(where.isNull("group_id"),
                        where.or(where.eq("sender_id", userId).and()
                                        .eq("receiver_id", targetId),
                                where.eq("receiver_id", userId).and()
                                        .eq("sender_id", targetId)));
            }

            where.and();
            where.lt("send_state", "4");

            where.and();
            where.lt("message_type", 5);

            // send_state below "4" keeps only states under 4, and message_type below 5 keeps only
            // chat types. pageNum is a row offset, not a page index.
            queryBuilder.orderBy("created_at", false);
            queryBuilder.limit(itemLimit);
            queryBuilder.offset(pageNum);

            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets is_sign to 1 on rows with this message_id. True only when at least one row changed;
     * false when none matched or the update failed.
     */
    public boolean markSigned(Context context, String messageId) {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();

        boolean result = false;
        try {
            Where where = updateBuilder.updateColumnValue("is_sign", 1).where();
            where.eq("message_id", messageId);
            updateBuilder.setWhere(where);

            return dbManager.update(Message.class, updateBuilder) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除聊天相关消息
     */
    private int deleteChatMessages(Message message_db) {
        try {
            // Returns -1 unless MessageTypeUtil.isBasicType accepts the type. message_type is
            // unboxed here, so it must not be null.
            if (!MessageTypeUtil.isBasicType(message_db.message_type.intValue())) {
                return -1;
            }

            DeleteBuilder deleteBuilder = dbManager.getDao(Message.class).deleteBuilder();
            Where where = deleteBuilder.where();

            // The group branch deletes by group_id. The one-to-one branch matches either direction
            // between the two ids and adds no group_id condition. Both branches are then limited
            // to message_type below 5.
            if (message_db.isGroupChat()) {
                where.eq("group_id", message_db.group_id);
            } else {
                where.or(where.eq("sender_id", message_db.sender_id).and().eq("receiver_id", message_db.receiver_id),
                        where.eq("receiver_id", message_db.sender_id).and().eq("sender_id", message_db.receiver_id));
            }

            where.and();
            where.lt("message_type", 5);

            return dbManager.delete(Message.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 删除通知相关消息
     */
    private int deleteNotifyMessages() {
        try {
            // Deletes every row of types 6, 7, 12, 13 and 18 in one statement. Any Exception gives
            // -1.
            DeleteBuilder deleteBuilder = dbManager.getDao(Message.class).deleteBuilder();
            Where where = deleteBuilder.where();

            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 7),
                    where.eq("message_type", 12),
                    where.eq("message_type", 13),
                    where.eq("message_type", 18));

            return dbManager.delete(Message.class, deleteBuilder);
        } catch (Exception e) {

            e.printStackTrace();

        }
        return -1;
    }

    /**
     * 删除设置签到状态的数据
     */
    private int deleteSignedRecord(Context ctx, String messageId) {
        // A null or empty messageId returns 0 without touching the table.
        if (TextUtils.isEmpty(messageId)) {
            return 0;
        }

        // messageId is quoted with DatabaseUtils.sqlEscapeString because this select is built by
        // concatenation; the later delete binds it as a parameter instead.
        String sql_signed_record = "select message_id from homework_signed_list where message_id="
                + DatabaseUtils.sqlEscapeString(messageId) + " order by id desc";

        List messageList = AppDatabase.getInstance(ctx).sqlQueryObjectList(sql_signed_record);
        try {
            List<SignedItem> recordList = toSignedItems(messageList);

            // No signed record for this id gives 0.
            if (recordList == null || recordList.size() <= 0) {
                return 0;
            }

            for (SignedItem signedItem : recordList) {
                // The first item whose message_id() equals messageId triggers one delete, which
                // removes every record with that id. The method then returns 1 however many rows
                // went.
                if (signedItem.message_id().equals(messageId)) {
                    String sql_delete_message_signed_record = "delete from homework_signed_list where message_id=?";

                    AppDatabase.getInstance(ctx).getWritableDatabase().execSQL(sql_delete_message_signed_record,
                            new Object[]{messageId});
                    return 1;
                }
            }
        } catch (Exception e) {
            // Any failure, including one rethrown by toSignedItems, ends in 0.
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Wraps each row map's message_id into a SignedItem. The raw List is accepted unchecked; a
     * null list or a row that is not an ArrayMap throws, and the exception is printed and rethrown
     * to the caller.
     */
    private List<SignedItem> toSignedItems(List<ArrayMap> messageList) {
        List<SignedItem> messages = new ArrayList<SignedItem>();

        try {
            for (Iterator iterator = messageList.iterator(); iterator.hasNext(); ) {
                ArrayMap map = (ArrayMap) iterator.next();
                SignedItem signedItem = new SignedItem();

                signedItem.setMessageId((String) map.get("message_id"));

                messages.add(signedItem);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return messages;
    }

    /**
     * Writes sendState to every row with messageId using bound raw SQL. Returns true whenever
     * execSQL does not throw, including when no row matched.
     */
    public boolean updateSendState(Context ctx, String messageId, String sendState) {
        try {

            String sql = "update message  set send_state=? where message_id=?";

            AppDatabase.getInstance(ctx).getWritableDatabase().execSQL(sql, new Object[]{sendState, messageId});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets is_come to 1 on every row of types 5, 6, 7, 11, 12 and 13 at once, with no id or user
     * filter. That makes those rows visible to queryNotifications and queryByTypeWithPaging, which
     * both require is_come 1.
     */
    public void markArrivedNotices() {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();
        try {
            Where where = updateBuilder.updateColumnValue("is_come", 1).where();
            where.or(where.eq("message_type", 6), where.eq("message_type", 13), where.eq("message_type", 7),
                    where.eq("message_type", 12), where.eq("message_type", 5), where.eq("message_type", 11));
            updateBuilder.setWhere(where);

            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only rows matching both message_id and sender_id. The count and any error are
     * discarded.
     */
    public void deleteMessageBySenderAndId(Context context, String message_id, String sender_id) {
        DeleteBuilder deleteBuilder = dbManager.getDao(Message.class).deleteBuilder();
        try {
            deleteBuilder.where().eq("message_id", message_id).and().eq("sender_id", sender_id);
            dbManager.delete(Message.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every row of types 6, 7, 12 and 13 read on each call.
     */
    public void markReadByType(int type) {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();

        try {
            Where where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.or(where.eq("message_type", 6), where.eq("message_type", 7),
                    where.eq("message_type", 12), where.eq("message_type", 13));
            updateBuilder.setWhere(where);
            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early unless MessageTypeUtil.isCheckinRelated accepts type.
     */
    public void markNoticesReadOfType(Context context, int type) {
        // The OR list is ANDed with the exact type, so only types 6 and 12 can change.
        if (!MessageTypeUtil.isCheckinRelated(type)) {
            return;
        }
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();
        try {
            Where where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.or(where.eq("message_type", 6), where.eq("message_type", 12));
            where.and();
            where.eq("message_type", type);
            updateBuilder.setWhere(where);
            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every row with this message_id read, whatever its type.
     */
    public void markReadByMessageId(String messageId) {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();
        try {
            Where where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.eq("message_id", messageId);
            updateBuilder.setWhere(where);
            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a whole chat read with bound raw SQL. chatTypeStr "2" means the group targetId;
     * otherwise every non-group row where targetId is the sender or receiver is marked. True once
     * execSQL returns, even if no row changed; any Exception, including one from a null
     * chatTypeStr, gives false.
     */
    public boolean markGroupOrChatRead(Context ctx, String targetId, String chatTypeStr) {
        try {
            String sql;
            if (chatTypeStr.equals("2")) {
                sql = "update MESSAGE set is_read='1' where group_id=?";
                AppDatabase.getInstance(ctx).getWritableDatabase().execSQL(sql, new Object[]{targetId});
                return true;
            } else {
                sql = "update MESSAGE set is_read='1' where group_id is null and (sender_id=?"
                        + " or receiver_id=?)";
                AppDatabase.getInstance(ctx).getWritableDatabase().execSQL(sql, new Object[]{targetId, targetId});
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts unread rows of types 5 and 11 together.
     */
    public long countUnreadNotices() {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);

        try {
            Where where = queryBuilder.where();
            where.and(where.eq("is_read", 0), where.or(where.eq("message_type", 5),
                    where.eq("message_type", 11)));

            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 根据消息来源进行删除
     */
    public int deleteByMessageType(Message device) {
        // A null message or type 0 returns 0. message_type is unboxed for the comparison and the
        // switch, so it must be non-null.
        if (device == null) {
            return 0;
        }
        // Starts at -1, so type 17, which breaks out of the switch without deleting, returns -1
        // just like an unlisted type.
        int canDeleteAddType = -1;
        if (device.message_type == 0) {
            return 0;
        }
        switch (device.message_type) {
            case 1:
            case 2:
            case 3:
            case 4: // 删除聊天的所有消息
                canDeleteAddType = deleteChatMessages(device);
                break;

            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 18:
                // Every type in this group goes to deleteNotifyMessages, which removes all rows of
                // types 6, 7, 12, 13 and 18 at once.
                return this.deleteNotifyMessages();
            case 17:
                break;
            case 20:
                // Type 20 removes every row of that type through deleteByTypeOnly.
                return deleteByTypeOnly(device.message_type.intValue());
            default:
                return -1;
        }
        return canDeleteAddType;
    }

    /**
     * Routes by message_type to an unread count. Types 1 to 4 count within that conversation, 5,
     * 11 and 20 count their own type, and the listed notice types share countUnreadNotify's total.
     * Null, type 0 and unlisted types give 0.
     */
    public long countUnreadByMessage(Context context, Message message) {
        if (message == null) {
            return 0;
        }
        if (message.message_type == 0) {
            return 0;
        }
        long count = 0;

        switch (message.message_type) {
            case 1:
            case 2:
            case 3:
            case 4:
                count = countUnreadForChat(message);
                break;
            case 5:
            case 11:
            case 20:
                count = countUnreadByType(message.message_type);
                break;
            case 6:
            case 7:
            case 8:
            case 12:
            case 13:
            case 18:
                count = countUnreadNotify();
                break;
            case 17:
                count = countForSender(message.sender_id, message.message_type);
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Counts unread rows of types 7 or 18 from the given message's sender_id.
     */
    private long countUnreadFromSender(Message device) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        try {
            Where where = queryBuilder.where();
            where.or(where.eq("message_type", 7),
                    where.eq("message_type", 18));
            where.and();
            where.eq("is_read", 0);
            where.and();
            where.eq("sender_id", device.sender_id);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts unread chat rows (message_type below 5) in the same conversation as message. For a
     * group, that means the same group_id. Otherwise it means rows with no group_id between its
     * sender_id and receiver_id: a message from A to B counts unread A-to-B and B-to-A rows alike.
     */
    private long countUnreadForChat(Message message) {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
        Where where = queryBuilder.where();
        try {
            where.eq("is_read", 0);
            where.and();
            if (message.isGroupChat()) {
                where.eq("group_id", message.group_id);
            } else {
                where.and(where.isNull("group_id"),
                        where.or(where.eq("sender_id", message.sender_id).and().eq("receiver_id", message.receiver_id),
                                where.eq("receiver_id", message.sender_id).and().eq("sender_id", message.receiver_id)));
            }
            where.and();
            where.lt("message_type", 5);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private long countForSender(String senderId, int messageType) {
        return 0;
    }

    /**
     * Counts unread rows of types 6 or 12.
     */
    private long countUnreadType6And12() {
        QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);

        try {
            Where where = queryBuilder.where();
            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 12));
            where.and();
            where.eq("is_read", 0);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts unread rows of types 6, 7, 12 and 13 combined.
     */
    private long countUnreadNotify() {

        try {
            QueryBuilder queryBuilder = dbManager.queryBuilder(Message.class);
            Where where = queryBuilder.where();
            where.or(where.eq("message_type", 6),
                    where.eq("message_type", 7),
                    where.eq("message_type", 12),
                    where.eq("message_type", 13));
            where.and();
            where.eq("is_read", 0);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Marks every row of exactly this type read.
     */
    public void markReadOfType(int type) {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();
        try {

            Where where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.eq("message_type", type);
            updateBuilder.setWhere(where);
            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the same update as markReadOfType.
     */
    public void markReadOfTypeWithContext(Context ctx, int type) {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();
        try {
            Where where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.eq("message_type", type);
            updateBuilder.setWhere(where);
            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks read the sender's rows of types 7 and 18, the same set countUnreadFromSender counts,
     * so that count is 0 right afterwards.
     */
    public void markSenderNotificationsRead(String senderId) {
        UpdateBuilder updateBuilder = dbManager.getDao(Message.class).updateBuilder();
        try {
            Where where = updateBuilder.updateColumnValue("is_read", 1).where();
            where.and(where.eq("sender_id", senderId),
                    where.or(where.eq("message_type", 7),
                    where.eq("message_type", 18)));

            updateBuilder.setWhere(where);
            dbManager.update(Message.class, updateBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除所有属于message_type的数据
     */
    public long deleteAllOfType(int messageType) {
        // Returns the deleted row count, or -1 on SQLException. deleteByTypeOnly runs the same
        // delete but catches every Exception.
        DeleteBuilder deleteBuilder = dbManager.getDao(Message.class).deleteBuilder();
        try {
            Where where = deleteBuilder.where();
            where.eq("message_type", messageType);
            return dbManager.delete(Message.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Private form of the per-type delete, used by deleteByMessageType for type 20.
     */
    private int deleteByTypeOnly(int messageType) {
        try {
            DeleteBuilder deleteBuilder = dbManager.getDao(Message.class).deleteBuilder();
            Where where = deleteBuilder.where();
            where.eq("message_type", messageType);
            return dbManager.delete(Message.class, deleteBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

}
