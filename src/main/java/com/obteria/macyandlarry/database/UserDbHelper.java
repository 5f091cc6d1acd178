/*
 * Manages a SQLite database of two user tables, t_user_id and t_user_info, through
 * SQLiteOpenHelper. onCreate builds both tables with the full current column set. onUpgrade
 * rebuilds them from scratch for versions below 4 and then walks each version step, adding the
 * columns introduced since. The database name and version come from the caller through the
 * constructor.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obteria.macyandlarry.util.LogUtil;

public class UserDbHelper extends SQLiteOpenHelper {

    /**
     * Holds the latest schema, so a fresh install needs none of the ALTER steps in onUpgrade.
     */
    private static final String[] CREATE_TABLES = {
            "create table t_user_id (_id integer primary key autoincrement, user_id text not null);",
            "create table t_user_info (_id integer primary key autoincrement, user_id text not null, register_name text, real_name text, " +
                    "nick_name text, gender text, school_id text, header_image_url text, " +
                    "mobile text, password text, sign text, verify_State text, relation_account text, permission_level text, " +
                    "type text, flag_of_updating text, area_id text, domain text, " + " text, " +
                    "p2p_message_sync_at text, group_message_sync_at text, " +
                    "public_message_sync_at text, " +
                    "school_no_msg_sync_at text, send_record_sync_at text, session_id text, " +
                    "notify_buy text, " +
                    "subject text, yjt_response text, registe_from text);",
    };

    /**
     * IF EXISTS lets a drop succeed even when a table was never created.
     */
    private static final String[] DROP_TABLES = {
            "DROP TABLE IF EXISTS t_user_id", "DROP TABLE IF EXISTS t_user_info"
    };

    public UserDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }


    /**
     * Statements run in order. An exception stops the remaining ones and is only logged, so a
     * failed first table leaves the second uncreated.
     */
    public void createAllTables(SQLiteDatabase db) {
        try {

            for (int i = 0; i < CREATE_TABLES.length; i++) {
                db.execSQL(CREATE_TABLES[i]);
            }
        } catch (Exception e) {
            LogUtil.e("crash in UserDBHelper:createAllTabs");
        }

    }

    public void dropAllTables(SQLiteDatabase db) {
        try {

            for (int i = 0; i < DROP_TABLES.length; i++) {
                db.execSQL(DROP_TABLES[i]);
            }
        } catch (Exception e) {
            LogUtil.e("crash in UserDBHelper:dropAllTabs");
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 4 lose their user rows: both tables are dropped and rebuilt
        // with every current column.
        if(oldVersion < 4){
            dropAllTables(db);
            createAllTables(db);
        }
        // Step i applies the change for version i + 1. For example, going from old 6 to new 9 runs
        // i = 6, 7 and 8, adding subject, the two sync columns and yjt_response. After a rebuild
        // the loop still runs; the ALTERs then hit columns that already exist, and each helper's
        // catch logs this and moves on.
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 4:
                   addSessionIdColumn(db);
                   break;
                case 5:
                   addNotifyBuyColumn(db);
                   break;
                case 6:
                   addSubjectColumn(db);
                   break;
                case 7:
                   addSyncAtColumns(db);
                   break;
                case 8:
                     addYjtResponseColumn(db);
                     break;
                default:
                    break;
            }
        }
    }

    /*升级到版本9时，增加yjt_response字段*/
    private void addYjtResponseColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table t_user_info add column yjt_response text");
        } catch (Exception e) {
            LogUtil.e("crash in UserDBHelper:upgradeToVersion9");
        }
    }

    /*升级到版本8时，增加两个字段记录同步时间*/
    private void addSyncAtColumns(SQLiteDatabase db) {
        try {
            db.execSQL("alter table t_user_info add column school_no_msg_sync_at text");
            // Runs only if the first column was added. If the first ALTER throws, neither column
            // is added.
            db.execSQL("alter table t_user_info add column send_record_sync_at text");
        } catch (Exception e) {
            LogUtil.e("crash in UserDBHelper:upgradeToVersion8");
        }
    }

    /*升级到版本7时，增加科目字段*/
    private void addSubjectColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table t_user_info add column subject text");
        } catch (Exception e) {
            LogUtil.e("crash in UserDBHelper:upgradeToVersion7");
        }
    }

    /*升级到版本6时，增加购买通知，不再通知字段*/
    private void addNotifyBuyColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table t_user_info add column notify_buy text");
        } catch (Exception e) {
            LogUtil.e("crash in UserDBHelper:upgradeToVersion6");
        }
    }

    /**
     * Step 4 of onUpgrade, which adds session_id for version 5.
     */
    private void addSessionIdColumn(SQLiteDatabase db) {
        try {
            db.execSQL("alter table t_user_info add column session_id text");
        } catch (Exception e) {
            LogUtil.e("crash in UserDBHelper:upgradeToVersion5");
        }
    }


}
