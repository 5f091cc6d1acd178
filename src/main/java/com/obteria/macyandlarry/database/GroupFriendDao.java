/*
 * Maintains the local SQLite table of group-chat membership, with one row per group and member
 * pair holding the member's names, type, sort key and avatar URL. Rows come in either from a
 * FriendGroup and Friend pair, or through insertFriendsToGroup, which looks up each friend id with
 * FriendDao and passes a GroupUser to insertGroupUser. Queries and deletes build SQL text by hand,
 * pass every value through escapeSql before quoting it, and hand the text to the shared
 * AppDatabase instance. Write paths wrap failures in DBError, while several reads and deletes log
 * the failure and return false or a default.
 */
package com.obteria.macyandlarry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.ArrayMap;

import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.GroupUser;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.utils.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * Description: 多人会话成员表操作类
 */
public class GroupFriendDao {

    public static final String TABLE_NAME = "t_groupFriend";
    //主键
    public static final String GROUP_ID = "g_id";
    public static final String FRIEND_ID = "f_id";

    public static final String FRIEND_NAME = "f_name";  //用户名称
    public static final String REAL_NAME = "real_name";
    public static final String USER_TYPE = "user_type";    //用户类型
    public static final String SORT = "sort";  //首字母
    public static final String HEADER_IMAGE_URL = "header_image_url";  //头像URL

    /**
     * The composite primary key on g_id and f_id allows one row per member per group, so the same
     * user can appear in many groups. This constraint is what makes the CONFLICT_REPLACE inserts
     * below overwrite a row instead of duplicating it.
     */
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" +
            GROUP_ID + " text not null, " +
            FRIEND_ID + " text not null, " +
            FRIEND_NAME + " text, " +
            REAL_NAME + " text, " +
            USER_TYPE + " text, " +
            SORT + " text, " +
            HEADER_IMAGE_URL + " text, " +
            "constraint id primary key (" + GROUP_ID + "," + FRIEND_ID + ")" +
            ")";

    /**
     * 解析包含群聊用户信息的result,并生成Group对象
     */
    public Group<FriendGroup> parseFriendGroups(List<ArrayMap> result) {
        Group<FriendGroup> group = new Group();
        try {
            for (ArrayMap jsonObject : result) {
                FriendGroup friendGroup = new FriendGroup();
                // Only group id, user id, real_name, user type and avatar URL are copied. The user
                // name is taken from real_name, and f_name and sort are not read. Each value goes
                // through getNotNullStr before it is set.
                friendGroup.setGroupId(StringUtil.getNotNullStr(jsonObject.get(GROUP_ID)));
                friendGroup.setUserId(StringUtil.getNotNullStr(jsonObject.get(FRIEND_ID)));
                friendGroup.setUserName(StringUtil.getNotNullStr(jsonObject.get(REAL_NAME)));
                friendGroup.setUserType(StringUtil.getNotNullStr(jsonObject.get(USER_TYPE)));
                friendGroup.setHeaderImageUrl(StringUtil.getNotNullStr(jsonObject.get(HEADER_IMAGE_URL)));
                group.add(friendGroup);
            }
        } catch (Exception e) {
            // An exception ends the loop early and the group built so far is still returned, so
            // callers may receive a partial list.
            e.printStackTrace();
        }
        return group;
    }

    /**
     * Runs a statement the caller has already prepared and bound, printing the trace and
     * converting any failure into DBError.
     */
    public void executeStatement(Context context, SQLiteStatement statement) throws DBError {
        try {
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError(e);
        }
    }

