/*
 * Test helpers the database tests share: they set the current user through ProcessUtil, reach that
 * user's AppDatabase singleton, run raw SQL, and map a database's tables to their columns. signIn
 * must come before db(), because the file opened belongs to the current user, and release must
 * follow each test so the next one opens the file anew.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** The local state the DAOs rest on: the current user (through ProcessUtil) and the app database of that user. */
final class Db {
    private Db() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the user current, as the sign-in does, and drops the database singletons of an earlier user or test. */
    static void signIn(String id, String type) {
        // Released first, so a database opened for an earlier user is not reused for this one.
        release();
        User user = new User();
        user.setUserId(id);
        user.setType(type);
        // Register name derived from the id, e.g. user1001.
        user.setRegisterName("user" + id);
        ProcessUtil.addUser(ctx(), user);
    }

    static void release() {
        AppDatabase.getInstance(ctx()).releaseInstance(ctx());
    }

    static SQLiteDatabase db() {
        return AppDatabase.getInstance(ctx()).getWritableDatabase();
    }

    static void exec(String... sql) {
        for (String s : sql) {
            db().execSQL(s);
        }
    }

    static String one(String sql) {
        // Returns the first column of the first row as text, so counts come back as strings such
        // as "0".
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    /** Table name (lower case) → its column names. */
    static Map<String, Set<String>> schema(SQLiteDatabase db) {
        Map<String, Set<String>> tables = new TreeMap<>();
        // Leaves out the tables Android and AUTOINCREMENT create, so only the app's own tables are
        // compared.
        Cursor t = db.rawQuery("select name from sqlite_master where type='table'"
                + " and name not in ('android_metadata','sqlite_sequence')", null);
        while (t.moveToNext()) {
            Set<String> columns = new TreeSet<>();
            Cursor c = db.rawQuery("pragma table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
            c.close();
            // Lower-cased so a table created as t_groupFriend compares equal to t_groupfriend.
            tables.put(t.getString(0).toLowerCase(), columns);
        }
        t.close();
        return tables;
    }
}
