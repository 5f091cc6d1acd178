/*
 * Stores and queries ThemeLike rows through the shared AppDatabase, keyed by theme_id or digid.
 * Before insertion, each like is given the liker's real name, looked up with FriendDao by user_id.
 * Each public method catches its own exceptions and reports failure as null or false instead of
 * throwing.
 */
package com.obteria.macyandlarry.database;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.ThemeLike;

import java.util.List;

public class ThemeLikeDao {

    /**
     * Rows returned per call of listLikesPage.
     */
    private int pageSize = 10;

    /**
     * Overwrites true_name only when the lookup gives a non-empty name, so an existing name
     * survives a miss. A null result throws here, and the caller's catch handles it.
     */
    private void fillTrueName(FriendDao dao, ThemeLike entity) {
        String trueName = dao.getRealName2(UxinApplication.getContext(), entity.user_id);
        if (trueName.length() > 0) {
            entity.true_name = trueName;
        }
    }

    /**
     * Returns the theme's likes whose true_name is set, oldest first by create_at, or null if the
     * query fails.
     */
    public List<ThemeLike> listNamedLikes(String themeId) {
        try {
            QueryBuilder<ThemeLike, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(ThemeLike.class);
            queryBuilder.where().eq("theme_id", themeId).and().isNotNull("true_name");
            queryBuilder.orderBy("create_at", true);
            return AppDatabase.getInstance(UxinApplication.getContext()).queryList(ThemeLike.class, queryBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<ThemeLike> listLikesPage(String themeId, int currentPage) {
        try {
            QueryBuilder<ThemeLike, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(ThemeLike.class);
            queryBuilder.where().eq("theme_id", themeId);
            queryBuilder.orderBy("create_at", false);
            // currentPage goes to offset unchanged, so it counts rows to skip. For example, 20
            // with pageSize 10 returns the 21st to 30th newest likes.
            queryBuilder.offset(currentPage);
            queryBuilder.limit(pageSize);
            return AppDatabase.getInstance(UxinApplication.getContext()).queryList(ThemeLike.class, queryBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the update touches at least one row. A missing row and a failure both give
     * false.
     */
    public boolean updateLike(ThemeLike entity) {
        try {
            int result = AppDatabase.getInstance(UxinApplication.getContext()).update(ThemeLike.class, entity);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveLikes(List<ThemeLike> list) {
        try {
            // Names are filled before the insert so that the stored rows carry them. The result of
            // fillTrueNames is not checked, so the insert runs even when naming fails.
            fillTrueNames(list);
            int result = AppDatabase.getInstance(UxinApplication.getContext()).insert(ThemeLike.class, list);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveLike(ThemeLike entity) {
        try {
            // A new FriendDao is made per call, whereas fillTrueNames shares one across a whole
            // list.
            FriendDao dao = new FriendDao();
            fillTrueName(dao, entity);
            int result = AppDatabase.getInstance(UxinApplication.getContext()).insert(ThemeLike.class, entity);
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
            DeleteBuilder<ThemeLike, String> db = AppDatabase.getInstance(UxinApplication.getContext()).getDao(ThemeLike.class).deleteBuilder();
            db.where().eq("theme_id", themeId);
            // False both when no like matches the theme and when the delete fails.
            int result = AppDatabase.getInstance(UxinApplication.getContext()).delete(ThemeLike.class, db);
            if (result > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Stops at the first failing entry, leaving earlier entries named, and returns false. A null
     * list also ends in false.
     */
    public boolean fillTrueNames(List<ThemeLike> list) {
        try {
            FriendDao dao = new FriendDao();
            for (ThemeLike entity : list) {
                fillTrueName(dao, entity);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean deleteByDigId(String digId) {
        try {
            DeleteBuilder<ThemeLike, String> deleteBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getDao(ThemeLike.class).deleteBuilder();
            deleteBuilder.where().eq("digid", digId);
            // Runs the builder directly, rather than through AppDatabase.delete as deleteByThemeId
            // does. The result is false when no row has the given digid.
            int result = deleteBuilder.delete();
            if(result > 0){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
