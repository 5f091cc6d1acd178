/*
 * Reads and writes AppNewState rows, where each row pairs an integer type with a code. Most
 * methods use the DAO taken from AppDatabaseHelper at construction. resetCodeByType instead goes
 * through the AppDatabase singleton with the application context. Lookups and deletes match on the
 * "type" column, and failures are logged or printed rather than thrown.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.AppNewState;
import com.obteria.macyandlarry.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class AppNewStateDao {
	
	private RuntimeExceptionDao<AppNewState, ?> dao;
	private AppDatabaseHelper dbHelper;
	
	public AppNewStateDao(Context context) {
		dbHelper = AppDatabaseHelper.getInstance(context);
		dao = dbHelper.getRuntimeExceptionDao(AppNewState.class);
	}
	
	/**
	 * 返回数据库中所有AppNewState,按id升序
	 */
	public List<AppNewState> queryAll() {
		try {
			return dao.queryBuilder().orderBy("id", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 删除指定type的记录
	 */
	public void deleteByType(int type) {
		if(dao != null) {
			// queryForEq returns every row with this type, so duplicate rows for one type are all
			// deleted together.
			List<AppNewState> list = dao.queryForEq("type", type);
			if (list != null && list.size() > 0) {
				dao.delete(list);
			}
		} else {
			LogUtil.e("AppNewState delete error.");
		}
	}
	
	/**
	 * 更新
	 */
	public void save(AppNewState item) {
		if(dao != null) {
			dao.createOrUpdate(item);
		} else {
			LogUtil.e("AppNewState inert error.");
		}
	}

	/**
	 * 根据type查找code
	 */
	public int getCodeByType(int type) {
		if(dao != null) {
			List<AppNewState> list = dao.queryForEq("type", type);
			if (list != null && list.size() > 0) {
				// When several rows share a type, only the first one returned is used.
				return list.get(0).getCode();
			}
		} else {
			LogUtil.e("AppNewState queryByType error.");
		}
		// Returns 0 when no row matches or the DAO is missing, so a missing row can't be told
		// apart from a stored code of 0.
		return 0;
	}
	
	/**
	 * 删除
	 */
	public void delete(AppNewState item) {
		if(dao != null) {
			dao.delete(item);
		} else {
			LogUtil.e("AppNewState delete error.");
		}
	}
	
	/**
	 * 将指定type的code置为0
	 */
	public void resetCodeByType(int type) {
		// Builds an UPDATE that sets code to 0 on every row with this type. A SQLException is only
		// printed, so the caller can't see a failed reset.
		RuntimeExceptionDao daoD = AppDatabase.getInstance(UxinApplication.getContext()).getDao(AppNewState.class);
		UpdateBuilder builder = daoD.updateBuilder();
		try {
			Where where = builder.updateColumnValue("code", 0).where();
			where.eq("type", type);
			builder.setWhere(where);
			AppDatabase.getInstance(UxinApplication.getContext()).update(AppNewState.class , builder);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
}
