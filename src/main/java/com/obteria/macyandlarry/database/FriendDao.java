/*
 * Maps the t_friend table of the app's SQLite store to Friend objects and back. The constants name
 * its columns and build its create statement, and the public methods query, insert, update and
 * delete rows. Most reads build SQL text with DatabaseUtils.sqlEscapeString quoting, pass it to
 * AppDatabase.sqlQueryObjectList, and turn each returned ArrayMap row into a Friend through
 * toFriend; the cursor-based lookups fill Friends with fillFriend instead. Group queries join
 * t_groupFriend on f_id and g_id, and role checks compare user types with the role values from
 * Init. Parent and student links are queries that match children_account against f_name.
 */
package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CharacterParser;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields, so instances can be created freely, as saveTeacherFriends does; each method
 * reaches AppDatabase through the passed Context, or through UxinApplication.getContext() in the
 * cursor lookups.
 */
public class FriendDao {
	/**
	 * These names are also spelled literally in several raw SQL strings below (f_id, f_name,
	 * user_type, children_account, t_groupFriend), so renaming a column means changing both the
	 * constant and those strings.
	 */
	public static final String TABLE_NAME = "t_friend";
	public static final String COLUMN_USER_ID = "f_id";
	public static final String COLUMN_REGISTER_NAME = "f_name";
	public static final String COLUMN_REAL_NAME = "real_name";
	public static final String COLUMN_GENDER = "sex";
	public static final String COLUMN_HEADER_IMAGE_URL = "header_image_url";
	public static final String COLUMN_MOBILE = "mobile";
	public static final String COLUMN_SIGN = "sign";
	public static final String COLUMN_SORT = "sort";

	public static final String COLUMN_USER_TYPE = "user_type";
	public static final String COLUMN_CHILDREN_ACCOUNT = "children_account";
	public static final String COLUMN_SCHOOL_ID = "school_id";

	/**
	 * create table t_friend( f_id text not null primary key, user_type text,
	 * school_id text, f_name text, real_name text, sex text,
	 * header_image_url text, mobile text, sort text, children_account text,
	 * sign text);
	 */
	public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME
			+ "(" + COLUMN_USER_ID + " text not null primary key, "
			+ COLUMN_USER_TYPE + " text, " + COLUMN_SCHOOL_ID + " text, "
			+ COLUMN_REGISTER_NAME + " text, " + COLUMN_REAL_NAME + " text, "
			+ COLUMN_GENDER + " text, " + COLUMN_HEADER_IMAGE_URL + " text, "
			+ COLUMN_MOBILE + " text, " + COLUMN_SORT + " text, "
			+ COLUMN_CHILDREN_ACCOUNT + " text, " + COLUMN_SIGN + " text);";

