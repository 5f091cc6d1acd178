/*
 * Opens the file database under a fixed name at schema version 2 and creates its FileInfo table
 * through FileDbo. A single helper is kept in a static field until closeHelper clears it. Any
 * upgrade or downgrade drops the FileInfo table and builds it again, so stored file contents do
 * not survive a version change.
 */
package com.obteria.macyandlarry.database.filedb.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obteria.macyandlarry.database.filedb.entity.FileInfo;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.WriteLogToFile;
import com.valrivel.common.orm.api.VcomDatabaseHelper;

public class FileDbHelper extends VcomDatabaseHelper {

    /**
     * Holds the context from the first construction. While the instance exists, later getInstance
     * calls ignore the context they pass.
     */
    private Context context;
    private static int version = 2;
    private static FileDbHelper instance;

    /**
     * Joined with the _macyandlarry.sqlite suffix, this forms the database file name.
     */
    private static String namePrefix = "vcomdefaultquanjufile";

    private FileDbHelper(Context context, String name, int version) {
        super(context, name, version);
        this.context = context;
    }

    public static FileDbHelper getInstance(Context context) {

        if (instance == null) {
            synchronized (FileDbHelper.class) {
                instance = new FileDbHelper(context, namePrefix + "_macyandlarry.sqlite", version);
            }
        }
        // The name is logged on every call, not only on creation.
        String databaseName = namePrefix + "_macyandlarry.sqlite";
        WriteLogToFile.saveLogToFile("DBO getInstance 使用数据库：" + databaseName);
        return instance;
    }

    /**
     * Clearing instance makes the next getInstance open a new helper.
     */
    public void closeHelper() {
        try {
            FileDbHelper helper = getInstance(context);
            helper.close();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onConfigureDb(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * The given database is not used. The table is created through FileDbo, which obtains this
     * helper through getInstance.
     */
    public void createTables(SQLiteDatabase sqLiteDatabase) {

        FileDbo.obtainInstance(context).createTable(FileInfo.class);

    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        System.out.println("database===========database create");
        this.createTables(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        LogUtil.i("database onDowngrade: " + oldVersion + "| newVersion: " + newVersion);
        // 当版本号由高降回低时，执行该方法将已经存在的表全部删掉，再重新建立
        FileDbo.obtainInstance(context).dropTable(FileInfo.class);
        FileDbo.obtainInstance(context).createTable(FileInfo.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        LogUtil.i("database upgrade oldVersion: " + oldVersion + "| newVersion: " + newVersion);
        // 升级时删掉已有的表，再重新建立
        FileDbo.obtainInstance(context).dropTable(FileInfo.class);
        FileDbo.obtainInstance(context).createTable(FileInfo.class);

    }


}
