/*
 * Schema upgrade steps for the app's SQLite database. Each step is a public method that a caller
 * runs against an open SQLiteDatabase, and most either add a column with ALTER TABLE or create and
 * drop entity tables through the AppDatabase singleton. The larger steps rebuild tables.
 * modifyFriendTables does this with hand-written SQL. migrateMessageTables instead passes three
 * TableMigration descriptions to migrateTable, which renames the old table, creates the new one
 * from an entity class, copies rows column by column and drops the renamed copy. Most steps catch
 * and print their own exceptions; upgradeSignedItems, createSchoolTables and dropTemplateTables
 * let exceptions reach the caller.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.AppItemState;
import com.obteria.macyandlarry.entity.AppNewState;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SignedItem;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.entity.SnSendmessagelog;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.TemplateGroup;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.ThemeLike;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicComment;
import com.obteria.macyandlarry.entity.TopicLike;
import com.obteria.macyandlarry.util.LogUtil;

public class DatabaseUpgrader {

    private String getColumnNames(SQLiteDatabase db, String tableName) {
        String columnNames = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor != null) {
                int columnNameIndex = cursor.getColumnIndex("name");
                if (-1 == columnNameIndex) {
                    return null;
                }
                StringBuffer strBuff = new StringBuffer(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    strBuff.append(cursor.getString(columnNameIndex));
                    strBuff.append(",");
                    cursor.moveToNext();
                }
                columnNames = strBuff.toString();
                // Removes the comma the loop appends after the last name.
                columnNames = columnNames.substring(0, columnNames.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columnNames;
    }

    /**
     * Moves one table's rows into a table built from an entity class. oldColumns[i] is copied into
     * newColumns[i], so both arrays must list the same number of columns in matching order, or the
     * INSERT ... SELECT fails. The statements run on db without a transaction of their own, so
     * callers that want a failure to roll back the rename must open one, as migrateMessageTables
     * does.
     */
    private void migrateTable(SQLiteDatabase db, TableMigration tableMigration) {
        String oldTab = tableMigration.getOldTable(), newTab = tableMigration.getNewTable();
        String[] oldColumns = tableMigration.getOldColumns(), newColumns = tableMigration
                .getNewColumns();
        // Both table names and the entity class are needed, since they are spliced into SQL and
        // passed to createTable. If any is missing, this throws IllegalArgumentException before
        // the database is touched.
        if (TextUtils.isEmpty(oldTab) || TextUtils.isEmpty(newTab)
                || tableMigration.getEntityClass() == null) {
            throw new IllegalArgumentException("数据库迁移构建数据错误");
        }
        if (oldColumns == null || newColumns == null) {
            throw new IllegalArgumentException("数据库迁移构建数据错误");
        }
        LogUtil.d("迁移表数据开始");
        LogUtil.d("表信息:oldTab=" + oldTab + "--newTab=" + newTab);
        LogUtil.d("列信息:oldColums=" + oldColumns + "--newColums=" + newColumns);
        AppDatabase appDatabaseHelper = AppDatabase.getInstance(UxinApplication.getContext());
        // The old rows stay readable under the suffixed name while the new table is created and
        // filled; for example, t_msg becomes t_msg_back_up.
        String tempTab = oldTab + "_back_up";
        String backUpSql = "alter table " + oldTab + " rename to " + tempTab;
        db.execSQL(backUpSql);
        LogUtil.d("重命名旧表:" + backUpSql);
        String newColumnJoin = joinColumns(newColumns), oldColumnJoin = joinColumns(oldColumns);
        // createTable builds the table from the entity class, but the INSERT below addresses it as
        // newTab, so newTab must be the table name that class maps to.
        appDatabaseHelper.createTable(tableMigration.getEntityClass());
        LogUtil.d("创建新表:newTab=" + newTab);
        // Traced for migrateSystemLogTable: insert into message (message_type,content,...,is_read)
        // select subjecttype,content,...,isread from t_xitongtuijian_log_back_up, so subjecttype
        // and isread are renamed in the copy.
        String insertSql = "insert into " + newTab + " (" + newColumnJoin + ") select "
                + oldColumnJoin + "  from " + tempTab;
        db.execSQL(insertSql);
        LogUtil.d("迁移数据:" + insertSql);
        // The backup is dropped only after the copy; if the insert throws, the exception leaves
        // this method before this drop runs.
        String dropTableSql = "drop table if exists " + tempTab;
        db.execSQL(dropTableSql);
        LogUtil.d("删除临时表表:" + dropTableSql);
        LogUtil.d("迁移表数据结束");
    }

    /**
     * Copies the system notice log into the shared message table; only subjecttype (to
     * message_type) and isread (to is_read) change names.
     */
    private void migrateSystemLogTable(SQLiteDatabase db) {
        migrateTable(
                db,
                new TableMigration().setOldTable("t_xitongtuijian_log")
                        .setOldColumns(new String[]{"subjecttype", "content", "created_at",
                                "message_id", "message_source", "select_info", "is_all_read", "isread"})
                        .setNewColumns(new String[]{"message_type", "content", "created_at",
                                "message_id", "message_source", "select_info", "is_all_read", "is_read"})
                        .setNewTable("message").setEntityClass(Message.class));
    }

    /**
     * Copies system notices into message, renaming is_new to is_read_static and reciver_id to
     * receiver_id. The old table has an is_sign column only if upgradeSignedItems has already
     * added it.
     */
    private void migrateSystemNoticeTable(SQLiteDatabase db) {
        migrateTable(
                db,
                new TableMigration().setOldTable("t_xitongtuijian")
                        .setOldColumns(new String[]{"sender_id", "message_type", "content",
                                "is_new", "reciver_id", "message_id", "message_source",
                                "is_read", "created_at", "is_sign"})
                        .setNewColumns(new String[]{"sender_id", "message_type", "content",
                                "is_read_static", "receiver_id", "message_id", "message_source",
                                "is_read", "created_at", "is_sign"}).setNewTable("message")
                        .setEntityClass(Message.class));
    }

    /**
     * Copies chat messages into message, mapping each msg_-prefixed column to its new name, for
     * example msg_iscoming to is_come and msg_audio_lenght to audio_length.
     */
    private void migrateMsgTable(SQLiteDatabase db) {
        migrateTable(
                db,
                new TableMigration().setOldTable("t_msg")
                        .setOldColumns(new String[]{"msg_txt", "msg_create_time", "sender_id",
                                "receiver_id", "group_id", "msg_type", "msg_id", "msg_audio",
                                "msg_source_image", "msg_process_image", "msg_iscoming",
                                "msg_read_state", "msg_send_state", "msg_audio_lenght"})
                        .setNewColumns(new String[]{"content", "created_at", "sender_id",
                                "receiver_id", "group_id", "message_type", "message_id",
                                "audio_path", "source_image_url", "thumb_image_url", "is_come",
                                "is_read", "send_state", "audio_length"}).setNewTable("message")
                        .setEntityClass(Message.class));
    }

    /**
     * 连接列
     */
    public String joinColumns(String[] strArry) {
        // Appends each name followed by a comma, then cuts the last character, so {"a","b"} gives
        // "a,b," and then "a,b". The array is expected to hold at least one name.
        StringBuffer strBuff = new StringBuffer();
        for (int i = 0; i < strArry.length; i++) {
            strBuff.append(strArry[i]);
            strBuff.append(",");
        }
        String temp = strBuff.toString();
        temp = temp.substring(0, temp.length() - 1);
        return temp;
    }

    /**
     * Runs MessageDao.markArrivedNotices once; any exception from it is printed and not passed on.
     */
    public void runUpgradeTasks() {
        try {
            MessageDao messageDao = new MessageDao();
            messageDao.markArrivedNotices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建学校简介和安全信相关表
     */
    public void createSchoolTables(Context context) {
        // Both tables are created through AppDatabase, not db, and exceptions reach the caller.
        AppDatabase appDatabaseHelper = AppDatabase.getInstance(context);
        appDatabaseHelper.createTable(SnSendmessagelog.class);
        appDatabaseHelper.createTable(SnSchool.class);
    }

    /**
     * 签名模块升级
     * 1.创建签名相关表
     */
    public void upgradeSignedItems(Context context, SQLiteDatabase db) {
        // 1.1添加是否已签名字段
        String tableName = "t_xitongtuijian";
        String column = "is_sign";
        // SQLite refuses to add a column that already exists, and this method has no catch, so a
        // second run throws to the caller.
        String updateSql = String.format("alter table %s add column %s Integer", tableName, column);
        db.execSQL(updateSql);
        AppDatabase appDatabaseHelper = AppDatabase.getInstance(context);

        //1.2创建签名选项表
        appDatabaseHelper.createTable(SignedItem.class);
    }

    /**
     * 重建表结构并迁移数据
     * 1.t_friend
     * 2.t_groupFriend
     */
    public void modifyFriendTables(SQLiteDatabase db) {
        // Both rebuilds run in one transaction that is marked successful only after the last
        // insert. Any exception is caught without logging, so endTransaction rolls back every
        // statement here, including the renames.
        try {
            db.beginTransaction();
            LogUtil.d("修改Friend表结构start");
            // These names are selected from the backup by the same names, so each must exist in
            // the old t_friend. children_account is in the new schema but not in this list, so
            // copied rows get null in that column.
            String[] newColumnStr = new String[]{"f_id", "f_name", "real_name", "sex",
                    "header_image_url", "mobile", "sign", "sort", "user_type", "school_id"};
            String newcolums = joinColumns(newColumnStr);
            String tableName = "t_friend";
            tableName = tableName + "_back_up";
            String renameTable = "alter table t_friend rename to " + tableName;
            db.execSQL(renameTable);
            String dropTable = "drop table if exists " + "t_friend";
            db.execSQL(dropTable);
            // f_id becomes a non-null primary key, so an old row with a null or repeated f_id
            // makes the insert fail and rolls back the whole transaction.
            String newSql = "create table t_friend(f_id text not null primary key, user_type text, school_id text, f_name text, real_name text, sex text, header_image_url text, mobile text, sort text, children_account text, sign text);";
            db.execSQL(newSql);
            String insertSql = "insert into t_friend (" + newcolums + ") select " + newcolums + "  from " + tableName;
            db.execSQL(insertSql);
            LogUtil.d("修改Friend表结构end");

            LogUtil.d("修改GroupFriend表结构start");
            String[] newColumnStr1 = new String[]{"g_id", "f_id", "f_name", "real_name", "user_type", "sort", "header_image_url"};
            String newcolums1 = joinColumns(newColumnStr1);
            String tableName1 = "t_groupFriend";
            tableName1 = tableName1 + "_back_up";
            String renameTable1 = "alter table t_groupFriend rename to " + tableName1;
            db.execSQL(renameTable1);
            String dropTable1 = "drop table if exists " + "t_groupFriend";
            db.execSQL(dropTable1);
            // The composite key on (g_id, f_id) means two old rows with the same pair make this
            // insert fail, which also undoes the t_friend rebuild.
            String newSql1 = "create table t_groupFriend(g_id text not null, f_id text not null, f_name text, real_name text, user_type text, sort text, header_image_url text, constraint id primary key (g_id,f_id))";
            db.execSQL(newSql1);
            String insertSql1 = "insert into t_groupFriend (" + newcolums1 + ") select " + newcolums1 + "  from " + tableName1;
            db.execSQL(insertSql1);
            LogUtil.d("修改GroupFriend表结构end");
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
        }
    }


    /**
     * 创建AppItemState表
     */
    public void createAppItemStateTable(Context context) {
        try {
            AppDatabase appDatabaseHelper = AppDatabase.getInstance(context);
            // Failures here are printed and go no further.
            appDatabaseHelper.createTable(AppItemState.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 模版升级
     * 1.删除模版表
     */
    public void dropTemplateTables(Context context, SQLiteDatabase db) {
        // If the first drop throws, the second never runs and the exception reaches the caller.
        AppDatabase.getInstance(context).dropTable(TemplateGroup.class);
        AppDatabase.getInstance(context).dropTable(TemplateContent.class);
    }

    /**
     * 1.修改消息相关表格
     * 1.1消息表t_msg-> message
     * 1.2系统消息t_xitongtuijian ->message
     * 1.3系统消息记录t_xitongtuijian_log ->message
     * 2.删除最新消息列表t_latest_msg
     * 3.新建主题相关表
     */
    public void migrateMessageTables(SQLiteDatabase db) {
        // migrateMsgTable runs first and creates message from Message. The notice and notice-log
        // migrations then insert into that same table, so message ends up holding all three kinds
        // of rows.
        try {
            db.beginTransaction();
            migrateMsgTable(db);
            migrateSystemNoticeTable(db);
            migrateSystemLogTable(db);
            // t_latest_msg is dropped and its rows are not copied anywhere.
            db.execSQL("drop table if exists t_latest_msg");
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(Topic.class);
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(TopicComment.class);
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(TopicLike.class);
            // This is reached only when every step succeeded; otherwise the catch logs the error
            // and endTransaction rolls back the statements run on db.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("迁移表数据出错" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void upgradeAppNewState(Context context, SQLiteDatabase db) {
        // Both steps share one try, so if creating the AppNewState table throws, submitter_id is
        // never added to message_theme.
        try {
            AppDatabase appDatabaseHelper = AppDatabase.getInstance(context);
            appDatabaseHelper.createTable(AppNewState.class);
            String updateSql = String.format("alter table %s add column %s text", "message_theme", "submitter_id");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 可评论功能
     * 1.新建可评论相关表
     */
    public void createThemeTables(SQLiteDatabase db) {
        try {
            // The four tables are created through AppDatabase inside a transaction opened on db. A
            // failure is logged and the transaction ends without being marked successful.
            db.beginTransaction();
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(HWContent.class);
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(MessageTheme.class);
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(ThemeComment.class);
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(ThemeLike.class);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("创建可评论表出错" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void addHwContentColumns(Context context, SQLiteDatabase db) {
        // The two ALTERs share one try, so if class_info already exists SQLite rejects the first
        // statement and extension_field is never attempted.
        try {
            String updateSql = String.format("alter table %s add column %s text", "hw_content", "class_info");
            db.execSQL(updateSql);
            updateSql = String.format("alter table %s add column %s text", "hw_content", "extension_field");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增责任老师
     */
    public void addTeacherInCharge(SQLiteDatabase db) {
        try {
            // A second run fails because the column exists; the error is printed and t_group is
            // left unchanged.
            String updateSql = String.format("alter table %s add column %s text", "t_group", "teacher_in_charge");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增模版表
     */
    public void createTemplateTables(SQLiteDatabase db) {
        try {
            // If either createTable throws, the is_all_post column is not added.
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(TemplateGroup.class);
            AppDatabase.getInstance(UxinApplication.getContext()).createTable(TemplateContent.class);

            String updateSql = String.format("alter table %s add column %s integer", "hw_content", "is_all_post");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增yjtGroupID
     */
    public void addYjtGroupId(SQLiteDatabase db) {
        try {
            // Same pattern as addTeacherInCharge: a repeat or failing ALTER is printed and
            // skipped.
            String updateSql = String.format("alter table %s add column %s text", "t_group", "yjt_group_id");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * message_theme 是否全部已读
     */
    public void addIsAllPostRead(SQLiteDatabase db) {
        try {
            // message_theme must already exist (createThemeTables makes it); otherwise the ALTER
            // fails and is only printed.
            String updateSql = String.format("alter table %s add column %s integer", "message_theme", "is_all_post_read");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 作业新增batchId
     */
    public void addBatchId(SQLiteDatabase db) {
        try {
            // Adds batch_id as text; a duplicate column error is caught here.
            String updateSql = String.format("alter table %s add column %s text", "hw_content", "batch_id");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 主题新增extension_field字段
     */
    public void addThemeExtensionField(SQLiteDatabase db) {
        try {
            // Adds extension_field to message_theme; hw_content gets its own extension_field in
            // addHwContentColumns.
            String updateSql = String.format("alter table %s add column %s text", "message_theme", "extension_field");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增好友子账号
     */
    public void addChildrenAccount(SQLiteDatabase db) {
        try {
            // The t_friend schema written by modifyFriendTables already has children_account, so
            // after that rebuild this ALTER fails and is caught.
            String updateSql = String.format("alter table %s add column %s text", "t_friend", "children_account");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增作业催交字段
     */
    public void addIsCuijiao(SQLiteDatabase db) {
        try {
            // is_cuijiao is an integer column; existing rows get null.
            String updateSql = String.format("alter table %s add column %s integer", "hw_content", "is_cuijiao");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 收藏新增message_json字段
     */
    public void addMessageJson(SQLiteDatabase db) {
        try {
            // Failures, such as a missing favorites_list table, are printed and not passed on.
            String updateSql = String.format("alter table %s add column %s text", "favorites_list", "message_json");
            db.execSQL(updateSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 迁移表结构和数据
     */
    private class TableMigration {
        /**
         * Column names read from oldTable; position i pairs with newColumns[i].
         */
        private String[] oldColumns;

        private String[] newColumns;

        private String oldTable;

        /**
         * Every setter returns this, so a migration is built as one chained expression, as in
         * migrateMsgTable.
         */
        public TableMigration setEntityClass(Class entityClass) {
            this.entityClass = entityClass;
            return this;
        }

        private String newTable;
        /**
         * migrateTable passes this class to AppDatabase.createTable to build newTable.
         */
        private Class entityClass;

        public TableMigration setNewTable(String newTable) {
            this.newTable = newTable;
            return this;
        }

        public TableMigration setOldColumns(String[] oldColumns) {
            this.oldColumns = oldColumns;
            return this;

        }

        public String getOldTable() {
            return oldTable;
        }

        public TableMigration setOldTable(String oldTable) {
            this.oldTable = oldTable;
            return this;
        }

        public TableMigration setNewColumns(String[] newColumns) {
            this.newColumns = newColumns;
            return this;
        }

        public String[] getOldColumns() {
            return oldColumns;
        }

        public String[] getNewColumns() {
            return newColumns;
        }

        public String getNewTable() {
            return newTable;
        }

        public Class getEntityClass() {
            return entityClass;
        }
    }


}
