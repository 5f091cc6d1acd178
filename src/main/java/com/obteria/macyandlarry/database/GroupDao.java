/*
 * Stores and reads group records in the t_group table through AppDatabase, turning each query row
 * (an ArrayMap keyed by column name) into a Group or FriendGroup entity, and turning entities back
 * into ContentValues for writes. Read paths build a where clause, pass the rows through
 * parseGroups or parseFriendGroups, and often copy them into FriendGroups with
 * convertToFriendGroups. For display, virtual teacher groups are appended: one per class group, or
 * a single group with id "-2", depending on whether the logged-in user's type equals the teacher
 * role. The bulk write path is processFixedGroups, which uses one transaction to delete non-CG
 * groups (and, per role, related members), upsert the incoming groups, and load their members into
 * t_friend and t_groupFriend. GroupDao has no instance fields, so the new GroupDao() instances
 * created inside its methods behave the same as the current one.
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
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.GoupContent;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.util.CharacterParser;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.exception.DBError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GroupDao {

	/**
	 * Column names shared by the table definition, the ContentValues writes and the hand-built SQL
	 * below; a rename must be applied in all three places.
	 */
	public static final String TABLE_NAME = "t_group";
	public static final String GROUP_ID = "g_id";
	public static final String GROUP_NAME = "g_name";
	public static final String CREATOR_ID = "creator_id";
	public static final String CREATED_AT = "created_at";
	public static final String MEMBERS_COUNT = "members_count";
	public static final String HEADER_IMAGE_URL = "header_image_url";
	public static final String SET_NAME = "set_name";
	public static final String SAVE = "save";
	public static final String IS_NEW = "is_new";
	public static final String SORT = "sort";
	public static final String GROUP_TYPE = "group_type";

	public static final String TEACHER_IN_CHARGE = "teacher_in_charge";// 班主任
	public static final String YJT_GROUP_ID = "yjt_group_id";// 对应的云教通id
	/**
	 * These three column names are private and not final, but CREATE_TABLE_SQL reads them during
	 * class initialization, so the table is defined with their initial values.
	 */
	private static String schoolIdColumn = "schoolid";
	private static String gradeIdColumn = "gradeid";
	private static String classIdColumn = "classid";

	/**
	 * Every column except _id is text, including counts and ids, so numeric ordering needs an
	 * explicit cast, as in getAllGroups. g_id has no unique constraint, which is why saveGroups
	 * and saveGroupWithFriends call groupExists to choose between update and insert.
	 */
	public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + " (_id integer primary key autoincrement, "

	+ GROUP_ID + " text not null, " + GROUP_NAME + " text, " + CREATOR_ID + " text, " + MEMBERS_COUNT + " text, "

	+ HEADER_IMAGE_URL + " text, " + CREATED_AT + " text, " + SET_NAME + " text, " + SAVE + " text, " + IS_NEW + " text, "

	+ SORT + " text," + schoolIdColumn + " text," + gradeIdColumn + " text," + classIdColumn + " text," + TEACHER_IN_CHARGE + " text,"
			+ YJT_GROUP_ID + " text," + GROUP_TYPE + " text);";

	/**
	 * 解析列表
	 *
	 * @param _rows
	 * @return
	 */
	private Group<FriendGroup> parseFriendGroups(List<ArrayMap> _rows) {

		// Copies only the columns listed below. group_type, school, grade, class and
		// teacher_in_charge are not read, so FriendGroups from findGroup, findSetName and similar
		// lookups leave those fields unset. An empty row list yields an empty Group. An exception
		// is logged and rethrown.
		Group<FriendGroup> groups = new Group<FriendGroup>();

		try {
			for (ArrayMap row : _rows) {
				FriendGroup entity = new FriendGroup();
				entity.setGroupId((String) row.get(GROUP_ID));
				entity.setGroupName((String) row.get(GROUP_NAME));
				entity.setCreatorId((String) row.get(CREATOR_ID));
				entity.setMembersCount((String) row.get(MEMBERS_COUNT));
				entity.setCreatedAt((String) row.get(CREATED_AT));
				entity.setHeaderImageUrl((String) row.get(HEADER_IMAGE_URL));
				entity.setSetName((String) row.get(SET_NAME));

				entity.setSave((String) row.get(SAVE));

				entity.yjt_group_id = (String) row.get(YJT_GROUP_ID);

				groups.add(entity);

			}
			return groups;

		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		}
	}

	/**
	 * 转换为SQL字符串常量
	 */
	private static String toSqlLiteral(String value) {
		// String.valueOf turns null into the text "null", so a null id is compared with the string
		// 'null' rather than SQL NULL. sqlEscapeString wraps the value in single quotes and
		// doubles any embedded quote, for example ab'c becomes 'ab''c'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * 获取拼音
	 *
	 * @return
	 */
	private String toPinyin(String data) {
		// Uses the CharacterParser singleton to produce the text stored in the sort column of
		// groups and friends.
		CharacterParser characterParser = CharacterParser.getInstance();
		// 汉字转换成拼音
		String pinyin = characterParser.getSelling(data);
		return pinyin;
	}

	/**
	 * 清空老师和家长列表
	 *
	 * @param context
	 */
	private boolean clearGroupsAndFriends(Context context, boolean issucess) {

		// Each step is combined with &=, which always evaluates its right side, so every deletion
		// runs even after an earlier one returns false; the result is true only if all steps
		// succeed. If a step throws, the exception is swallowed and the value gathered from the
		// earlier steps is returned, so the caller sees success unless a finished step reported
		// failure.
		try {

			// Teachers clean up through the other DAOs. Any other role deletes all t_groupFriend
			// and t_friend rows whose user_type is not 'CG' with direct SQL. Both branches first
			// remove every group whose type is not CG.
			if (ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleTeacher())) {

				issucess &= new GroupDao().deleteInvalidGroups(context);

				issucess &= new GroupFriendDao().deleteInvalidRecords(context);

				issucess &= new FriendDao().deleteOrphanFriends(context);

			} else {

				issucess &= new GroupDao().deleteInvalidGroups(context);

				// 删除所有老师分组数据
				issucess &= AppDatabase.getInstance(context).sqlExecSQL("delete from t_groupFriend where user_type!='CG'");

				// 删除无用的老师数据
				issucess &= AppDatabase.getInstance(context).sqlExecSQL("delete from t_friend where user_type!='CG'");

			}

		} catch (Exception e) {
			// 出错时返回已得到的结果
		}

		return issucess;
	}

	/**
	 * 把数据库返回值转换为群组list
	 *
	 * @param context
	 * @param _rows
	 * @return
	 */
	private Group<Group> parseGroups(Context context, List<ArrayMap> _rows) {

		// Unlike parseFriendGroups, this copies group_type and the school, grade and class ids. On
		// an exception it logs the error and returns the groups parsed so far, so a partial list
		// can come back without any error reaching the caller.
		Group<Group> groups = new Group<Group>();
		try {
			int len = _rows.size();

			for (int i = 0; i < len; i++) {
				Group group = new Group();
				ArrayMap row = _rows.get(i);

				group.setCREATEID((String) row.get(CREATOR_ID));
				group.setCREATETIME((String) row.get(CREATED_AT));
				group.setGROUPID((String) row.get(GROUP_ID));
				group.setGROUPNAME((String) row.get(GROUP_NAME));
				group.setGROUPTYPE((String) row.get(GROUP_TYPE));
				group.setHEADIMAGEURL((String) row.get(HEADER_IMAGE_URL));
				group.setSave((String) row.get(SAVE));
				group.setSCHOOLID((String) row.get(schoolIdColumn));
				group.setGRADEID((String) row.get(gradeIdColumn));
				group.setCLASSID((String) row.get(classIdColumn));

				group.yjt_group_id = (String) row.get(YJT_GROUP_ID);

				groups.add(group);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groups;

	}

	/**
	 * 其它群组和老师组的人数
	 *
	 * @param context
	 * @param groupId
	 * @param teacherflag 群组类型
	 * @return
	 */
	public int countMembers(Context context, String groupId, String teacherflag) {

		// Chooses one of five count queries. For the fixed id "-2", it counts teacher-role friends
		// in t_friend. Otherwise it joins t_friend and t_groupFriend on f_id for this g_id and
		// filters the member role by the user's role and teacherflag. Example: a teacher asking
		// about group g1 with flag "GG" gets the number of parent-role memberships of g1,
		// excluding the teacher's own f_id. The current user is excluded in every branch except
		// the parent-user, non-TG one. A null groupId or any query error ends in the catch and
		// returns 0.
		try {
			List<ArrayMap> _rows;
			if (groupId.equals("-2")) {// 教师组
				String sql = "select count(*) from t_friend where user_type='"
						+ Init.getInstance().getRoleTeacher() + "' and f_id!='"
						+ ProcessUtil.getUser(context).getUserId() + "'";
				_rows = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			} else {

				if (ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleTeacher())) {

					if (teacherflag.equals("GG")) {// 班级群，统计家长
						String sql = "select count(*) from  t_friend as friend,t_groupFriend as friendgroup"
								+ " where friend.f_id=friendgroup.f_id and friendgroup.g_id=" + toSqlLiteral(groupId) + " and "

								+ "friendgroup.user_type='" + Init.getInstance().getRoleParent() + "'";
						sql = sql + " and friend.f_id!='" + ProcessUtil.getUser(context).getUserId() + "'";
						_rows = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
					} else {

						String sql = "select count(*) from t_friend as friend,t_groupFriend as friendgroup"
								+ " where friend.f_id=friendgroup.f_id and friendgroup.g_id=" + toSqlLiteral(groupId) + " and "

								+ "friendgroup.user_type='" + Init.getInstance().getRoleTeacher() + "' and "

								+ "friend.f_id!='" + ProcessUtil.getUser(context).getUserId() + "'";

						_rows = AppDatabase.getInstance(context).sqlQueryObjectList(sql);

					}
				} else {// 家长

					if (teacherflag.equals("TG")) {
						String sql = "select count(*) from t_friend as friend,t_groupFriend as friendgroup"
								+ " where friend.f_id=friendgroup.f_id and friendgroup.g_id=" + toSqlLiteral(groupId) + " and "

								+ "friendgroup.user_type='" + Init.getInstance().getRoleTeacher() + "' and "
								+ "friend.f_id!='" + ProcessUtil.getUser(context).getUserId() + "'";

						_rows = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
					} else {
						String sql = "select count(*) from t_friend as friend,t_groupFriend as friendgroup"
								+ " where friend.f_id=friendgroup.f_id and friendgroup.g_id=" + toSqlLiteral(groupId) + " and "

								+ "friendgroup.user_type='" + Init.getInstance().getRoleStudent() + "'";

						_rows = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
					}

				}
			}

			// The single result row is keyed by the literal column label "count(*)", and its value
			// is read as a String.
			int count = StringUtil.parseInt((String) _rows.get(0).get("count(*)"));
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * 批量更新t_group表中的群名
	 *
	 * @return 更新的记录数
	 */
	public long updateGroupNames(Context context, List<GoupContent> goupContent) {

		// Runs every update in one transaction. The return value counts only the updates that
		// changed at least one row, so ids missing from t_group are not counted. Example: three
		// entries, of which two ids exist, returns 2. On an exception, endTransaction runs without
		// setTransactionSuccessful, so all updates roll back and the exception propagates.
		int group_nums = 0;

		int group_num = -1;

		SQLiteDatabase db = null;

		try {

			group_num = goupContent.size();

			LogUtil.i("t_group表开始更新，共有" + group_num + "条记录");
			db = AppDatabase.getInstance(context).getReadableDatabase();
			db.beginTransaction();// 开始事务

			for (int i = 0; i < group_num; i++) {

				GoupContent goup = goupContent.get(i);
				ContentValues values = new ContentValues();
				values.put(GroupDao.GROUP_NAME, goup.getGroup_name());

				long newRow;

				newRow = db.update(GroupDao.TABLE_NAME, values, GroupDao.GROUP_ID + "=?", new String[] { goup.getGroup_id() });

				if (newRow > 0) {
					group_nums = group_nums + 1;
				}

			}

			LogUtil.i("t_group表更新成功，共更新了" + group_nums + "条记录");
			db.setTransactionSuccessful();
			return group_nums;
		} catch (Exception e) {
			LogUtil.e("t_group表更新失败");
			e.printStackTrace();
			throw e;
		} finally {

			// db is still null if goupContent.size() or getReadableDatabase throws, and then there
			// is no transaction to end.
			if (db != null) {
				db.endTransaction();// 通过对比事务成功标志来决定是回滚还是提交
			}

		}

	}

	/**
	 * 查询一条群组记录
	 *
	 * @param groupId
	 * @return
	 */
	public ArrayMap<String, String> findGroupRow(Context context, String groupId) {

		// Returns the first matching row as a column-to-string map. Any exception, including an
		// index error from get(0) on an empty list, is logged and null is returned.
		try {

			String whereClause = null;
			if (!TextUtils.isEmpty(groupId)) {
				whereClause = " where g_id=" + toSqlLiteral(groupId);
			}

			List<ArrayMap> rows = AppDatabase.getInstance(context).sqlQueryObjectList("select * from t_group" + (whereClause));
			if (rows != null) {

				ArrayMap<String, String> row = rows.get(0);
				return row;

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 根据班主任信息查询出班主任老师
	 *
	 * @return
	 */
	public Friend findTeacherInCharge() {
		// Runs a distinct query on teacher_in_charge over GG groups and looks only at the first
		// value. An empty name returns null, and the finally block still closes the cursor. A
		// non-empty name is resolved to a Friend by register name. No GG rows, or an exception,
		// gives null.
		Cursor cursor = null;
		Friend teacherIncharge = null;
		try {
			cursor = AppDatabase.getInstance(UxinApplication.getContext()).getReadableDatabase()
					.query(true, TABLE_NAME, new String[] { GroupDao.TEACHER_IN_CHARGE }, GROUP_TYPE + "=?", new String[] { "GG" },
							null, null, null, null);

			if (cursor.moveToNext()) {

				String teacherIncharge_name = cursor.getString(cursor.getColumnIndex(GroupDao.TEACHER_IN_CHARGE));
				if (!TextUtils.isEmpty(teacherIncharge_name)) {
					teacherIncharge = new FriendDao().queryFriendByRegisterName(teacherIncharge_name);
				} else {
					return null;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return teacherIncharge;
	}

	/**
	 * 处理老师组群列表，并构造展示成实体列表
	 *
	 * @param _groups
	 */
	public Group<FriendGroup> toTeacherGroups(Group<Group> _groups) {
		// Changes the passed Group objects in place: each name gets "教师" appended, the type
		// becomes TG and the virtual flags are set. The caller's _groups list therefore holds the
		// altered objects afterwards. Example: a class group named "Class 1" becomes "Class 1教师"
		// with type TG.
		Group<Group> groups = new Group<Group>();
		Group<FriendGroup> friendgroups = new Group<FriendGroup>();
		Iterator<Group> iter = _groups.iterator();
		while (iter.hasNext())
		{
			Group g = iter.next();

			g.setGROUPNAME(g.getGROUPNAME() + "教师");
			g.setGROUPTYPE("TG");
			g.setVirtualGroup(true);
			g.setCreateTeacherGroupForClass(true);// 班级虚拟教师组

			g.setCLASSID(g.getCLASSID());
			g.setGROUPID(g.getGROUPID());
			groups.add(g);

		}

		friendgroups = convertToFriendGroups(groups, "教师");

		return friendgroups;

	}

	/**
	 * 把list<Group>转换为list<FriendGroup>
	 *
	 * @param _groups,转换的friendgroup分组名称前缀
	 * @return
	 */
	public Group<FriendGroup> convertToFriendGroups(Group<Group> _groups, String prefix) {
		// Produces one FriendGroup per Group, in the same order. Group type is copied into
		// userType. save, creator id and created time are not copied.
		Group<FriendGroup> groups = new Group<FriendGroup>();
		int len = _groups.size();
		for (int i = 0; i < len; i++) {
			FriendGroup friend_group = new FriendGroup();
			friend_group.setGroupId(_groups.get(i).getGROUPID());
			friend_group.setGroupName(_groups.get(i).getGROUPNAME());
			friend_group.setSchool_id(_groups.get(i).getSCHOOLID());
			friend_group.setGrade_id(_groups.get(i).getGRADEID());
			friend_group.setClass_id(_groups.get(i).getCLASSID());
			friend_group.setUserType(_groups.get(i).getGROUPTYPE());
			friend_group.setHeaderImageUrl(_groups.get(i).getHEADIMAGEURL());
			friend_group.setVirtualGroup(_groups.get(i).isVirtualGroup());
			friend_group.yjt_group_id = _groups.get(i).yjt_group_id;
			groups.add(friend_group);
		}

		return groups;
	}

	/**
	 * 获取当前用户所有班级的名称，以空格分隔
	 *
	 * @param context
	 * @return
	 */
	public String joinGroupNames(Context context) {

		// Joins the names of all GG groups, each followed by a space, so names A and B give "A B "
		// with a trailing space. If queryGradeGroups returns null, the for-each throws, and the
		// catch returns the empty string.
		String groupnames = "";

		Group<Group> grade_groups;
		try {
			grade_groups = queryGradeGroups(context);

			for (Group groups : grade_groups) {

				groupnames = groupnames + ((Group) groups).getGROUPNAME() + " ";
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return groupnames;
	}

	/**
	 * 返回所有群组，包括老师组群
	 *
	 * @param context
	 * @return
	 */
	public List<FriendGroup> getAllGroups(Context context, GroupDao groupDao) {

		// Leaves out CG and PG groups and orders by grade, then class, using a numeric cast
		// because the columns are text. Example: grades "10" and "9" sort as 9, 10 instead of the
		// text order "10", "9".
		Group<Group> result_grade_group;

		String whereClause = " where " + GroupDao.GROUP_TYPE + "!='CG' and " + GroupDao.GROUP_TYPE + "!='PG' order by cast("
				+ GroupDao.gradeIdColumn + " as int)," + "cast(" + GroupDao.classIdColumn + " as int) asc";
		result_grade_group = groupDao.queryGroups(context, whereClause);// 群组数据

		// The conversion copies fields into new FriendGroups before toTeacherGroups changes the
		// same Group objects, so the entries already in list keep their original names and types.
		List<FriendGroup> list = groupDao.convertToFriendGroups(result_grade_group, "");

		// Users who are not teachers get one virtual teacher group per class group. A teacher gets
		// the single fixed "-2" teacher group instead.
		if (!ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleTeacher())) {

			Group<FriendGroup> teacherGroup = new GroupDao().toTeacherGroups(result_grade_group);

			int len = teacherGroup.size();// 教师群组数据

			for (int i = 0; i < len; i++) {// 班级老师group

				FriendGroup group = teacherGroup.get(i);
				list.add(group);
			}
		} else {
			FriendGroup friend_group = createTeacherGroup(context);
			list.add(friend_group);
		}

		return list;
	}

	/**
	 * 更新一条群组记录
	 *
	 * @param context
	 * @param group
	 * @return
	 */
	public boolean updateGroup(Context context, FriendGroup group) {

		// Matches rows by g_id and rewrites every column except g_id, recomputing sort from the
		// group name. Because g_id is not unique, duplicate rows are all updated. It returns true
		// when at least one row changed. Exceptions are logged and rethrown.
		try {
			ContentValues values = new ContentValues();
			values.put(GROUP_NAME, group.getGroupName());
			values.put(GROUP_TYPE, group.getUserType());
			values.put(CREATOR_ID, group.getCreatorId());
			values.put(MEMBERS_COUNT, group.getMembersCount());
			values.put(CREATED_AT, group.getCreatedAt());
			values.put(SORT, toPinyin(group.getGroupName()));
			values.put(HEADER_IMAGE_URL, group.getHeaderImageUrl());
			values.put(SET_NAME, group.getSetName());
			values.put(SAVE, group.getSave());

			values.put(schoolIdColumn, group.getSchool_id());
			values.put(gradeIdColumn, group.getGrade_id());
			values.put(classIdColumn, group.getClass_id());
			values.put(TEACHER_IN_CHARGE, group.teacher_in_charge);

			values.put(YJT_GROUP_ID, group.yjt_group_id);

			int result = AppDatabase.getInstance(context).sqlUpdate(TABLE_NAME, values, GROUP_ID + "=" + toSqlLiteral(group.getGroupId()), null);

			boolean isSucess = false;

			if (result != 0) {
				isSucess = true;

			} else {
				isSucess = false;

			}

			LogUtil.i("update state:" + isSucess);
			return isSucess;

		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 保存多个群组 获取群组信息
	 *
	 * @return
	 */
	public boolean saveGroups(Context context, Group<FriendGroup> groups) {
		try {
			// A null or empty list returns false, and processFixedGroups then skips the commit.
			// The results of updateGroup and insertGroup are not checked, so true means only that
			// no exception occurred. Because groupExists returns true on a query error, that case
			// goes to updateGroup.
			if (groups == null || groups.size() == 0) {
				LogUtil.e("群组信息为空!");
				return false;
			}
			Iterator<FriendGroup> iter = groups.iterator();
			while (iter.hasNext())
			{
				FriendGroup group = iter.next();

				// 如果群组信息已经存在，就更新群组
				if (groupExists(context, group.getGroupId())) {
					updateGroup(context, group);
				} else {// 否则插入新群组信息
					insertGroup(context, group);
				}

			}
			return true;

		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * 根据群组id查找群组
	 *
	 * @param context
	 * @param groupId
	 * @return
	 */
	public FriendGroup findGroup(Context context, String groupId) {

		// With the limited mapping of parseFriendGroups, the returned FriendGroup has no type or
		// school, grade or class ids. No match returns null; an exception is rethrown.
		try {

			String whereClause = null;
			if (!TextUtils.isEmpty(groupId)) {
				whereClause = " where " + GROUP_ID + "=" + toSqlLiteral(groupId);
			}

			List<ArrayMap> _rows = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + (whereClause));
			Group<FriendGroup> groups = parseFriendGroups(_rows);
			if (groups.size() > 0) {

				return groups.get(0);
			} else {

				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * 获取云教通组的id
	 *
	 * @return
	 */
	public String joinYjtGroupIds(Context context) {

		// Joins the yjt_group_id of every GG group with commas and drops the trailing comma, so
		// ids a and b give "a,b". A null id is appended as the text "null" through string
		// concatenation. Any exception leaves whatever string was built so far.
		String ids = "";

		Group<Group> grade_groups;
		try {
			grade_groups = queryGradeGroups(context);

			for (Group groups : grade_groups) {

				ids = ids + ((Group) groups).yjt_group_id + ",";
			}
			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.length() - 1);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return ids;
	}

	/**
	 * 插入一条群组记录
	 *
	 * @param context
	 * @param friendgroup
	 * @return
	 */

	public boolean insertGroup(Context context, FriendGroup friendgroup) {

		// Writes all mapped columns, including the pinyin sort key. A returned row id of -1 is
		// taken as failure. Exceptions are logged and rethrown.
		try {
			ContentValues values = new ContentValues();
			values.put(GROUP_ID, friendgroup.getGroupId());
			values.put(GROUP_NAME, friendgroup.getGroupName());
			values.put(CREATOR_ID, friendgroup.getCreatorId());
			values.put(MEMBERS_COUNT, friendgroup.getMembersCount());
			values.put(SORT, toPinyin(friendgroup.getGroupName()));
			values.put(CREATED_AT, friendgroup.getCreatedAt());
			values.put(HEADER_IMAGE_URL, friendgroup.getHeaderImageUrl());
			values.put(SET_NAME, friendgroup.getSetName());

			values.put(schoolIdColumn, friendgroup.getSchool_id());
			values.put(gradeIdColumn, friendgroup.getGrade_id());
			values.put(classIdColumn, friendgroup.getClass_id());
			values.put(GROUP_TYPE, friendgroup.getUserType());
			values.put(SAVE, friendgroup.getSave());
			values.put(TEACHER_IN_CHARGE, friendgroup.teacher_in_charge);

			values.put(YJT_GROUP_ID, friendgroup.yjt_group_id);

			long newRow = AppDatabase.getInstance(context).sqlInsert(TABLE_NAME, null, values);

			if (newRow == -1) {
				return false;
			} else
				return true;
		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 处理用户组
	 *
	 * @param context
	 * @param groups
	 * @return
	 * @throws DBError
	 */
	public boolean processFixedGroups(Context context, Group<FriendGroup> groups) throws DBError {
		// The order is required: delete stale data, upsert the groups, and then insert members,
		// all between beginTransaction and endTransaction on the writable database. The commit
		// happens only when both the clear and the save return true. For example, an empty groups
		// list makes saveGroups return false, so the deletions are rolled back too.
		boolean isSucess = false;
		SQLiteDatabase db = null;
		try {
			LogUtil.i("处理固定群组，开始:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

			db = AppDatabase.getInstance(context).getWritableDatabase();
			db.beginTransaction();

			isSucess = clearGroupsAndFriends(context, true);

			// The single & evaluates saveGroups even when clearing already failed; in that case
			// the saved rows are still not committed.
			isSucess = new GroupDao().saveGroups(context, groups) & isSucess;

			if (isSucess) {
				insertGroupFriends(context, groups);
				db.setTransactionSuccessful();// 设置事务状态为成功，不设置会自动回滚不提交

				LogUtil.i("处理固定群组，结束:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

			}
		} catch (Exception e) {
			e.printStackTrace();

			// Every exception, including a DBError from insertGroupFriends, is replaced by a new
			// DBError with a fixed message. The finally block still runs and rolls back.
			throw new DBError("无数据或服务不可达");
		}

		finally {
			// The inTransaction check skips endTransaction when beginTransaction was never
			// reached.
			if (db != null && db.inTransaction()) {
				db.endTransaction();// 结束事务,是否提交需要看是否调用了setTransactionSuccessful,这里有回滚机制
			}
		}
		return isSucess;
	}

	/**
	 * 修改群名
	 *
	 * @param context
	 * @return
	 */
	public boolean updateGroupName(Context context, String groupId, String newGrouName) {
		// Quotes the new name by doubling single quotes, so Tom's is written as 'Tom''s'. A null
		// name is stored as the text "null". Returns the result of sqlExecSQL.
		try {
			// 转义单引号，避免群名破坏SQL语句
			String escapedName = String.valueOf(newGrouName).replace("'", "''");
			return AppDatabase.getInstance(context).sqlExecSQL("update " + TABLE_NAME + " set " + GROUP_NAME + "='" + escapedName
					+ "' where " + GROUP_ID + "=" + toSqlLiteral(groupId));
		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * 查询班级组
	 *
	 * @return
	 */
	public Group<Group> queryGradeGroups(Context context) {
		// Selects groups of type GG. When queryGroups fails it returns null, and that null is
		// passed on to the caller.
		try {
			String whereClause = " where " + GroupDao.GROUP_TYPE + "='GG'";
			Group<Group> result_grade_group;
			result_grade_group = queryGroups(context, whereClause);// 群组数据
			return result_grade_group;
		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 保存单个群组及其成员
	 *
	 * @param context
	 * @param group
	 * @throws DBError
	 */

	public void saveGroupWithFriends(Context context, FriendGroup group) throws DBError {

		// Runs in its own transaction. It upserts the group, then replaces the group's memberships
		// with the given friends. With no friends, it commits only the group row and returns; the
		// finally block still ends the transaction. Any exception is wrapped in DBError after the
		// transaction is ended without the success flag, so nothing is kept.
		SQLiteDatabase db = null;

		try {
			db = AppDatabase.getInstance(context).getWritableDatabase();
			db.beginTransaction();// 开始事务
			// 插入群组，表t_group
			if (groupExists(context, group.getGroupId())) {
				updateGroup(context, group);

			} else {

				insertGroup(context, group);
			}

			Group<Friend> friends = group.getFriends();

			// 插入群成员到表t_friend和t_groupFriend
			if (friends == null || friends.size() == 0) {
				db.setTransactionSuccessful();// 无成员时仍提交群组信息
				return;
			} else {
				FriendDao friendDao = new FriendDao();
				GroupFriendDao groupFriendDao = new GroupFriendDao();

				int len = friends.size();
				// 先删除该群原有的成员关系

				AppDatabase.getInstance(context).sqlExecSQL("delete from t_groupFriend where g_id=" + toSqlLiteral(group.getGroupId()));

				for (int i = 0; i < len; i++) {

					Friend _friend = friends.get(i);
					_friend.setSort(toPinyin(_friend.getRealName()));
					friendDao.insertFriend(context, _friend);
					groupFriendDao.insertGroupFriend(context, group, _friend);
				}

			}
			db.setTransactionSuccessful();// 设置事务状态为成功，不设置会自动回滚不提交

		} catch (Exception e) {
			e.printStackTrace();
			throw new DBError(e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}

		}
	}

	/**
	 * 插入群组成员信息到t_friend和t_groupFriend
	 * 
	 * @param context
	 * @param groups
	 * @throws DBError
	 */
	public void insertGroupFriends(Context context, Group<FriendGroup> groups) throws DBError {
		// Opens no transaction, so within processFixedGroups all inserts join that caller's
		// transaction. The three statements are compiled once and rebound for each friend. The
		// column order passed to joinColumns must match the bind indexes 1 to 11 and 1 to 7 below;
		// changing one list without the other puts values in the wrong columns.
		int len = groups.size();
		FriendDao friendDao = new FriendDao();
		GroupFriendDao groupFriendDao = new GroupFriendDao();
		SQLiteDatabase mDatabase = AppDatabase.getInstance(context).getWritableDatabase();
		DatabaseUpgrader upgrader = new DatabaseUpgrader();
		String columns = upgrader.joinColumns(new String[] { "f_id", "f_name", "real_name", "sex", "header_image_url", "mobile",
				"sign", "sort", "user_type", "school_id", "children_account" });
		SQLiteStatement replaceFriendSql = mDatabase
				.compileStatement("insert or replace into t_friend (" + columns + ") values (?,?,?,?,?,?,?,?,?,?,?)");
		SQLiteStatement insertFriendSql = mDatabase
				.compileStatement("insert into t_friend (" + columns + ") values (?,?,?,?,?,?,?,?,?,?,?)");

		SQLiteStatement replaceGroupFriendSql = mDatabase.compileStatement("insert or replace  into t_groupFriend ("
				+ upgrader.joinColumns(new String[] { "g_id", "f_id", "f_name", "real_name", "user_type", "sort", "header_image_url" })
				+ ") values (?,?,?,?,?,?,?)");
		for (int i = 0; i < len; i++) {

			FriendGroup friend_group = groups.get(i);

			Group<Friend> _friends = friend_group.getFriends();
			// Groups with no member list are skipped before the delete, so their existing
			// memberships stay in place.
			if (_friends == null || _friends.size() == 0) {
				continue;// 读取下一个群组
			}
			// 先删除该群原有的成员关系，已退出或被移除的成员不再留在群中
			groupFriendDao.deleteByGroupId(context, friend_group.getGroupId());

			// 插入群组中的成员名单
			int group_friends = _friends.size();

			String time_dis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

			LogUtil.i("处理固定群组:name=" + friend_group.getGroupName() + "size=" + group_friends + "--" + time_dis);
			// 循环插入群成员到表t_friend

			String usertype = StringUtil.getNotNullStr(friend_group.getUserType());
			// A null user type is read as an empty string, so only a group whose type is exactly
			// GG takes the insert-or-replace path.
			boolean isGG = usertype.equals("GG");
			for (int j = 0; j < group_friends; j++) {

				Friend friend = _friends.get(j);

				// 生成群成员简称缩写
				friend.setSort(toPinyin(friend.getRealName()));

				// GG groups insert friends with insert or replace. Other groups use a plain
				// insert, so how an existing f_id is handled depends on t_friend's constraints.
				// SQLiteProgram.bindString rejects null, so any null field on a friend throws and
				// aborts the whole load.
				if (isGG) {
					replaceFriendSql.bindString(1, friend.getUserId());
					replaceFriendSql.bindString(2, friend.getRegisterName());
					replaceFriendSql.bindString(3, friend.getRealName());
					replaceFriendSql.bindString(4, friend.getGender());
					replaceFriendSql.bindString(5, friend.getHeader_image_url());
					replaceFriendSql.bindString(6, friend.getMobile());
					replaceFriendSql.bindString(7, friend.getSign());
					replaceFriendSql.bindString(8, friend.getSort());
					replaceFriendSql.bindString(9, friend.getType());
					replaceFriendSql.bindString(10, friend.getSchool_id());
					replaceFriendSql.bindString(11, friend.getChildren_account());
					if (friend.getRealName().indexOf("李小明的家长") != -1) {
						System.out.println("stop");
					}
					friendDao.executeStatement(context, replaceFriendSql);
				} else {
					insertFriendSql.bindString(1, friend.getUserId());
					insertFriendSql.bindString(2, friend.getRegisterName());
					insertFriendSql.bindString(3, friend.getRealName());
					insertFriendSql.bindString(4, friend.getGender());
					insertFriendSql.bindString(5, friend.getHeader_image_url());
					insertFriendSql.bindString(6, friend.getMobile());
					insertFriendSql.bindString(7, friend.getSign());
					insertFriendSql.bindString(8, friend.getSort());
					insertFriendSql.bindString(9, friend.getType());
					insertFriendSql.bindString(10, friend.getSchool_id());
					insertFriendSql.bindString(11, friend.getChildren_account());
					friendDao.executeStatement(context, insertFriendSql);
				}

				// 插入群成员关系到t_groupFriend
				replaceGroupFriendSql.bindString(1, friend_group.getGroupId());
				replaceGroupFriendSql.bindString(2, friend.getUserId());
				replaceGroupFriendSql.bindString(3, friend.getRegisterName());
				replaceGroupFriendSql.bindString(4, friend.getRealName());
				replaceGroupFriendSql.bindString(5, friend.getType());
				replaceGroupFriendSql.bindString(6, friend.getSort());
				replaceGroupFriendSql.bindString(7, friend.getHeader_image_url());
				groupFriendDao.executeStatement(context, replaceGroupFriendSql);
			}

		}

	}

	/**
	 * 查找群组是否存在
	 *
	 * @param context
	 * @param groupId
	 * @return 查数据库有异常就返true,不能更新和插入
	 */
	public boolean groupExists(Context context, String groupId) {
		// Returns true when a row with this g_id exists. A query error also returns true, so
		// callers update instead of risking a duplicate insert.
		try {
			String sql = "select " + GROUP_ID + " from " + TABLE_NAME + " where " + GROUP_ID + "=" + toSqlLiteral(groupId);
			return AppDatabase.getInstance(context).hasResults(sql);
		} catch (Exception e) {

			e.printStackTrace();
			return true;
		}

	}

	/**
	 * 创建老师组
	 *
	 * @return
	 */
	protected FriendGroup createTeacherGroup(Context context) {

		// Builds a virtual group that is never stored. Its id "-2" is the value countMembers
		// checks to count all teachers, and its userType holds the teacher role string.
		FriendGroup friend_group = new FriendGroup();
		friend_group.setGroupId("-2");
		friend_group.setVirtualGroup(true);
		friend_group.setHeaderImageUrl("default");
		friend_group.setUserType(Init.getInstance().getRoleTeacher());
		friend_group.setGroupName("教师组");

		return friend_group;
	}

	/**
	 * 根据云教通的group_id值查找本地GROUP组id
	 *
	 * @param yjt_group_id
	 * @return
	 */
	public String findGroupIdsByYjtId(Context context, String yjt_group_id) {
		// Returns the local g_id of every row that has this yjt_group_id, joined by commas, for
		// example "g1,g2". No match, or an exception, gives the empty string or the part built
		// before the error.
		String ids = "";

		Group<Group> groups;
		try {

			List<ArrayMap> _rows = AppDatabase.getInstance(context)
					.sqlQueryObjectList("select * from " + TABLE_NAME + " where " + GroupDao.YJT_GROUP_ID + "=" + toSqlLiteral(yjt_group_id));
			groups = parseGroups(context, _rows);

			for (int i = 0; i < groups.size(); i++) {

				ids = ids + groups.get(i).getGROUPID() + ",";

			}

			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.length() - 1);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return ids;
	}

	/**
	 * Returns the first parsed row for this g_id. An empty result or any exception returns null,
	 * and the exception is neither logged nor rethrown.
	 */
	public Group queryGroupById(Context context, String group_id) {
		try {
			List<ArrayMap> rows = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + " where "
					+ GroupDao.GROUP_ID + "=" + toSqlLiteral(group_id));

			if (rows.size() > 0) {
				return parseGroups(context, rows).get(0);
			}
		} catch (Exception e) {
			// 查询失败时返回null
		}
		return null;

	}

	/**
	 * 查询年级id，如果不唯一，则不返回
	 *
	 * @param context
	 * @return
	 */
	public String queryGradeId(Context context) {
		// Reads the distinct non-empty grade ids of non-CG and non-PG groups; rows with NULL
		// gradeid also fail the != '' test. A value is returned only when exactly one distinct id
		// exists. Example: rows with grades 3 and 3 give "3", while 3 and 4 give "".
		String grade_id = "";
		try {

			String whereClause = " where group_type!='CG' and group_type!='PG' and gradeid!=''";
			List<ArrayMap> _rows = AppDatabase.getInstance(context)
					.sqlQueryObjectList("select distinct gradeid from " + TABLE_NAME + (whereClause));

			if (_rows.size() == 1) {
				grade_id = StringUtil.getNotNullStr(_rows.get(0).get("gradeid"));
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return grade_id;
	}


	/**
	 * 列出所有用于展示的群组，包括老师组
	 * 
	 * @param context
	 * @return
	 */
	public Group<FriendGroup> queryAllGroupsForDisplay(Context context) {

		// Teachers get SG, GG, PG and RG groups, then DG groups, then one "-2" teacher entry.
		// Other users get PG, GG and TG groups, then a second, teacher-named copy of each of those
		// same groups.
		try {

			Group<FriendGroup> displayFriendGroups = new Group<FriendGroup>();

			// 搜索班级，机构，群组
			String whereClause;

			// 老师
			if (ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleTeacher())) {
				whereClause = " where group_type='SG' or " + GroupDao.GROUP_TYPE + "='GG' or "
						+ GroupDao.GROUP_TYPE + "='PG' or " + GroupDao.GROUP_TYPE + "='RG'";
			} else// 家长
			{
				whereClause = " where group_type='PG' or " + GroupDao.GROUP_TYPE + "='GG' or " + GroupDao.GROUP_TYPE + "='TG'";

			}

			Group<Group> resultGroups = queryGroups(context, whereClause);

			// 添加分组
			for (FriendGroup f : convertToFriendGroups(resultGroups, "我的班级")) {
				displayFriendGroups.add(f);
			}

			if (ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleTeacher())) {

				List<ArrayMap> groups_rows = AppDatabase.getInstance(context)
						.sqlQueryObjectList("select * from " + TABLE_NAME + " where  group_type='DG'");

				Group<Group> todoGroups = parseGroups(context, groups_rows);

				Group<FriendGroup> res_dian_group = convertToFriendGroups(todoGroups, "机构");

				for (FriendGroup f : res_dian_group) {
					displayFriendGroups.add(f);
				}

				Group<Group> teacher_groups = new Group<Group>();
				Group<FriendGroup> teacher_friend_groups;
				// This Group has no type set, so its converted FriendGroup has no userType, unlike
				// the one built by createTeacherGroup.
				Group group = new Group();
				group.setGROUPNAME("教师组");

				group.setGROUPID("-2");
				teacher_groups.add(group);

				teacher_friend_groups = convertToFriendGroups(teacher_groups, "教师");
				for (FriendGroup f : teacher_friend_groups) {
					displayFriendGroups.add(f);
				}

			} else {

				Group<Group> teacher_friend_groups = new Group<Group>();
				// resultGroups was already converted above, so changing these objects here does
				// not alter the earlier display entries; each group therefore appears once under
				// its own name and once with "教师" appended and type TG.
				for (Group tmp : resultGroups) {
					tmp.setGROUPNAME(tmp.getGROUPNAME() + "教师");
					tmp.setGROUPTYPE("TG");
					teacher_friend_groups.add(tmp);
				}

				Group<FriendGroup> teacher_friendgroups = convertToFriendGroups(teacher_friend_groups, "教师");
				for (FriendGroup f : teacher_friendgroups) {
					displayFriendGroups.add(f);
				}

			}
			return displayFriendGroups;
		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * 根据查询条件查询群组
	 *
	 * @param context
	 * @param whereClause
	 * @return
	 */
	public Group<Group> queryGroups(Context context, String whereClause) {

		// whereClause is appended right after the table name, so it must begin with a space (for
		// example " where ..."). Exceptions are swallowed and null is returned, so callers must
		// expect null.
		Group<Group> resultGroups = null;
		try {
			List<ArrayMap> gradegroups_rows = null;
			if (ProcessUtil.getUser(context).getType().equals(Init.getInstance().getRoleTeacher())) {

				gradegroups_rows = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + (whereClause));

			} else {

				gradegroups_rows = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + (whereClause));
			}

			resultGroups = parseGroups(context, gradegroups_rows);
			return resultGroups;
		} catch (Exception e) {
			// 查询失败时返回null
		}

		return null;
	}

	/**
	 * 删除所有群组
	 *
	 * @param context
	 * @return
	 */
	public boolean deleteAllGroups(Context context) {

		// A null where clause deletes every row. It returns true only if the count is non-zero, so
		// an already empty table gives false.
		boolean isSucess = false;
		try {

			int result = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, null, null);
			LogUtil.i("delete number:" + result);

			if (result != 0) {
				isSucess = true;
			} else {
				isSucess = false;
			}

		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}

		return isSucess;
	}

	/**
	 * 删除一个群组
	 *
	 * @param context
	 * @param groupId
	 * @return
	 */
	public boolean deleteGroup(Context context, String groupId) {

		// Returns true when at least one row with this g_id was removed. Exceptions are rethrown.
		boolean isSucess = false;
		try {
			int result = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, GROUP_ID + "=" + toSqlLiteral(groupId), null);

			LogUtil.i("delete row:" + result);

			if (result != 0) {
				isSucess = true;
			} else {
				isSucess = false;
			}

		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}

		return isSucess;
	}

	/**
	 * 获取群名称
	 *
	 * @param groupId
	 * @return
	 */
	public String findGroupNameById(Context context, String groupId) {

		// Returns the stored g_name of the first row with this g_id, or null when there is none.
		// Exceptions are rethrown.
		try {

			String sql = "select * from " + TABLE_NAME + " where " + GROUP_ID + "=" + toSqlLiteral(groupId);
			List<ArrayMap> _rows = AppDatabase.getInstance(context).sqlQueryObjectList(sql);
			Group<FriendGroup> groups = parseFriendGroups(_rows);
			if (groups.size() > 0) {

				return groups.get(0).getGroupName();
			} else {

				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * 删除群组表t_group中类型不是CG的数据
	 * 
	 * @return 是否删除成功
	 */
	public boolean deleteInvalidGroups(Context context) {
		// Deletes every group whose type is not CG. Rows with NULL group_type survive, because
		// NULL != 'CG' is not true in SQL. Returns the success flag from sqlExecSQL and rethrows
		// exceptions.
		boolean isSucess = false;
		try {

			String deleteSql = "delete from " + TABLE_NAME + " where " + GROUP_TYPE + "!='CG'";

			isSucess = AppDatabase.getInstance(context).sqlExecSQL(deleteSql);

			if (isSucess) {

				LogUtil.i("删除组员表无效数据成功");
			} else {

				LogUtil.e("删除组员表无效数据失败");

			}
		} catch (Exception e) {

			e.printStackTrace();

			LogUtil.e("删除组员表无效数据失败");

			throw e;
		}

		return isSucess;
	}

	/**
	 * 获取当前用户所属学校id
	 *
	 * @return
	 */
	public String getSchoolId(Context context) {
		// Takes the school id of the first entry from getAllGroups, which is ordered by grade and
		// class. For a teacher, that list always ends with the "-2" group, so it is never empty;
		// with no stored groups, the id comes from that virtual group, which is never assigned
		// one.
		String schoolId = "";
		GroupDao groupDao = new GroupDao();

		// 获取所有群组
		List<FriendGroup> groups = groupDao.getAllGroups(context, groupDao);
		if (groups != null && groups.size() > 0) {
			schoolId = groups.get(0).getSchool_id();
		}

		return schoolId;
	}

	/**
	 * 获取设置的群名称
	 *
	 * @param groupId
	 * @return
	 */
	public String findSetName(Context context, String groupId) {

		// Uses the same lookup as findGroupNameById but returns set_name. A missing row gives
		// null, and exceptions are rethrown.
		try {
			List<ArrayMap> _rows = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + " where " + GROUP_ID
					+ "=" + toSqlLiteral(groupId));
			Group<FriendGroup> groups = parseFriendGroups(_rows);
			if (groups.size() > 0) {

				return groups.get(0).getSetName();
			} else {

				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * 获取群图像URL
	 *
	 * @param groupId
	 * @return
	 */
	public String findHeaderImageUrl(Context context, String groupId) {
		// Uses the same lookup again and returns header_image_url, or null when no row matches.
		try {
			List<ArrayMap> _rows = AppDatabase.getInstance(context).sqlQueryObjectList("select * from " + TABLE_NAME + " where " + GROUP_ID
					+ "=" + toSqlLiteral(groupId));
			Group<FriendGroup> groups = parseFriendGroups(_rows);
			if (groups.size() > 0) {

				return groups.get(0).getHeaderImageUrl();
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

}
