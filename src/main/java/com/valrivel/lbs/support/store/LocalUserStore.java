/*
 * Loads and saves the student cards (PingAnTongUserTable rows) of the current user's lbs database
 * through the shared DatabaseHelper. saveCardInfos turns each CardInfoBean of a server reply into
 * a row stamped with the signed-in user's id and writes it with insertOrUpdate. getUsers and
 * findUser read rows back in id order, and clear empties the table.
 */
package com.valrivel.lbs.support.store;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.lbs.datafactory.bean.CardInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的学生卡用户(PingAnTongUserTable)
 */
public class LocalUserStore {
    private static LocalUserStore instance = new LocalUserStore();

    public static LocalUserStore getInstance() {
        return instance;
    }

    public ArrayList<PingAnTongUserTable> getUsers(Context context) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        QueryBuilder builder = db.getQueryBuilder(PingAnTongUserTable.class);
        builder.orderBy("id", true);
        List<PingAnTongUserTable> users = db.queryList(PingAnTongUserTable.class, builder);
        // Returns an empty list rather than null, so callers can iterate without a check.
        return users != null ? new ArrayList<PingAnTongUserTable>(users) : new ArrayList<PingAnTongUserTable>();
    }

    public PingAnTongUserTable findUser(Context context, String userId) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        QueryBuilder<PingAnTongUserTable, Integer> builder = db.getQueryBuilder(PingAnTongUserTable.class);
        try {
            // Every card of this user matches; the rows are ordered by id before queryObject gives
            // back a single object.
            builder.orderBy("id", true).where().eq("userId", new SelectArg(userId));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return (PingAnTongUserTable) db.queryObject(PingAnTongUserTable.class, builder);
    }

    public void clear(Context context) {
        DatabaseHelper.getInstance(context).clearTable("pingantong_user");
    }

    public void saveCardInfos(Context context, List<CardInfoBean> cards) {
        // Needs a signed-in user, since getUser's result is dereferenced without a null check.
        String userId = ProcessUtil.getUser(context).getUserId();
        for (CardInfoBean card : cards) {
            // Each card becomes a new object; nothing here matches it to a stored row by card id.
            PingAnTongUserTable user = new PingAnTongUserTable();
            user.setCardid(card.getCardId());
            user.setCardname(card.getCardName());
            user.setCardtype(card.getCardType());
            user.setStumobile(card.getStuMobile());
            user.setStuCode(card.getStuCode());
            user.setUserId(userId);
            saveUser(context, user);
        }
    }

    public void saveUser(Context context, PingAnTongUserTable user) {
        DatabaseHelper.getInstance(context).insertOrUpdate(PingAnTongUserTable.class, user);
    }
}
