/*
 * Keeps one SQLite file per signed-in user, named from the user's id, and adds on top of VcomDBO
 * the card-scoped lookups the LBS screens use. A single static instance is shared: getInstance
 * opens it with the user of that moment, and close shuts the file and clears the instance. The
 * next getInstance then opens the file of whoever is signed in. The lookups build ORMLite queries
 * with SelectArg parameters; if building throws SQLException they print the trace and return null.
 */
package com.valrivel.lbs.support.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obteria.macyandlarry.entity.LBS_Message;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.orm.api.VcomDBO;
import com.valrivel.common.orm.api.VcomDatabaseHelper;
import com.valrivel.lbs.datafactory.table.CircleAreaTable;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.MuteModeTable;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.SettingResultTable;
import com.valrivel.lbs.datafactory.table.WhiteList;

import java.sql.SQLException;
import java.util.List;

/**
 * 学生卡(平安通)本地数据库, one file per signed-in user. close releases it at logout.
 */
public class DatabaseHelper extends VcomDBO {
    private static final int DATABASE_VERSION = 1;
    /**
     * Tables created when a file is first made; a new table class must be listed here for
     * LbsOpenHelper.onCreate to create it.
     */
    private static final Class[] TABLES = {PingAnTongUserTable.class, CircleAreaTable.class, FamilyNum.class,
            WhiteList.class, MuteModeTable.class, SettingResultTable.class, LBS_Message.class};
    private static DatabaseHelper instance;

    private DatabaseHelper(VcomDatabaseHelper helper) {
        super(helper);
    }

    /**
     * Synchronized so that concurrent first calls open the file only once. The user is read only
     * when the instance is made, so after a user change the old file stays in use until close.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            User user = ProcessUtil.getUser(context);
            // Example: user id 42 gives 42_lbs.sqlite; with no user it is lbsdefault_lbs.sqlite.
            String prefix = user != null ? user.getUserId() : "lbsdefault";
            instance = new DatabaseHelper(new LbsOpenHelper(context.getApplicationContext(), prefix + "_lbs.sqlite"));
        }
        return instance;
    }

    public synchronized void close(Context context) {
        getdatabaseHelper().close();
        // Clears the static only if it still holds this object, so closing an older helper leaves
        // a newer instance in place.
        if (instance == this) {
            instance = null;
        }
    }

    public int clearTable(String tableName) {
        // Passes no selection or arguments; LocalUserStore.clear uses it to empty pingantong_user.
        return sqlDelete(tableName, null, null);
    }

    /**
     * This card's numbers for this user, lowest id first; that order is what gives findWhiteList
     * its positions.
     */
    public List<WhiteList> getWhiteLists(PingAnTongUserTable user) {
        QueryBuilder<WhiteList, Integer> builder = getQueryBuilder(WhiteList.class);
        try {
            builder.orderBy("id", true).where().eq("cardid", new SelectArg(user.getCardid()))
                    .and().eq("userId", new SelectArg(user.getUserId()));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return queryList(WhiteList.class, builder);
    }

    /**
     * The index-th (from 1) stored number of this card, or null.
     */
    public WhiteList findWhiteList(PingAnTongUserTable user, int index) {
        List<WhiteList> list = getWhiteLists(user);
        // Example: with three rows, index 1 gives the first row, and 0 or 4 give null.
        return list != null && index >= 1 && index <= list.size() ? list.get(index - 1) : null;
    }

    public MuteModeTable queryMuteMode(PingAnTongUserTable user, int timerId) {
        QueryBuilder<MuteModeTable, Integer> builder = getQueryBuilder(MuteModeTable.class);
        try {
            builder.where().eq("cardid", new SelectArg(user.getCardid())).and()
                    .eq("userid", new SelectArg(user.getUserId())).and().eq("timerId", timerId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return (MuteModeTable) queryObject(MuteModeTable.class, builder);
    }

    public FamilyNum findFamilyNum(PingAnTongUserTable user, String label) {
        QueryBuilder<FamilyNum, Integer> builder = getQueryBuilder(FamilyNum.class);
        try {
            builder.where().eq("cardid", new SelectArg(user.getCardid())).and()
                    .eq("userid", new SelectArg(user.getUserId())).and().eq("name", new SelectArg(label));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return (FamilyNum) queryObject(FamilyNum.class, builder);
    }

    /**
     * Newest first: rows offset .. offset+size-1 of this card's messages.
     */
    public List<SettingResultTable> queryMessages(PingAnTongUserTable user, int offset, int size) {
        QueryBuilder<SettingResultTable, Integer> builder = getQueryBuilder(SettingResultTable.class);
        try {
            // Filters on cardid alone. Example: offset 20 and size 10 give the 21st to 30th newest
            // rows.
            builder.orderBy("id", false).offset(offset).limit(size).where().eq("cardid", new SelectArg(user.getCardid()));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return queryList(SettingResultTable.class, builder);
    }

    public int deleteMessages(Context context, String cardId) {
        try {
            DeleteBuilder<SettingResultTable, Integer> builder = getDao(SettingResultTable.class).deleteBuilder();
            builder.where().eq("cardid", new SelectArg(cardId));
            // Returns how many rows were deleted, or 0 if ORMLite throws.
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static class LbsOpenHelper extends VcomDatabaseHelper {
        LbsOpenHelper(Context context, String name) {
            super(context, name, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                // createTableIfNotExists tolerates tables that already exist; a failure is
                // rethrown unchecked rather than swallowed.
                for (Class table : TABLES) {
                    TableUtils.createTableIfNotExists(connectionSource, table);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }
}
