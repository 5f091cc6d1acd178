/*
 * Declares raw SQLite access alongside the ORM interface: database handles, and delete, insert,
 * update and exec calls shaped like SQLiteDatabase's. It also offers queries that return rows as
 * maps or as objects of a given class.
 */
package com.valrivel.common.orm;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import java.util.List;

/**
 * Raw SQL on the database of one helper.
 */
public interface SQLInterface<T> {

    SQLiteDatabase getReadableDatabase();

    SQLiteDatabase getWritableDatabase();

    int sqlDelete(String table, String whereClause, String[] whereArgs);

    boolean sqlExecSQL(String sql);

    long sqlInsert(String table, String nullColumnHack, ContentValues values);

    List<ArrayMap> sqlQueryObjectList(String sql);

    List<?> sqlQueryObjectList(String sql, Class cls);

    int sqlUpdate(String table, ContentValues values, String whereClause, String[] whereArgs);
}
