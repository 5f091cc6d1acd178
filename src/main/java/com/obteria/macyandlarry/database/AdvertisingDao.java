/*
 * Wraps the ORMLite DAO for advertisement items, obtained from the shared AppDatabaseHelper when
 * constructed. Saves use create-or-update, so an item whose id already exists replaces the stored
 * row. Reads are ordered by id, and a write made while the DAO is missing is only logged.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.obteria.macyandlarry.entity.AdertisingItem;
import com.obteria.macyandlarry.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class AdvertisingDao {
	
	private RuntimeExceptionDao<AdertisingItem, ?> dao;
	
	private AppDatabaseHelper dbHelper;
	
	public AdvertisingDao(Context context) {
		dbHelper = AppDatabaseHelper.getInstance(context);
		dao = dbHelper.getRuntimeExceptionDao(AdertisingItem.class);
	}
	
	/**
	 * 删除所有广告
	 */
	public void deleteAll() {
		if (dao != null) {
			// Rows are loaded first because deletion works on the entity list that queryAll
			// returns.
			List<AdertisingItem> all = queryAll();
			dao.delete(all);
		} else {
			LogUtil.e("AdertisingDao deleteAll fail.");
		}
	}
	
	/**
	 * 更新广告
	 */
	public void save(AdertisingItem item) {
		if(dao != null) {
			// ORMLite's createOrUpdate inserts when the item's id is absent and updates the row
			// otherwise.
			dao.createOrUpdate(item);
		} else {
			LogUtil.e("AdertisingItem inert error.");
		}
	}

	/**
	 * 保存list广告列表到数据库
	 */
	public void saveAll(List<AdertisingItem> ads) {
		if (dao != null) {
			for (AdertisingItem ad : ads) {
				dao.createOrUpdate(ad);
			}
		} else {
			LogUtil.e("AdertisingItem inert list error.");
		}
	}
	
	/**
	 * 返回数据库中所有广告列表,按id升序
	 */
	public List<AdertisingItem> queryAll() {
		try {
			// Returns null rather than an empty list when the query throws SQLException, so
			// callers must check for null.
			return dao.queryBuilder().orderBy("id", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 删除其中某条广告
	 */
	public void delete(AdertisingItem item) {
		if (dao != null) {
			dao.delete(item);
		} else {
			LogUtil.e("AdertisingItem delete error.");
		}
	}
	
}