    //保存群聊用户信息
    public void insertGroupFriend(Context context, FriendGroup friendGroup, Friend friend) throws DBError {
        SQLiteDatabase db = null;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(GroupFriendDao.GROUP_ID, friendGroup.getGroupId());
            contentValues.put(GroupFriendDao.FRIEND_ID, friend.getUserId());
            contentValues.put(FRIEND_NAME, friend.getRegisterName());
            contentValues.put(REAL_NAME, friend.getRealName());
            contentValues.put(USER_TYPE, friend.getType());
            contentValues.put(HEADER_IMAGE_URL, friend.getHeader_image_url());
            contentValues.put(GroupFriendDao.SORT, friend.getSort());

            db = AppDatabase.getInstance(context).getWritableDatabase();

            // With REPLACE, inserting group G1 and user U1 a second time removes the old G1/U1 row
            // and writes the new values, so this call acts as an upsert.
            db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError(e);
        }
    }

    @Deprecated
    public void insertGroupUser(Context context, GroupUser groupUser) throws DBError {
        SQLiteDatabase db = null;
        try {
            FriendDao friendDao = new FriendDao();
            ContentValues contentValues = new ContentValues();
            contentValues.put(GROUP_ID, groupUser.getGroupId());
            contentValues.put(FRIEND_ID, groupUser.getUseId());
            contentValues.put(FRIEND_NAME, groupUser.getUserName());
            contentValues.put(REAL_NAME, groupUser.getRealName());
            contentValues.put(USER_TYPE, groupUser.getUserType());
            contentValues.put(HEADER_IMAGE_URL, groupUser.getHeadImageUrl());
            // The sort column is derived from the real name by FriendDao.getSortKey, instead of
            // being supplied by the caller.
            contentValues.put(GroupFriendDao.SORT, friendDao.getSortKey(groupUser.getRealName()));

            db = AppDatabase.getInstance(context).getWritableDatabase();
            db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError(e);
        }
    }


    /**
     * 增加用户至群聊中
     *
     * @param friends
     */
    public void insertFriendsToGroup(Context context, String groupId, Set<String> friends) throws DBError {
        try {
            FriendDao friendDao = new FriendDao();
            // Each friend is inserted separately. An exception stops the loop, leaves the rows
            // already written in place, and is rethrown as DBError; a DBError from insertGroupUser
            // is wrapped a second time.
            for (String userId : friends) {
                Friend friend = friendDao.getFriendByUserId(context, userId);
                GroupUser groupUser = new GroupUser();
                groupUser.setGroupId(groupId);
                groupUser.setRealName(friend.getRealName());
                groupUser.setUseId(friend.getUserId());
                // No avatar URL is set, so rows added here store a null header_image_url.
                groupUser.setUserName(friend.getRegisterName());
                groupUser.setUserType(friend.getType());
                insertGroupUser(context, groupUser);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError(e);
        }
    }

    public boolean deleteAll(Context context) {
        try {
            // The where clause "1" matches every row. The method returns true only if at least one
            // row was deleted.
            int n = AppDatabase.getInstance(context).sqlDelete(TABLE_NAME, "1", null);

            LogUtil.i("delete number:" + n);
            return n != 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing without a throws clause compiles because the try body throws no checked
            // exceptions, so only unchecked ones can reach this point.
            throw e;
        }
    }

    public boolean isFriendInGroup(Context context, Friend friend, String groupId) {
        try {
            // A match requires the user id, the user type and the group id to be equal. Any
            // failure is reported as false, the same result as not found.
            String sql = "select " + FRIEND_ID + " from " + TABLE_NAME +
                    " where " + FRIEND_ID + "='" + escapeSql(friend.getUserId()) +
                    "' and " + USER_TYPE + "='" + escapeSql(friend.getType()) +
                    "' and " + GROUP_ID + "='" + escapeSql(groupId) + "'";
            return AppDatabase.getInstance(context).hasResults(sql);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasUser(Context context, String id) {
        // Checks membership in any group, not in a particular one. There is no catch, so errors
        // reach the caller.
        String sql = "select " + FRIEND_ID + " from " + TABLE_NAME + " where " + FRIEND_ID + "='" + escapeSql(id) + "'";
        return AppDatabase.getInstance(context).hasResults(sql);
    }

    public boolean deleteGroupFriend(Context context, String groupId, String userId) {
        try {
            AppDatabase appDatabase = AppDatabase.getInstance(context);
            String sql = "delete from " + TABLE_NAME +
                    " where " + GROUP_ID + "='" + escapeSql(groupId) + "'" + " and " + FRIEND_ID + "='" + escapeSql(userId) + "'";
            // Returns whatever sqlExecSQL reports; an exception yields false.
            return appDatabase.sqlExecSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String countGroupMembers(Context context, String groupId) {
        String num = "0";
        try {
            // An aggregate without GROUP BY yields exactly one row. Its value is cast to String,
            // and if the query or the cast throws, the caught exception leaves the default "0".
            List<ArrayMap> arrList = AppDatabase.getInstance(context).sqlQueryObjectList("select count(" + GROUP_ID + ")" +
                    " as count from " + TABLE_NAME + " where " + GROUP_ID + "='" + escapeSql(groupId) + "'");
            if (arrList.size() > 0) {
                ArrayMap map = arrList.get(0);
                num = (String) map.get("count");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * 删除无效的中间表群聊数据
     */
    public boolean deleteInvalidRecords(Context context) {
        // Removes membership rows whose group id no longer appears in t_group, for example the
        // members of a group deleted from that table. Success and failure are both logged, and
        // exceptions are logged and then rethrown.
        String sql = "delete from " + TABLE_NAME + " where " + GROUP_ID + " not in (select distinct " + GROUP_ID + " from t_group)";
        try {
            boolean result = AppDatabase.getInstance(context).sqlExecSQL(sql);
            if (result) {
                LogUtil.i("删除中间表无效数据成功");
            } else {
                LogUtil.e("删除中间表无效数据失败");
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("删除中间表无效数据失败");
            throw e;
        }
    }

    //删除群所有好友
    public boolean deleteByGroupId(Context context, String groupId) {
        // Removes every member of one group and returns false on an exception.
        String sql = "delete from " + TABLE_NAME + " where " + GROUP_ID + "='" + escapeSql(groupId) + "'";
        try {
            boolean result = AppDatabase.getInstance(context).sqlExecSQL(sql);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 转义SQL字符串字面量中的单引号，null仍写作"null"
    private static String escapeSql(Object value) {
        // Doubling single quotes keeps the value inside its quoted literal, so O'Brien becomes
        // O''Brien. A null value therefore compares against the literal word null, not against SQL
        // NULL.
        return String.valueOf(value).replace("'", "''");
    }
}
