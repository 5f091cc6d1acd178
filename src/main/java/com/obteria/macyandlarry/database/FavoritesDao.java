/*
 * Reads and writes saved favorites through an ORMLite runtime DAO taken from the current user's
 * database helper. The DAO is obtained once in the constructor and reused by every method, and
 * ordering is by the id column.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.obteria.macyandlarry.entity.Favorites;
import com.obteria.macyandlarry.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class FavoritesDao {
    private RuntimeExceptionDao<Favorites, ?> dao;
    private AppDatabaseHelper helper;

    public FavoritesDao(Context context) {
        helper = AppDatabaseHelper.getInstance(context);
        dao = this.helper.getRuntimeExceptionDao(Favorites.class);
    }

    /**
     * Sorted by id ascending; returns null, not an empty list, when the query throws.
     */
    public List<Favorites> getAllFavorites() {
        try {
            List<Favorites> favoritesItems = dao.queryBuilder()
                    .orderBy("id", true)
                    .query();
            return favoritesItems;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * createOrUpdate inserts a new row or overwrites the row with the same id.
     */
    public void save(Favorites item) {
        if (dao != null) {
            dao.createOrUpdate(item);
        } else
            LogUtil.e("Favorites inert error.");
    }

    /**
     * Exact match on the content column; true when any stored favorite has that text.
     */
    public boolean contains(String content) {
        List<Favorites> fs = dao.queryForEq("content",content);
        return fs != null && fs.size() > 0;
    }

    public void remove(Favorites item) {
        if (dao != null) {
            dao.delete(item);
        } else
            LogUtil.e("Favorites delete error.");
    }

}
