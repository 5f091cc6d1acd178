/*
 * Keeps the signed-in user in a content provider across two tables: one holding the current user
 * id, and one holding user-info rows keyed by user_id. addUser writes to both tables. getUser
 * reads the id row, then builds a User from the matching info row. Each update method follows the
 * same pattern: read the current id, return quietly when there is no id row, throw (then catch and
 * print) when the id is empty, and otherwise update only the named columns of that user's row.
 * buildValues and readFromCursor map User to columns and back, so a new column must be added in
 * both.
 */
package com.obteria.macyandlarry.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.utils.GsonUtil;

public class ProcessUtil {

	/**
	 * User-info table, always filtered with a user_id=? selection.
	 */
	private static final Uri USER_URI = Uri.parse("content://com.zzvcom.db/t_user_info");

	/**
	 * Current-id table; it is queried without a filter and only its first row is read.
	 */
	private static final Uri ID_URI = Uri.parse("content://com.zzvcom.db/t_user_id");

	/**
	 * A null user throws before any write. addUserID checks the id before inserting, so an empty
	 * id also throws with nothing written. The id row goes in before the info row.
	 */
	public static void addUser(Context context, User user) {
		if (user == null) {
			throw new IllegalArgumentException("user不能为空");
		}
		final ContentResolver resolver = context.getContentResolver();
		addUserID(resolver, user.getUserId());
		addUserInfo(resolver, user);
	}