	/**
	 * Looks up each column by name and casts it to String, so a key absent from the map leaves
	 * that field null. A failed cast is printed and the partly filled Friend is still returned.
	 */
	private Friend toFriend(ArrayMap result) {
		Friend friend = null;
		try {
			friend = new Friend();
			friend.setUserId((String) result.get(COLUMN_USER_ID));
			friend.setRegisterName((String) result.get(COLUMN_REGISTER_NAME));
			friend.setRealName((String) result.get(COLUMN_REAL_NAME));
			friend.setGender((String) result.get(COLUMN_GENDER));
			friend.setHeader_image_url((String) result.get(COLUMN_HEADER_IMAGE_URL));
			friend.setMobile((String) result.get(COLUMN_MOBILE));
			friend.setSign((String) result.get(COLUMN_SIGN));
			friend.setSort((String) result.get(COLUMN_SORT));
			friend.setType((String) result.get(COLUMN_USER_TYPE));
			friend.setSchool_id((String) result.get(COLUMN_SCHOOL_ID));
			friend.setChildren_account((String) result.get(COLUMN_CHILDREN_ACCOUNT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return friend;
	}

	/**
	 * Produces one Friend per map, in query order, and an empty list gives an empty Group. Unlike
	 * toFriend, this method prints and then rethrows its exceptions.
	 */
	private Group<Friend> toFriendGroup(List<ArrayMap> result) {
		Group<Friend> friends = new Group<Friend>();
		try {
			for (ArrayMap map : result) {
				friends.add(toFriend(map));
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return friends;
	}

	/**
	 * Builds the body of an SQL IN list by splitting on commas, trimming each piece and quoting it
	 * with sqlEscapeString: " 5, 7," becomes '5','7', because String.split drops the trailing
	 * empty piece.
	 */
	private static String toSqlInList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(DatabaseUtils.sqlEscapeString(id.trim()));
		}
		return sb.toString();
	}

	/**
	 * The cursor must sit on a row that contains all eleven columns; a query with a null
	 * projection gives that. A missing column makes getColumnIndex return -1, and the read then
	 * fails.
	 */
	private void fillFriend(Cursor cursor, Friend friend) {
		friend.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
		friend.setRegisterName(cursor.getString(cursor.getColumnIndex(COLUMN_REGISTER_NAME)));
		friend.setRealName(cursor.getString(cursor.getColumnIndex(COLUMN_REAL_NAME)));
		friend.setGender(cursor.getString(cursor.getColumnIndex(COLUMN_GENDER)));
		friend.setHeader_image_url(cursor.getString(cursor.getColumnIndex(COLUMN_HEADER_IMAGE_URL)));
		friend.setMobile(cursor.getString(cursor.getColumnIndex(COLUMN_MOBILE)));
		friend.setSign(cursor.getString(cursor.getColumnIndex(COLUMN_SIGN)));
		friend.setSort(cursor.getString(cursor.getColumnIndex(COLUMN_SORT)));
		friend.setType(cursor.getString(cursor.getColumnIndex(COLUMN_USER_TYPE)));
		friend.setSchool_id(cursor.getString(cursor.getColumnIndex(COLUMN_SCHOOL_ID)));
		friend.setChildren_account(cursor.getString(cursor.getColumnIndex(COLUMN_CHILDREN_ACCOUNT)));
	}

	/**
	 * Returns the accounts linked to a_user through children_account. Errors are printed and
	 * rethrown.
	 */
	private List<Friend> getRelatedFriends(Context context, User a_user) {
		List<Friend> result = null;
		try {
			String sql = "";
			List<Friend> two = null;
			// For a parent, the nested select reads the parent's own children_account and matches
			// it against f_name, which finds the linked child row.
			if (a_user.getType().equals(Init.getInstance().getRoleParent())) {
				sql = "select * from " + TABLE_NAME + " where "
						+ COLUMN_REGISTER_NAME + " = (select "
						+ COLUMN_CHILDREN_ACCOUNT + " from " + TABLE_NAME
						+ " where " + COLUMN_REGISTER_NAME + "="
						+ DatabaseUtils.sqlEscapeString(a_user.getRegisterName()) + ")";
				result = toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(sql));
				// When a child is found, childSql collects every row that names that child in
				// children_account, the caller's own row included. Example: parent P with
				// children_account stu1 gives two = [P and any other parent of stu1].
				if (result.size() > 0) {
					String childSql = "select * from " + TABLE_NAME + " where "
							+ COLUMN_CHILDREN_ACCOUNT + "="
							+ DatabaseUtils.sqlEscapeString(((Friend) result.get(0)).getRegisterName());
					two	= toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(childSql));
				}
			} else if (a_user.getType()
					.equals(Init.getInstance().getRoleStudent())) {
				sql = "select * from " + TABLE_NAME + " where "
						+ COLUMN_CHILDREN_ACCOUNT + "="
						+ DatabaseUtils.sqlEscapeString(a_user.getRegisterName());
			} else {
				sql = "select * from " + TABLE_NAME;
				sql += " and 1=2";
			}

			// In the parent branch this runs the child query a second time and replaces the
			// earlier result, so the list becomes the child followed by the rows in two.
			result = toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(sql));
			if (two != null) {
				result.addAll(two);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Delegates to queryFriends with an exact f_name condition and takes the first row by sort
	 * order. If the query or get(0) fails, the exception is printed and null is returned.
	 */
	public Friend findFriendByName(Context context, String name) {
		Friend friend = null;
		try {
			String where = " where " + FriendDao.COLUMN_REGISTER_NAME + "="
					+ DatabaseUtils.sqlEscapeString(name);
			friend = queryFriends(context,where).get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return friend;
	}

	/**
	 * 获取所有朋友 ，并按照sort排序
	 */
	public Group<Friend> getAllFriends(Context context) {
		// Errors reach the caller after being printed, unlike the single-row lookups, which return
		// null.
		Group<Friend> friends;
		try {
			String sql = "select * from "+TABLE_NAME+" order by " + FriendDao.COLUMN_SORT;
			friends = toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(sql));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return friends;
	}

	/**
	 * Branches are tested in a fixed order: the "-2" groupId first, whatever the viewer's role;
	 * then a teacher viewer; then groupType "TG"; then "GG"; and every other case last. Every
	 * branch leaves out the current user's id and orders by the friend sort column.
	 */
	public Group<Friend> getGroupFriends(Context context, String groupId,
			String groupType, String typeRole) {
		Group<Friend> friends = new Group<Friend>();
		try {
			// The "-2" groupId skips t_groupFriend entirely and lists rows of teacher type from
			// the current user's school.
			boolean isGetALLTeacher = groupId.equals("-2");
			if (isGetALLTeacher == true) {// 获取所有教师

				User currentUser = ProcessUtil.getUser(context);
				String sql = "select * from " + TABLE_NAME + " where "
						+ FriendDao.COLUMN_USER_TYPE + "='"
						+ Init.getInstance().getRoleTeacher() + "' and "
						+ FriendDao.COLUMN_SCHOOL_ID + "="
						+ DatabaseUtils.sqlEscapeString(currentUser.getSchool_id()) + " and "
						+ FriendDao.COLUMN_USER_ID + "!="
						+ DatabaseUtils.sqlEscapeString(currentUser.getUserId()) + " order by "
						+ COLUMN_SORT;

				List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
				for (int i = 0; i < result.size(); i++) {
					friends.add(toFriend(result.get(i)));
				}

			} else if (ProcessUtil.getUser(context).getType()
					.equals(Init.getInstance().getRoleTeacher())) {
				String sql = "";
				if (groupType.equals("GG")) {
					sql = "select * from  "
							+ TABLE_NAME
							+ " as friend,"
							+ "t_groupFriend"
							+ " as friendgroup"
							+ " where friend."
							+ COLUMN_USER_ID
							+ "=friendgroup."
							+ "f_id"
							+ " and friendgroup."
							+ "g_id"
							+ "="
							+ DatabaseUtils.sqlEscapeString(groupId)
							+ " and friendgroup."
							+ "user_type"
							+ "="
							+ DatabaseUtils.sqlEscapeString(typeRole);
				} else {
					sql = "select * from "
							+ TABLE_NAME
							+ " as friend,"
							+ "t_groupFriend"
							+ " as friendgroup"
							+ " where friend."
							+ COLUMN_USER_ID
							+ "=friendgroup."
							+ "f_id"
							+ " and friendgroup."
							+ "g_id"
							+ "="
							+ DatabaseUtils.sqlEscapeString(groupId)
							+ " and friendgroup."
							+ "user_type"
							+ "='"
							+ Init.getInstance().getRoleTeacher() + "'";
				}
				// Qualifying the columns with the friend alias matters here, because t_groupFriend
				// also has a sort column (getGroupMembers orders by it) and select * reads both
				// tables.
				sql += " and friend." + FriendDao.COLUMN_USER_ID + "!="
						+ DatabaseUtils.sqlEscapeString(ProcessUtil.getUser(context).getUserId());
				sql += " order by " + "friend." + FriendDao.COLUMN_SORT;

				List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
				for (int i = 0; i < result.size(); i++) {
					friends.add(toFriend(result.get(i)));
				}

			} else if (groupType.equals("TG")) {// 查看教师群组，只向老师获取
				String sql = "select * from "
						+ TABLE_NAME
						+ " as friend,"
						+ "t_groupFriend"
						+ " as friendgroup"
						+ " where friend."
						+ COLUMN_USER_ID
						+ "=friendgroup."
						+ "f_id"
						+ " and friendgroup."
						+ "g_id"
						+ "="
						+ DatabaseUtils.sqlEscapeString(groupId)
						+ " and friendgroup."
						+ "user_type"
						+ "='"
						+ Init.getInstance().getRoleTeacher() + "'";
				sql += " and friend." + FriendDao.COLUMN_USER_ID + "!="
						+ DatabaseUtils.sqlEscapeString(ProcessUtil.getUser(context).getUserId());
				sql += " order by " + "friend." + FriendDao.COLUMN_SORT;
				List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
				for (int i = 0; i < result.size(); i++) {
					friends.add(toFriend(result.get(i)));
				}
			} else if (groupType.equals("GG")) {
				String groupSql = "select * from "
						+ TABLE_NAME
						+ " as friend,"
						+ "t_groupFriend"
						+ " as friendgroup"
						+ " where friend."
						+ COLUMN_USER_ID
						+ "=friendgroup."
						+ "f_id"
						+ " and friendgroup."
						+ "g_id"
						+ "="
						+ DatabaseUtils.sqlEscapeString(groupId)
						+ " and friendgroup."
						+ "user_type"
						+ "="
						+ DatabaseUtils.sqlEscapeString(typeRole);
				groupSql += " and friend." + FriendDao.COLUMN_USER_ID + "!="
						+ DatabaseUtils.sqlEscapeString(ProcessUtil.getUser(context).getUserId());
				groupSql += " order by " + "friend." + FriendDao.COLUMN_SORT;
				List<ArrayMap> result1 = AppDatabase.getInstance(context).sqlQueryObjectList(groupSql);
				for (int i = 0; i < result1.size(); i++) {
					friends.add(toFriend(result1.get(i)));
				}

			} else {// 老师群组只向家长获取
				String sql1 = "select * from "
						+ TABLE_NAME
						+ " as friend,"
						+ "t_groupFriend"
						+ " as friendgroup"
						+ " where friend."
						+ COLUMN_USER_ID
						+ "=friendgroup."
						+ "f_id"
						+ " and friendgroup."
						+ "g_id"
						+ "="
						+ DatabaseUtils.sqlEscapeString(groupId)
						+ " and friendgroup."
						+ "user_type"
						+ "='"
						+ Init.getInstance().getRoleParent() + "'";
				sql1 += " and friend." + FriendDao.COLUMN_USER_ID + "!="
						+ DatabaseUtils.sqlEscapeString(ProcessUtil.getUser(context).getUserId());
				sql1 += " order by " + "friend." + FriendDao.COLUMN_SORT;

				List<ArrayMap> result1 = AppDatabase.getInstance(context).sqlQueryObjectList(sql1);
				for (int i = 0; i < result1.size(); i++) {
					friends.add(toFriend(result1.get(i)));
				}
			}
		} catch (Exception e) {
			// Errors are printed, not rethrown, so the caller gets the members collected before
			// the failure, possibly none.
			e.printStackTrace();
		}
		return friends;
	}

	// 获取群组内朋友id
	public String getFriendIdsByGroup(Context context, int groupId) {
		// Joins the user ids from getGroupMembers with commas and then strips the last comma:
		// members 4 and 9 give "4,9", and no members give an empty string.
		String ids = "";
		try {

			Group<Friend> wholeFriends = getGroupMembers(context, groupId);
			for (Friend friend2 : wholeFriends) {
				ids += friend2.getUserId() + ",";
			}
			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.lastIndexOf(","));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * 获取排序关键字
	 */
	public String getSortKey(String str) {
		// The key this returns is what saveTeacherFriends and updateFriend store in the sort
		// column, so every ordering by sort in this class depends on CharacterParser.getSelling.
		return CharacterParser.getInstance().getSelling(str);
	}

	/**
	 * 获取此用户相关的用户ids（不含教师），包括此用户自己
	 */
	public List<String> getFriendUserIds(Context context, User a_user) {
		// Skips related rows of teacher type and appends the caller's id last. In the parent case
		// the parent's own row also comes back from getRelatedFriends, so that id can appear
		// twice.
		List<String> userIds = new ArrayList<String>();
		List<Friend> relatedFriends = getRelatedFriends(context, a_user);
		for (Friend item : relatedFriends) {
			if (item.getType().equals(Init.getInstance().getRoleTeacher())) {
				continue;
			} else {
				userIds.add(item.getUserId());
			}

		}

		userIds.add(a_user.getUserId());
		return userIds;
	}

	/**
	 * Failures are printed and never reported to the caller.
	 */
	public void executeStatement(Context context, SQLiteStatement statement) {
		try {
			statement.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes all eleven columns. A row with a non-empty children_account uses CONFLICT_REPLACE, so
	 * an existing f_id is overwritten. Other rows use plain insert, which leaves an existing row
	 * with the same f_id in place. Exceptions are caught without any output.
	 */
	public void insertFriend(Context context, Friend friend) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(FriendDao.COLUMN_USER_ID, friend.getUserId());
			cv.put(FriendDao.COLUMN_REGISTER_NAME, friend.getRegisterName());
			cv.put(FriendDao.COLUMN_REAL_NAME, friend.getRealName());
			cv.put(FriendDao.COLUMN_GENDER, friend.getGender());
			cv.put(FriendDao.COLUMN_HEADER_IMAGE_URL,
					friend.getHeader_image_url());
			cv.put(FriendDao.COLUMN_MOBILE, friend.getMobile());
			cv.put(FriendDao.COLUMN_SIGN, friend.getSign());
			cv.put(FriendDao.COLUMN_USER_TYPE, friend.getType());
			cv.put(FriendDao.COLUMN_SCHOOL_ID, friend.getSchool_id());
			cv.put(FriendDao.COLUMN_SORT, friend.getSort());
			cv.put(FriendDao.COLUMN_CHILDREN_ACCOUNT,
					friend.getChildren_account());

			SQLiteDatabase database = AppDatabase.getInstance(context)
					.getWritableDatabase();
			if (StringUtil.getNotNullStr(friend.getChildren_account()).length() > 0)
				database.insertWithOnConflict(FriendDao.TABLE_NAME, null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			else
				database.insert(FriendDao.TABLE_NAME, null, cv);

		} catch (Exception e) {
		}
	}

	/**
	 * insertFriend catches its own errors, so the handler here sees only failures of the loop
	 * itself.
	 */
	public void insertFriends(Context context, Group<Friend> friends) {
		try {

			for (Friend friend : friends) {
				insertFriend(context, friend);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 从群组成员表中获取某群组内所有成员
	 *
	 * @param groupId
	 *            群组id
	 */
	public Group<Friend> getGroupMembers(Context context, int groupId) {
		// Reads t_groupFriend rather than t_friend and maps its rows with toFriend, so each Friend
		// carries only the keys those rows contain. groupId is embedded as a quoted value, and
		// errors give an empty or partial group.
		Group<Friend> friends = new Group<Friend>();
		try {

			String sql = "select * from " + "t_groupFriend"
					+ " where " + "g_id" + "='"
					+ groupId + "' " + " order by " + "sort";
			List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			if (result.size() == 0) {
				return friends;
			} else {
				int lenth = result.size();
				for (int i = 0; i < lenth; i++) {
					friends.add(toFriend(result.get(i)));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return friends;
	}

	/**
	 * 指定条件从朋友表中获取朋友
	 *
	 * @param condition
	 *            查询条件
	 */
	public Group<Friend> queryFriends(Context context, String condition) {

		// condition is appended verbatim after the table name. It must therefore start with a
		// space and "where", as findFriendByName builds it, and do its own quoting. It must not
		// add an order clause, because one is appended here. A null condition selects all rows.
		Group<Friend> friends;
		try {
			String sql = "select * from "+TABLE_NAME;
			if (condition != null) {
				// 拼接条件
				sql =sql + condition;
			}
			sql =sql + " order by " +COLUMN_SORT;
			friends = toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(sql));

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return friends;
	}

	/**
	 * 根据名字获取头像url
	 */
	public String getHeaderImageUrlByRealName(String name) {
		// Uses a parameterised match on real_name and returns the image URL of the first row. It
		// returns null when no row matches or the query fails. The finally block closes the cursor
		// both on the early return and on the fall-through.
		String headerImageurl = null;
		Cursor cursor = null;
		try {
			cursor = AppDatabase
					.getInstance(UxinApplication.getContext())
					.getReadableDatabase()
					.query(FriendDao.TABLE_NAME,
							new String[] { FriendDao.COLUMN_HEADER_IMAGE_URL },
							FriendDao.COLUMN_REAL_NAME + "=?",
							new String[] { name }, null, null, null);

			while (cursor.moveToNext()) {
				headerImageurl = cursor.getString(cursor
						.getColumnIndex(FriendDao.COLUMN_HEADER_IMAGE_URL));
				return headerImageurl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return null;
	}

	/**
	 * 获取此用户相关的用户ids，包括此用户自己
	 */
	public List<String> getFriendUserIdList(Context context, User a_user) {
		// Works like getFriendUserIds without the teacher filter: every related id, then the
		// caller's own id.
		List<String> ids = new ArrayList<String>();
		List<Friend> relatedFriends = getRelatedFriends(context, a_user);
		for (Friend item : relatedFriends) {
			ids.add(item.getUserId());
		}
		ids.add(a_user.getUserId());
		return ids;
	}

	/**
	 * 删除朋友表中的所有数据
	 */
	public boolean deleteAllFriends(Context context) {
		// The where clause "1" matches every row. The method returns true only when at least one
		// row was deleted, so an already empty table gives false.
		int result = 0;
		try {
			String where = "1";
			String[] whereValue = null;
			result = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, where,
					whereValue);
			LogUtil.i("delete number:" + result);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result != 0;
	}

	/**
	 * 保存老师数据
	 */
	public void saveTeacherFriends(Context context, Group<Friend> list) throws DBError {
		// Null or empty input returns at once. The loop sets sort on the caller's own Friend
		// objects before inserting them, inside one transaction. That transaction is marked
		// successful only after the loop, and endTransaction in finally then either commits or
		// rolls back. Any exception is turned into a DBError.
		if (list == null || list.size() == 0) return;
		SQLiteDatabase database = AppDatabase.getInstance(context)
				.getWritableDatabase();
		try {
			FriendDao friendDao = new FriendDao();
			String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			LogUtil.i("处理教师群组，开始:" + datetime);
			database.beginTransaction();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				Friend friend = list.get(i);
				friend.setSort(getSortKey(list.get(i).getRealName()));
				friendDao.insertFriend(context, friend);
			}
			database.setTransactionSuccessful();
			datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			LogUtil.i("处理教师群组，结束:" + datetime);
		} catch (Exception e) {
			throw new DBError("无数据或服务不可达");
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Always recomputes sort from the real name. With a non-empty children_account, the row with
	 * this f_id is updated and the affected-row count is the result. Otherwise sqlInsert's result,
	 * cast to int, is the result. The method returns true when that value is positive.
	 */
	public boolean updateFriend(Context context, Friend friend) {
		int result;
		try {
			ContentValues cv = new ContentValues();
			cv.put(FriendDao.COLUMN_REAL_NAME, friend.getRealName());
			cv.put(FriendDao.COLUMN_GENDER, friend.getGender());
			cv.put(FriendDao.COLUMN_HEADER_IMAGE_URL,
					friend.getHeader_image_url());
			cv.put(FriendDao.COLUMN_MOBILE, friend.getMobile());
			cv.put(FriendDao.COLUMN_SIGN, friend.getSign());
			cv.put(FriendDao.COLUMN_USER_TYPE, friend.getType());
			cv.put(FriendDao.COLUMN_SCHOOL_ID, friend.getSchool_id());
			cv.put(FriendDao.COLUMN_SORT, getSortKey(friend.getRealName()));
			cv.put(FriendDao.COLUMN_CHILDREN_ACCOUNT,
					friend.getChildren_account());

			if (StringUtil.getNotNullStr(friend.getChildren_account()).length() > 0)
				result = AppDatabase.getInstance(context).sqlUpdate(
						FriendDao.TABLE_NAME,
						cv,
						FriendDao.COLUMN_USER_ID + "=?",
						new String[] { friend.getUserId() });
			else
				result = (int) AppDatabase.getInstance(context).sqlInsert(
						FriendDao.TABLE_NAME, null, cv);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result > 0;
	}

	/**
	 * 根据用户id获取朋友信息
	 *
	 * @param fid
	 *            用户id
	 */
	public Friend getFriendByUserId(Context context, String fid) {
        // Returns the first row with the escaped id, or null when nothing matches or the query
        // fails.
        Friend friend = null;
		try {
			String sql = "select * from " + TABLE_NAME + " where " + COLUMN_USER_ID + "=" + DatabaseUtils.sqlEscapeString(fid);
			List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			if(result.size()>0){
                friend = toFriend(result.get(0));
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		return friend;
	}

	/**
	 * 根据注册名称获取朋友
	 */
	public Friend queryFriendByRegisterName(String name) {
		// The null projection selects every column, which fillFriend requires. The method returns
		// the first match or null.
		Friend friend = null;
		Cursor cursor = null;
		try {
			cursor = AppDatabase
					.getInstance(UxinApplication.getContext())
					.getReadableDatabase()
					.query(FriendDao.TABLE_NAME,
							null,
							FriendDao.COLUMN_REGISTER_NAME + "=?",
							new String[] { name }, null, null, null);

			while (cursor.moveToNext()) {
				friend = new Friend();
				fillFriend(cursor, friend);
				return friend;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return null;
	}

	/**
	 * 从数据库读取朋友，按sort排序
	 */
	public List<Friend> getSortedFriends(Context context,User user){
		List<Friend> listResult = null;
		try {
			String sql = "";
			// A parent gets the row whose f_name equals the parent's own children_account.
			if (user.getType().equals(Init.getInstance().getRoleParent())) {  //家长只能看到子女
				sql = "select * from " + TABLE_NAME + " where "
						+ COLUMN_REGISTER_NAME + " = (select "
						+ COLUMN_CHILDREN_ACCOUNT + " from " + TABLE_NAME
						+ " where " + COLUMN_REGISTER_NAME + "="
						+ DatabaseUtils.sqlEscapeString(user.getRegisterName()) + ")";
				listResult = toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(sql));
				if (listResult.size() > 0) {
					String childSql = "select * from " + TABLE_NAME + " where "
							+ COLUMN_CHILDREN_ACCOUNT + "="
							+ DatabaseUtils.sqlEscapeString(((Friend) listResult.get(0)).getRegisterName());
					toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(childSql));
				}
			} else if (user.getType().equals(Init.getInstance().getRoleStudent())) { //学生能看到家长
				// A student gets every row that lists the student's register name in
				// children_account.
				sql = "select * from " + TABLE_NAME + " where "
						+ COLUMN_CHILDREN_ACCOUNT + "="
						+ DatabaseUtils.sqlEscapeString(user.getRegisterName());
			} else {
				sql = "select * from " + TABLE_NAME;
				sql += " and 1=2";
			}
			// The order clause is added to whichever branch built sql. The query then runs again,
			// replacing the listResult built earlier in the parent branch, so a parent ends up
			// with only the child row.
			sql += " order by " + "" + COLUMN_SORT;
			listResult = toFriendGroup(AppDatabase.getInstance(context).sqlQueryObjectList(sql));

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return listResult;
	}

	/**
	 * 删除组员表无效数据
	 */
	public boolean deleteOrphanFriends(Context context){
		// Deletes t_friend rows whose f_id appears nowhere in t_groupFriend, so it belongs after
		// membership has been stored. Run against an empty t_groupFriend, it removes every friend.
		boolean delof = false;
		try{
			String sql = "delete from "+TABLE_NAME +" where "+ COLUMN_USER_ID+" not in (select distinct "+"f_id"+" from "+"t_groupFriend"+")";
			delof = AppDatabase.getInstance(context).sqlExecSQL(sql);
			if (delof)
				LogUtil.i("删除组员表无效数据成功");
			else
				LogUtil.e("删除组员表无效数据失败");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("删除组员表无效数据失败");
			throw e;
		}
		return delof;
	}
	
	public Friend getLinkedFriend(Context context,String friendid) {
		Friend friend = null;
		try {
			// The inner select reads the register name of the given row, and the outer one finds
			// rows that list that name in children_account. Passing a student's id therefore
			// yields the first linked parent, or null.
			String sql = "select * from "+TABLE_NAME+" where "+COLUMN_CHILDREN_ACCOUNT+"=(select "+COLUMN_REGISTER_NAME+" from "+TABLE_NAME+" where "+COLUMN_USER_ID+" ="+DatabaseUtils.sqlEscapeString(friendid)+")";
			List<ArrayMap> lf = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			if (lf.size() > 0) {
				friend = toFriend(lf.get(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return friend;
	}

	/**
	 * 根据子女账号查询朋友
	 */
	public Friend queryFriendByChildrenAccount(String childrenAccount) {
		// Returns the first row whose children_account equals the argument, or null. With several
		// matching rows the query sets no order, so which row comes first is not fixed.
		Friend friend = null;
		Cursor cursor = null;
		try {
			cursor = AppDatabase
					.getInstance(UxinApplication.getContext())
					.getReadableDatabase()
					.query(FriendDao.TABLE_NAME,
							null,
							FriendDao.COLUMN_CHILDREN_ACCOUNT + "=?",
							new String[] { childrenAccount }, null, null, null);

			while (cursor.moveToNext()) {
				friend = new Friend();
				fillFriend(cursor, friend);
				return friend;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return null;
	}

	/**
	 * 获取联系人中的学生ID
	 * @return studentIds
	 */
	public String getStudentIds(Context context,User a_user) {
		String studentIds =  "";
		try{
			// Keeps only friends for which isStudent is true and joins their ids with commas,
			// dropping the trailing comma. It returns "" when there are none or on error.
			List<Friend> friends = getSortedFriends(context,a_user);
			if(friends!=null && !friends.isEmpty()){
				for(Friend friend:friends){
					if(friend.isStudent()){
						studentIds += friend.getUserId()+",";
					}
				}
				if(studentIds.length()>0){
					studentIds = studentIds.substring(0,studentIds.length()-1);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return studentIds;
	}

	/**
	 * 获取关联学生或家长的ID
	 */
	public String getLinkedUserId(Context context, String friendid) {
		Friend friend = null;
		try {
			// Unlike getLinkedFriend, the inner select reads the given row's own children_account.
			// The outer select then returns the first row sharing that value, which can be the
			// given row itself. It returns "" when nothing matches.
			String sql = "select * from "+TABLE_NAME+" where "+COLUMN_CHILDREN_ACCOUNT+"=(select "+COLUMN_CHILDREN_ACCOUNT+" from "+TABLE_NAME+" where "+COLUMN_USER_ID+" ="+DatabaseUtils.sqlEscapeString(friendid)+")";
			List<ArrayMap> lf = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			if (lf.size() > 0) {
				friend = toFriend(lf.get(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(friend!=null){
			return friend.getUserId();
		}
		return "";
	}

	/**
	 * 根据群组id返回群组内成员userid集合
	 */
	public List getMemberIdsByGroups(Context context, String groups){
		List ids = new ArrayList();
		try {
			// The text from GroupDao.findGroupIdsByYjtId goes inside in(...) without escaping, so
			// it must already be a valid SQL list. A member of several listed groups adds its f_id
			// once per group.
			String groupstr=new GroupDao().findGroupIdsByYjtId(context,groups);
			String memberSql = "select * from "+ "t_groupFriend" + " where "
					+ "g_id" + " in("+ groupstr+")";
			List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(memberSql);
			int len=result.size();
			Friend member= null;
			for(int i=0;i<len;i++){
				member=toFriend(result.get(i));
				ids.add(member.getUserId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * 根据id删除联系人
	 */
	public boolean deleteFriend(Context context,String ids){
		boolean result = false;
		int deletedRows = 0;
		try {
			// ids is bound as a single parameter against f_id, so only a row whose id equals the
			// whole string is deleted. The method returns true when at least one row was removed.
			String whereClause = FriendDao.COLUMN_USER_ID + "=?" ;
			String[] whereArgs = new String[] { ids };
			deletedRows = AppDatabase.getInstance(context).sqlDelete(FriendDao.TABLE_NAME,
					whereClause, whereArgs);
			LogUtil.i("delete row:" + deletedRows);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		result = deletedRows != 0;
		return result;
	}

	/**
	 * 根据id获取联系人姓名
	 */
	public String getRealName2(Context context,String id){
        // Returns "" when no row has this id. A stored null real name comes back as null.
        String realName = "";
        try {
            Friend friend = getFriendByUserId(context,id);
			if(friend!=null)
				realName = friend.getRealName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  realName;
    }

	/**
	 * 过滤非学生ID
	 */
	public String filterNonStudentIds(Context context,String ids){
		String studentIds =  "";
		try{
			// Drops one trailing comma, then keeps the given ids whose user_type is '2' or '3', in
			// database order rather than input order. Example: "4,9,12," with only 9 matching
			// gives "9".
			if(ids.endsWith(","))
				ids = ids.substring(0,ids.length()-1);
			String sql = "select f_id from t_friend where user_type in ('2','3') and f_id in("+toSqlInList(ids)+")";
			List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			for(ArrayMap value:result){
				studentIds +=value.get(COLUMN_USER_ID)+",";
			}
			if(studentIds.length()>0){
				studentIds = studentIds.substring(0,studentIds.length()-1);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return studentIds;
	}

	/**
	 * 查询家长指定孩子ID
	 */
	public String getChildIdsOfParents(Context context,String ids){
		String studentIds =  "";
		try{
			// Reads the f_name of each given id, then returns the ids of rows whose
			// children_account holds any of those names. Given a student's id, that yields the
			// parents linked to it, joined by commas.
			String sql = "select f_id from t_friend where children_account in (select f_name from t_friend where f_id in("+toSqlInList(ids)+"))";
			List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			for(ArrayMap value:result){
				studentIds +=value.get(COLUMN_USER_ID)+",";
			}
			if(studentIds.length()>0){
				studentIds = studentIds.substring(0,studentIds.length()-1);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return studentIds;
	}

	/**
	 * 过滤非学生和非学生子女ID，无结果时返回原ids
	 */
	public String filterStudentAndParentIds(Context context,String ids){
		String studentIds =  "";
		try{
			String idList = toSqlInList(ids);
			// The first condition keeps given ids whose type is the student role. The second adds
			// students whose f_name is the children_account of any given id with the parent role.
			// Example: ids "P1,S2", where P1 is a parent of student S3 and S2 is a student, give
			// S2 and S3.
			String sql = "select f_id from t_friend where (f_id in("+idList+") and user_type="+Init.getInstance().getRoleStudent()+") or" +
					" (user_type="+Init.getInstance().getRoleStudent()+" and f_name in (select children_account from t_friend where f_id in(select f_id from t_friend where f_id in("+idList+") and user_type="+Init.getInstance().getRoleParent()+")))";
			List<ArrayMap> result = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			for(ArrayMap value:result){
				studentIds +=value.get(COLUMN_USER_ID)+",";
			}
			if(studentIds.length()>0){
				studentIds = studentIds.substring(0,studentIds.length()-1);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// When nothing matched or the query failed, the caller gets its own ids string back
		// unchanged.
		if(TextUtils.isEmpty(studentIds)){
			return ids;
		}
		return studentIds;
	}
}
