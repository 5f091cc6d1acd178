/*
 * Reads and writes ThemeComment rows through the AppDatabase singleton for the application
 * context. Before saving, comments get display names looked up by user id through FriendDao.
 * getCommentsByTheme returns only rows whose true_name is set, so a comment saved with no preset
 * name and no resolvable name is stored but not listed. Most methods return success as a boolean
 * and print exceptions instead of throwing them.
 */
package com.obteria.macyandlarry.database;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.ThemeComment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemeCommentDao {

    private int pageSize = 10;

    /**
     * Counts comments with is_read 0 for one message type, and returns 0 if the query throws.
     */
    public long countUnread(Integer messageType) {
        AppDatabase appDatabaseHelper = AppDatabase.getInstance(UxinApplication.getContext());
        QueryBuilder queryBuilder = appDatabaseHelper.queryBuilder(ThemeComment.class);
        try {
            queryBuilder.where().eq("is_read", 0)
                    .and().eq("message_type", messageType);
            return queryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the theme's comments that have a non-null true_name, oldest create_at first, with
     * one entry per comment_id. Returns null if the query itself throws.
     */
    public List<ThemeComment> getCommentsByTheme(String themeId) {
        List<ThemeComment> themeComments = null;
        try {
            AppDatabase dbManager = AppDatabase.getInstance(UxinApplication.getContext());
            QueryBuilder<ThemeComment, ?> queryBuilder = dbManager.getQueryBuilder(ThemeComment.class);
            queryBuilder.where().eq("theme_id", themeId).and().isNotNull("true_name");
            queryBuilder.orderBy("create_at", true);
            themeComments = dbManager.queryList(ThemeComment.class, queryBuilder);

            //去除重复数据
            Map<String, ThemeComment> map = new LinkedHashMap<>();
            for (ThemeComment mThemeComment : themeComments) {
                map.put(mThemeComment.comment_id, mThemeComment);
            }
            themeComments = new ArrayList<>();
            for (Map.Entry<String, ThemeComment> mEntry : map.entrySet()) {
                themeComments.add(mEntry.getValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return themeComments;
    }

    /**
     * Sets true_name from user_id and reply_true_name from relation_user_id; an empty lookup
     * result leaves the existing value. Returns false only if a lookup throws, which also skips
     * any lookup after it.
     */
    public boolean fillTrueNames(FriendDao mFriendDao, ThemeComment mThemeComment) {
        try {
            if (!TextUtils.isEmpty(mThemeComment.user_id)) {
                String userName = mFriendDao.getRealName2(UxinApplication.getContext(), mThemeComment.user_id);
                if (userName.length() > 0) {
                    mThemeComment.true_name = userName;
                }
            }
            if (!TextUtils.isEmpty(mThemeComment.relation_user_id)) {
                String replyUserName = mFriendDao.getRealName2(UxinApplication.getContext(), mThemeComment.relation_user_id);
                if (replyUserName.length() > 0) {
                    mThemeComment.reply_true_name = replyUserName;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean updateComment(ThemeComment mThemeComment) {
        int result = 0;
        try {
            // True only when at least one row was updated.
            result = AppDatabase.getInstance(UxinApplication.getContext()).update(ThemeComment.class, mThemeComment);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean fillAllNames(List<ThemeComment> comments) {
        try {
            // One FriendDao is shared across the list. The per-comment results are ignored, so
            // true only means the loop finished.
            FriendDao mFriendDao = new FriendDao();
            for (ThemeComment mThemeComment : comments) {
                fillTrueNames(mFriendDao, mThemeComment);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveComment(ThemeComment mThemeComment) {
        int result = 0;
        try {
            FriendDao mFriendDao = new FriendDao();
            // Names are filled before the insert because getCommentsByTheme filters on true_name.
            fillTrueNames(mFriendDao, mThemeComment);

            result = AppDatabase.getInstance(UxinApplication.getContext()).insert(ThemeComment.class, mThemeComment);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteByThemeId(String themeId) {
        try {
            DeleteBuilder mDeleteBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(ThemeComment.class).deleteBuilder();
            mDeleteBuilder.where().eq("theme_id", themeId);

            // Returns false both when no row had this theme_id and on error.
            int result = AppDatabase.getInstance(UxinApplication.getContext()).delete(ThemeComment.class, mDeleteBuilder);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveComments(List<ThemeComment> list) {
        try {
            fillAllNames(list);
            // Inserts the whole list in one call; the method returns true even when this throws.
            AppDatabase.getInstance(UxinApplication.getContext()).insert(ThemeComment.class, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean deleteByCommentOrRelation(String commentId) {
        try {
            DeleteBuilder mDeleteBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(ThemeComment.class).deleteBuilder();
            // Builds comment_id = id OR relation_id = id, so one call deletes the comment and
            // every row whose relation_id equals it.
            Where where = mDeleteBuilder.where();
            where.eq("comment_id", commentId);
            where.or();
            where.eq("relation_id", commentId);
            int result = AppDatabase.getInstance(UxinApplication.getContext()).delete(ThemeComment.class, mDeleteBuilder);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
