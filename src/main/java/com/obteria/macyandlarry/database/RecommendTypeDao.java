package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.StringUtil;

import java.util.Date;

/**
 * Stores recommendation messages. Every row is written with message_type 5.
 */
public class RecommendTypeDao {

    public static final String TABLE_NAME = "t_recommand_type";

    public static final String COLUMN_ID = "id";


    public static final String COLUMN_MESSAGE_ID = "message_id";

    private static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_CREATED_AT = "created_at";

    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_CONTENT_URL = "content_url";

    public static final String COLUMN_BATCH_ID = "batch_id";
    public static final String COLUMN_ITEM_ID = "item_id";
    public static final String COLUMN_ITEM_TYPE = "item_type";

    /**
     * message_type is declared as text, so SQLite stores the integer 5 as "5". getInt in
     * parseCursor converts it back. Inserts fail on null message_id or item_type.
     */
    public static final String CREATE_TABLE_SQL = "create table t_recommand_type (" +
            ""+COLUMN_ID+" integer primary key autoincrement, " +
            ""+COLUMN_MESSAGE_TYPE+" text not null, " +
            ""+COLUMN_MESSAGE_ID+" text not null, " +
            ""+COLUMN_CREATED_AT+" text, " +
            ""+COLUMN_TITLE+" text, " +
            ""+COLUMN_IMAGE_URL+" text , " +
            ""+COLUMN_CONTENT_URL+" text , " +
            ""+COLUMN_BATCH_ID +" text,"+
            ""+COLUMN_ITEM_ID +" text,"+
            ""+COLUMN_ITEM_TYPE +" text not null" +
            ");";
    /**
     * 关闭光标
     */
    private void closeCursor(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }


    /**
     * 增
     * @param context
     * @param message
     * @return 插入的id
     */
    public long insert(Context context, Message message) {
        // The "yyyy-MM-dd HH:mm:ss" format sorts as text in time order, which the "created_at
        // desc" queries depend on.
        String nowTime = StringUtil.getDateStrFromDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        //时间为空时用本地时间
        if (TextUtils.isEmpty(message.created_at)) {
            message.created_at = nowTime;
        }
        message.message_type = 5;
        ContentValues values = buildContentValues(context, message);
        long id = AppDatabase.getInstance(context).sqlInsert(TABLE_NAME, null, values);
        return id;
    }

    public long deleteById(Context context, String id) {
        long affectRows = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, COLUMN_ID+"=?", new String[]{id});
        return affectRows;
    }
    public long deleteAll(Context context) {
        long affectRows = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, null, null);
        return affectRows;
    }


    public Group<Message> queryAll(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Group<Message> messageNotice = null;
        try {
            db = AppDatabase.getInstance(context).getReadableDatabase();
            cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_CREATED_AT+" desc");
            messageNotice = parseCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(db, cursor);
        }
        return messageNotice;
    }

    public Group<Message> queryByItemType(Context context,String item_type,int offset) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Group<Message> messageNotice = null;
        try {
            db = AppDatabase.getInstance(context).getReadableDatabase();
            // "offset,6" is SQLite's LIMIT offset,count, giving pages of 6 rows. For example,
            // offset 12 returns rows 13 to 18 in newest-first order.
            cursor = db.query(TABLE_NAME, null, COLUMN_ITEM_TYPE+"=?", new String[]{item_type}, null, null, COLUMN_CREATED_AT+" desc", offset+","+6);
            messageNotice = parseCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(db, cursor);
        }
        return messageNotice;
    }
    /**
     * 遍历Cursor查询结果
     */
    public Group<Message> parseCursor(Cursor cursor) {
        // When this throws, the query methods catch it and return null.
        if (cursor == null) {
            throw new IllegalArgumentException("cursor 不能为空");
        }
        Group<Message> messageNotice = new Group<Message>() ;
        while (cursor.moveToNext()) {
            Message message = new Message();
            message.setMessage_id(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_ID)));
            message.setCreated_at(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_AT)));
            Message.Detail detail = new Message.Detail();
            detail.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
            detail.setImage_url(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL)));
            detail.setContent_url(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_URL)));
            detail.setBatch_id(cursor.getString(cursor.getColumnIndex(COLUMN_BATCH_ID)));
            detail.setItem_id(cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_ID)));
            detail.setItem_type(cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_TYPE)));
            message.setDetail(detail);
            message.setMessage_type(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_TYPE)));
            message.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            messageNotice.add(message);
        }
        return messageNotice;
    }
    /**
     * getDetail() must not be null; its fields are read without a check.
     */
    public ContentValues buildContentValues(Context context,Message message) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_ID, message.message_id);
        values.put(COLUMN_MESSAGE_TYPE, message.getMessage_type());
        values.put(COLUMN_CREATED_AT, message.getCreated_at());
        Message.Detail detail = message.getDetail();
        values.put(COLUMN_TITLE, detail.getTitle());
        values.put(COLUMN_IMAGE_URL, detail.getImage_url());
        values.put(COLUMN_CONTENT_URL, detail.getContent_url());
        values.put(COLUMN_BATCH_ID, detail.getBatch_id());
        values.put(COLUMN_ITEM_ID, detail.getItem_id());
        values.put(COLUMN_ITEM_TYPE, detail.getItem_type());
        return values;
    }
}
