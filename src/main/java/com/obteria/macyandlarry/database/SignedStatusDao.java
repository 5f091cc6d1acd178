package com.obteria.macyandlarry.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.obteria.macyandlarry.entity.SignedItem;
import com.obteria.macyandlarry.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class SignedStatusDao {

    private AppDatabaseHelper dbHelper;
    private RuntimeExceptionDao<SignedItem, ?> signedItemDao;

    /**
     * The DAO is fetched once here. If it is null, every method logs and does nothing, and
     * queryAllItems returns null.
     */
    public SignedStatusDao(Context context) {
        dbHelper = AppDatabaseHelper.getInstance(context);
        signedItemDao = dbHelper.getRuntimeExceptionDao(SignedItem.class);
    }

    public List<SignedItem> queryAllItems() {
        try {
            if (signedItemDao != null) {
                return signedItemDao.queryBuilder().orderBy("id", true).query();
            }
            LogUtil.e("SignedStatusDao queryAllItems error.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveItem(SignedItem signedItem) {
        if (signedItemDao != null) {
            // createOrUpdate inserts when the id is not yet stored and updates the row otherwise.
            signedItemDao.createOrUpdate(signedItem);
        } else {
            LogUtil.e("SignedStatusDao inert error.");
        }
    }

    public void deleteItem(SignedItem signedItem) {
        if (signedItemDao != null) {
            signedItemDao.delete(signedItem);
        } else {
            LogUtil.e("SignedStatusDao delete error.");
        }
    }

}
