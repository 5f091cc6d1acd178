/*
 * Exposes two tables of user.db, t_user_id and t_user_info, through UserDbHelper, which is created
 * in onCreate. URI_MATCHER maps the URIs CONTENT_URI_PREFIX + "t_user_id" and "t_user_info" to the
 * two tables. Inserting into t_user_id clears it first, so it holds at most one row. Inserting
 * into t_user_info updates the row with the same user_id if there is one, and otherwise inserts a
 * new row. Exceptions are printed and swallowed, and insert always returns null.
 */
package com.obteria.macyandlarry.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obteria.macyandlarry.util.LogUtil;

/**
 * 提供t_user_id与t_user_info两张表的访问
 */
public class UnxinContentProvider extends ContentProvider {

	/**
	 * Clients build their URIs from this authority, and URI_MATCHER registers both table paths
	 * under it.
	 */
	public static final String AUTHORITY = "com.zzvcom.db";
	public static final String DB_NAME = "user.db";
	/**
	 * Passed to UserDbHelper together with DB_NAME when the provider is created.
	 */
	public static final int DB_VERSION = 9;
	public static final String CONTENT_URI_PREFIX = "content://" + AUTHORITY + "/";
	private static final int MATCH_USER_ID = 1;
	private static final int MATCH_USER_INFO = 2;

	private UserDbHelper dbHelper;

	// 常量UriMatcher.NO_MATCH表示不匹配
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, "t_user_id", MATCH_USER_ID);
		URI_MATCHER.addURI(AUTHORITY, "t_user_info", MATCH_USER_INFO);
	}

	/**
	 * Ignores the URI and selection, always empties t_user_id, and returns 0 whatever was removed.
	 */
	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
				try {
					LogUtil.i("userid 信息删除");
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					db.delete("t_user_id", null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
		return 0;
	}


	@Override
	public String getType(Uri arg0) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			switch (URI_MATCHER.match(uri)) {
			case MATCH_USER_ID:
				// Clearing first keeps t_user_id at a single row.
				db.delete("t_user_id", null, null);// 先清空t_user_id表
				db.insert("t_user_id", null, values);
				LogUtil.i("user 信息入库");
				break;
			case MATCH_USER_INFO:
				saveUserInfo(values, db);
				break;
			// Unmatched URIs are ignored without error.
			default:

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将用户拓展信息保存到数据库表t_user_info中
	 */
	private void saveUserInfo(ContentValues values, SQLiteDatabase db) {
		Cursor c = null;
		try {
			// The "user_id" value must be a String, or the cast throws and nothing is saved. The
			// existence check chooses between update and insert.
			String userId = (String) values.get("user_id");
			String where = "user_id" + "=?";
			String[] whereArgs = {userId};
			c = db.query("t_user_info", null, where, whereArgs,
					null, null, null);
			long result = 0;
			if (c.moveToNext()) {
				result = db.update("t_user_info", values, where, whereArgs);
			} else {
				result = db.insert("t_user_info", null, values);
			}
			// Holds the updated-row count or the new row id; insert gives -1 on failure, so
			// nothing is logged.
			if (result > 0) {
				LogUtil.i("user扩展信息入库:"+"userId=" + userId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Closed in finally, so the cursor is released even when the write throws.
			if(c != null && !c.isClosed()) c.close();
		}
	}

	@Override
	public boolean onCreate() {
		LogUtil.i("user 数据库初始化");
		dbHelper = new UserDbHelper(getContext(), DB_NAME, null, DB_VERSION);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case MATCH_USER_ID:
			// The t_user_id query ignores the projection, selection and order arguments.
			return db.query("t_user_id", null, null, null, null, null, null);
		case MATCH_USER_INFO:
			// The projection is ignored here as well; selection, arguments and order are passed
			// through.
			return db.query("t_user_info", null, selection, selectionArgs, null, null, orderBy);
		default:
			break;
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Ignores the URI, always updates t_user_info, and returns 0 whatever was changed.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.update("t_user_info", values, where, whereArgs);
		LogUtil.i("user 信息更新");
		return 0;
	}

}
