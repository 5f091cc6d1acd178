/*
 * Opens one SQLite database per signed-in user, naming the file after the user id, and builds or
 * migrates its schema. Tables come from two sources: hand-written SQL for the friend, group,
 * group-member and recommendation tables, and ORM entity classes created through the AppDatabase
 * singleton. onCreate builds everything. onUpgrade either rebuilds from scratch for old versions
 * or replays numbered DatabaseUpgrader steps one version at a time. closeDatabase clears the
 * singleton so that a later getInstance reopens the database under the user current at that time.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obteria.macyandlarry.entity.AdertisingItem;
import com.obteria.macyandlarry.entity.AppItemState;
import com.obteria.macyandlarry.entity.AppNewState;
import com.obteria.macyandlarry.entity.Favorites;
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
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.WriteLogToFileMF;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

public class AppDatabaseHelper extends VcomDatabaseHelper{
    /**
     * Shared singleton; null until the first getInstance and null again after closeDatabase.
     */
    private static AppDatabaseHelper instance;
    private Context context;
    /**
     * Static, so when no user is found the file name reuses the last user id set here, or this
     * default if none was ever set.
     */
    private static String dbNamePrefix = "vocmdefault";


    private AppDatabaseHelper(Context context, String databaseName, int databseVersion) {
        super(context, databaseName, databseVersion);
        this.context = context;
    }

    /**
     * The user is looked up only when the instance is created, so a different signed-in user is
     * picked up only after closeDatabase has reset the field.
     */
    public static AppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabaseHelper.class) {
                User user = ProcessUtil.getUser(context);
                if (user != null) {
                    dbNamePrefix = user.getUserId();
                }else{
                    // Without a user the database still opens, under the previous prefix; the
                    // problem is only written to the log file.
                    WriteLogToFileMF.saveLogToFile("DBO getInstance 使用数据库出错，没有获取到用户信息");
                }
                // For a user id u1 the file is u1_macyandlarry.sqlite. The stored schema version
                // is compared with Init.DATABASE_VERSION to decide between onCreate and onUpgrade.
                instance = new AppDatabaseHelper(context,dbNamePrefix+ "_macyandlarry.sqlite", Init.DATABASE_VERSION);
            }
        }
        return instance;
    }


    /**
     * Closes the live singleton fetched through getInstance rather than this, then clears the
     * field; failures are only printed.
     */
    public void closeDatabase() {
        try {
            AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(context);
            dbHelper.close();
            instance = null;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Raw-SQL tables are dropped by name because they have no entity classes; the rest go through
     * the ORM, so their table names follow each entity's mapping.
     */
    public void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS t_friend");
        db.execSQL("DROP TABLE IF EXISTS t_group");
        db.execSQL("DROP TABLE IF EXISTS t_groupFriend");
        db.execSQL("DROP TABLE IF EXISTS t_recommand_type");

        AppDatabase.getInstance(context).dropTable(Favorites.class);
        AppDatabase.getInstance(context).dropTable(AdertisingItem.class);
        AppDatabase.getInstance(context).dropTable(SnSendmessagelog.class);
        AppDatabase.getInstance(context).dropTable(SnSchool.class);
        AppDatabase.getInstance(context).dropTable(SignedItem.class);
        AppDatabase.getInstance(context).dropTable(Message.class);
        AppDatabase.getInstance(context).dropTable(TopicComment.class);
        AppDatabase.getInstance(context).dropTable(TopicLike.class);
        AppDatabase.getInstance(context).dropTable(HWContent.class);
        AppDatabase.getInstance(context).dropTable(MessageTheme.class);
        AppDatabase.getInstance(context).dropTable(ThemeComment.class);
        AppDatabase.getInstance(context).dropTable(ThemeLike.class);
        AppDatabase.getInstance(context).dropTable(AppItemState.class);
        AppDatabase.getInstance(context).dropTable(AppNewState.class);
    }

    public void createAllTables(SQLiteDatabase db) {
        // Friend rows are keyed by f_id alone, so two friends with the same id cannot both be
        // stored.
        db.execSQL("create table t_friend(f_id text not null primary key, user_type text, school_id text, f_name text, real_name text, sex text, header_image_url text, mobile text, sort text, children_account text, sign text);");
        db.execSQL(GroupDao.CREATE_TABLE_SQL);
        // The composite key (g_id, f_id) lets one friend belong to many groups, but only once per
        // group.
        db.execSQL("create table t_groupFriend(g_id text not null, f_id text not null, f_name text, real_name text, user_type text, sort text, header_image_url text, constraint id primary key (g_id,f_id))");
        // id autoincrements, so the same message can be stored more than once; message_type,
        // message_id and item_type must be present.
        db.execSQL("create table t_recommand_type (id integer primary key autoincrement, message_type text not null, message_id text not null, created_at text, title text, image_url text , content_url text , batch_id text,item_id text,item_type text not null);");

        // Each ORM table is created through the AppDatabase singleton, which wraps the instance
        // returned by AppDatabaseHelper.getInstance.
        AppDatabase.getInstance(context).createTable(Favorites.class);
        AppDatabase.getInstance(context).createTable(AdertisingItem.class);
        AppDatabase.getInstance(context).createTable(SnSendmessagelog.class);
        AppDatabase.getInstance(context).createTable(SnSchool.class);
        AppDatabase.getInstance(context).createTable(SignedItem.class);
        AppDatabase.getInstance(context).createTable(Message.class);
        AppDatabase.getInstance(context).createTable(Topic.class);
        AppDatabase.getInstance(context).createTable(TopicComment.class);
        AppDatabase.getInstance(context).createTable(TopicLike.class);
        AppDatabase.getInstance(context).createTable(HWContent.class);
        AppDatabase.getInstance(context).createTable(MessageTheme.class);
        AppDatabase.getInstance(context).createTable(ThemeComment.class);
        AppDatabase.getInstance(context).createTable(ThemeLike.class);
        AppDatabase.getInstance(context).createTable(TemplateGroup.class);
        AppDatabase.getInstance(context).createTable(TemplateContent.class);
        AppDatabase.getInstance(context).createTable(AppItemState.class);
        AppDatabase.getInstance(context).createTable(AppNewState.class);
    }

    /**
     * Runs when the per-user file has no schema yet and builds every raw and ORM table.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        System.out.println("database===========database create");
        createAllTables(database);
    }

    /**
     * Runs when the stored version is below the version passed to the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LogUtil.i("database upgrade oldVersion: " + oldVersion + "| newVersion: "+ newVersion);
        // Versions before 28 have no step-by-step path: every table is dropped and recreated, so
        // all stored rows are lost.
        if(oldVersion < 28) {
            dropAllTables(database);
            createAllTables(database);
        } else {
            DatabaseUpgrader upgrader = new DatabaseUpgrader();
            // cases 30 and 34 fall through to the next step
            for(int i = oldVersion; i < newVersion; i++){
                // Each case i migrates from version i to i+1, and the loop applies the steps in
                // order. For example, from 36 to 38, i takes the values 36 and then 37, running
                // addYjtGroupId and then addIsAllPostRead. Starting at 30, i=30 runs
                // upgradeSignedItems and dropTemplateTables, and i=31 runs dropTemplateTables
                // again.
                switch (i){
                    case 28:
                        upgrader.modifyFriendTables(database);
                        break;
                    case 29:
                        // This step and a few others receive the context instead of the open
                        // database passed to onUpgrade.
                        upgrader.createSchoolTables(context);
                        break;
                    case 30:
                        upgrader.upgradeSignedItems(context, database);
                    case 31:
                        upgrader.dropTemplateTables(context, database);
                        break;
                    case 32:
                        upgrader.migrateMessageTables(database);
                        break;
                    case 33:
                        upgrader.createThemeTables(database);
                        break;
                    case 34:
                        upgrader.createTemplateTables(database);
                    case 35:
                        upgrader.addTeacherInCharge(database);
                        break;
                    case 36:
                        upgrader.addYjtGroupId(database);
                        break;
                    case 37:
                        upgrader.addIsAllPostRead(database);
                        break;
                    case 38:
                        upgrader.createAppItemStateTable(context);
                        upgrader.addBatchId(database);
                        break;
                    // No case 39 precedes this one, so an upgrade passing through version 39 does
                    // nothing for that step. runUpgradeTasks takes neither the database nor the
                    // context.
                    case 40:
                        upgrader.runUpgradeTasks();
                        break;
                    case 41:
                        upgrader.addThemeExtensionField(database);
                        break;
                    case 42:
                        upgrader.addChildrenAccount(database);
                        break;
                    case 43:
                        upgrader.addIsCuijiao(database);
                        break;
                    case 44:
                        upgrader.addMessageJson(database);
                        break;
                    case 45:
                        upgrader.upgradeAppNewState(context, database);
                        break;
                    case 46:
                        upgrader.addHwContentColumns(context, database);
                        break;
                }
            }
        }
    }
}