	private static void addUserID(ContentResolver contentResolver, String userId) {
		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId不能为空");
		}
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		contentResolver.insert(ID_URI, values);
	}

	private static void addUserInfo(ContentResolver contentResolver, User user) {
		contentResolver.insert(USER_URI, buildValues(user));
	}

	/**
	 * Empty password, sync times, notify_buy, subject and yjt_response, and a null domain, are
	 * left out. An update therefore keeps those stored values. The other fields are always put,
	 * even when null.
	 */
	public static ContentValues buildValues(User user) {
		ContentValues values = new ContentValues();
		values.put("user_id", user.getUserId());
		values.put("school_id", user.getSchool_id());
		values.put("register_name", user.getRegisterName());
		values.put("real_name", user.getRealName());
		values.put("nick_name", user.getNickName());
		values.put("gender", user.getGender());
		values.put("header_image_url", user.getHeader_image_url());
		values.put("mobile", user.getMobile());

		if (!TextUtils.isEmpty(user.getPassword())) {
			values.put("password", user.getPassword());
		}
		values.put("sign", user.getSign());
		values.put("verify_State", user.getVerifyState());
		values.put("relation_account", user.getRelation_account());
		values.put("permission_level", user.getPermissionLevel());
		values.put("type", user.getType());
		values.put("flag_of_updating", user.getFlag_of_updating());
		values.put("area_id", user.getArea_id());
		if (user.getDomain() != null) {
			// Domain is stored as a JSON string; readFromCursor parses it back with
			// GsonUtil.fromJson.
			String domainStr = GsonUtil.toJson(user.getDomain());
			values.put("domain", domainStr);
		}
		if (!TextUtils.isEmpty(user.getP2p_message_sync_at())) {
			values.put("p2p_message_sync_at", user.getP2p_message_sync_at());
		}
		if (!TextUtils.isEmpty(user.getGroup_message_sync_at())) {
			values.put("group_message_sync_at", user.getGroup_message_sync_at());
		}
		if (!TextUtils.isEmpty(user.getPublic_message_sync_at())) {
			values.put("public_message_sync_at", user.getPublic_message_sync_at());
		}
		if (!TextUtils.isEmpty(user.getSchool_no_msg_sync_at())) {
			values.put("school_no_msg_sync_at", user.getSchool_no_msg_sync_at());
		}
		if (!TextUtils.isEmpty(user.getSend_record_sync_at())) {
			values.put("send_record_sync_at", user.getSend_record_sync_at());
		}

		values.put("session_id", user.getSessionId());
		if (!TextUtils.isEmpty(user.notifyBuy)){
			values.put("notify_buy", user.notifyBuy);
		}
		if (!TextUtils.isEmpty(user.getSubject())){
			values.put("subject", user.getSubject());
		}
		if (!TextUtils.isEmpty(user.getYjt_response())){
			values.put("yjt_response", user.getYjt_response());
		}
		return values;
	}

	public static void deleteCurUserId(Context context) {
		try {
			// Removes every row of the id table, after which getUser finds no id row and returns
			// null. Errors are printed and ignored.
			context.getContentResolver().delete(ID_URI, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getSchoolNoTime(Context context){
		User user = getUser(context);
		// Null whenever getUser returns no user.
		return user == null ? null : user.getSchool_no_msg_sync_at();
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.getString(index);
	}

	public static User getUser(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = queryCurId(resolver);
		if (cursor == null) {
			return null;
		}
		if (!cursor.moveToNext()) {
			cursor.close();
			return null;
		}
		// Only the first id row is used. The id cursor is closed before the second query, and
		// readFromCursor closes the info cursor.
		String userId = ProcessUtil.getString(cursor, "user_id");
		cursor.close();
		// If the id exists but no info row matches, readFromCursor returns null and shows its
		// toast.
		return readFromCursor(resolver.query(USER_URI, null, "user_id=?", new String[] { userId }, null));
	}

	private static Cursor queryCurId(ContentResolver resolver) {
		return resolver.query(ID_URI, null, null, null, null);
	}

	/**
	 * Reads the first row into a User and closes the cursor; shows a toast when no user could be read.
	 */
	private static User readFromCursor(Cursor cursor) {
		User user = null;
		try {
			if (cursor != null && cursor.moveToNext()) {

				// The User is created before the columns are read. If getColumnIndexOrThrow fails
				// on a missing column, the partly filled user is returned and no toast appears.
				user = new User();
				user.setUserId(getString(cursor, "user_id"));
				user.setRegisterName(getString(cursor, "register_name"));
				user.setRealName(getString(cursor, "real_name"));
				user.setNickName(getString(cursor, "nick_name"));
				user.setGender(getString(cursor, "gender"));
				user.setSchool_id(getString(cursor, "school_id"));
				user.setHeader_image_url(getString(cursor, "header_image_url"));
				user.setMobile(getString(cursor, "mobile"));
				user.setPassword(getString(cursor, "password"));
				user.setSign(getString(cursor, "sign"));
				user.setVerifyState(getString(cursor, "verify_State"));
				user.setRelation_account(getString(cursor, "relation_account"));
				user.setPermissionLevel(getString(cursor, "permission_level"));
				user.setType(getString(cursor, "type"));
				user.setFlag_of_updating(getString(cursor, "flag_of_updating"));
				user.setArea_id(getString(cursor, "area_id"));
				String domainStr = getString(cursor, "domain");
				Domain domain = GsonUtil.fromJson(domainStr, Domain.class);
				if (domain != null) {
					user.setDomain(domain);
					if (!TextUtils.isEmpty(domain.getApi_url())) {
						// Reading a user also points Init.SERVICEIP and
						// Init.SERVICE_CHANGELIANJIE_IP at the stored domain's URLs when they are
						// non-empty, so getUser changes these global addresses as a side effect.
						Init.SERVICEIP = domain.getApi_url();
					}
					if (!TextUtils.isEmpty(domain.getLp_url())) {
						Init.SERVICE_CHANGELIANJIE_IP = domain.getLp_url();
					}
				}
				user.setP2p_message_sync_at(getString(cursor, "p2p_message_sync_at"));
				user.setGroup_message_sync_at(getString(cursor, "group_message_sync_at"));
				user.setPublic_message_sync_at(getString(cursor, "public_message_sync_at"));
				user.setSchool_no_msg_sync_at(getString(cursor, "school_no_msg_sync_at"));
				user.setSend_record_sync_at(getString(cursor, "send_record_sync_at"));
				user.setSessionId(getString(cursor, "session_id"));
				user.notifyBuy = getString(cursor, "notify_buy");
				user.setSubject(getString(cursor, "subject"));
				user.setYjt_response(getString(cursor, "yjt_response"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on every path, including after an exception.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (user == null) {
			// Toast.makeText needs a thread with a Looper, normally the main thread, so callers
			// that may get no user must run on one.
			Toast.makeText(UxinApplication.getContext(), "获取用户信息失败，请重新登录后再试", Toast.LENGTH_SHORT).show();
		}
		return user;
	}

	public static void updateGroupTime(Context context, String time) {
		updateTime(context, "group_message_sync_at", time);
	}

	public static void updateNotifyBuy(Context context, boolean notifyBuy) {
		Cursor cursorInfo = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursorInfo = queryCurId(resolver);
			String userId = null;
			if (cursorInfo.moveToNext()) {
				userId = ProcessUtil.getString(cursorInfo, "user_id");
				cursorInfo.close();
				if (TextUtils.isEmpty(userId)) {
					throw new IllegalArgumentException("userid不能为空");
				}
			} else {
				cursorInfo.close();
				return;
			}
			ContentValues values = new ContentValues();
			// Stores the flag as "1"/"0" text, the same form the notify_buy column takes from
			// buildValues.
			values.put("notify_buy", notifyBuy ? "1" : "0");
			resolver.update(USER_URI, values, "user_id=?", new String[] { userId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorInfo != null && !cursorInfo.isClosed()) {
				cursorInfo.close();
			}
		}
	}

	public static void updateP2PTime(Context context, String time) {
		updateTime(context, "p2p_message_sync_at", time);
	}

	public static void updatePublicTime(Context context, String time) {
		updateTime(context, "public_message_sync_at", time);
	}

	public static void updateSchoolNoTime(Context context, String time) {
		updateTime(context, "school_no_msg_sync_at", time);
	}

	public static void updateSendRecordTime(Context context, String time) {
		updateTime(context, "send_record_sync_at", time);
	}

	public static void updateSessionId(Context context, String sessionId) {
		Cursor cursorInfo = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursorInfo = queryCurId(resolver);
			String userId = null;
			if (cursorInfo.moveToNext()) {
				userId = ProcessUtil.getString(cursorInfo, "user_id");
				cursorInfo.close();
				if (TextUtils.isEmpty(userId)) {
					throw new IllegalArgumentException("userid不能为空");
				}
			} else {
				cursorInfo.close();
				return;
			}
			ContentValues values = new ContentValues();
			// Only session_id is written; other columns of the row stay unchanged.
			values.put("session_id", sessionId);
			resolver.update(USER_URI, values, "user_id=?", new String[] { userId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorInfo != null && !cursorInfo.isClosed()) {
				cursorInfo.close();
			}
		}
	}

	public static void updateSubject(Context context, String subject){
		Cursor cursorInfo = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursorInfo = queryCurId(resolver);
			String userId = null;
			if (cursorInfo.moveToNext()) {
				userId = ProcessUtil.getString(cursorInfo, "user_id");
				cursorInfo.close();
				if (TextUtils.isEmpty(userId)) {
					throw new IllegalArgumentException("userid不能为空");
				}
			} else {
				cursorInfo.close();
				return;
			}
			ContentValues values = new ContentValues();
			values.put("subject", subject);
			resolver.update(USER_URI, values, "user_id=?", new String[] { userId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorInfo != null && !cursorInfo.isClosed()) {
				cursorInfo.close();
			}
		}
	}

	/**
	 * Shared by the five sync-time setters. column becomes a ContentValues key, so it must be a
	 * column name of the info table.
	 */
	private static void updateTime(Context context, String column, String time) {
		Cursor cursorInfo = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursorInfo = queryCurId(resolver);
			String userId = null;
			if (cursorInfo.moveToNext()) {
				userId = ProcessUtil.getString(cursorInfo, "user_id");
				cursorInfo.close();
				if (TextUtils.isEmpty(userId)) {
					// Caught by the catch below, so an empty id only prints a stack trace and
					// skips the update.
					throw new IllegalArgumentException("userid不能为空");
				}
			} else {
				cursorInfo.close();
				return;
			}
			ContentValues values = new ContentValues();
			values.put(column, time);
			// Touches only the current user's row; if no row matches, nothing is inserted.
			resolver.update(USER_URI, values, "user_id=?", new String[] { userId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorInfo != null && !cursorInfo.isClosed()) {
				cursorInfo.close();
			}
		}
	}

	/**
	 * Writes buildValues(user) over the current user's row. Optional fields left empty keep their
	 * stored values, while the always-put fields are overwritten, null included.
	 */
	public static void updateUser(Context context, User user) {

		Cursor cursorInfo = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursorInfo = queryCurId(resolver);
			String userId = null;
			if (cursorInfo.moveToNext()) {
				userId = ProcessUtil.getString(cursorInfo, "user_id");
				cursorInfo.close();
				if (TextUtils.isEmpty(userId)) {
					throw new IllegalArgumentException("userid不能为空");
				}
			} else {
				cursorInfo.close();
				return;
			}
			// A non-empty id on the passed user is replaced by the stored current id before
			// buildValues runs. An empty or null id is left as it is and is written into user_id.
			if (!TextUtils.isEmpty(user.getUserId())) {
				user.setUserId(userId);
			}
			resolver.update(USER_URI, buildValues(user), "user_id=?", new String[] { userId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorInfo != null && !cursorInfo.isClosed()) {
				cursorInfo.close();
			}
		}
	}

}
