/*
 * Holds a growing list of class-circle entries. Older pages are appended to items, and helper
 * methods report whether it is empty, collect the submit ids of the entries and refresh each
 * entry's status.
 */
package com.obteria.macyandlarry.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级圈列表数据封装类
 */
public class CircleListWapper<T extends ICircle> {
	public boolean isEnd;
	/** 话题列表 */
	public List<T> items = new ArrayList<T>();

	/**
	 * 增加老的数据
	 */
	public void addOldData(List<T> old) {
		// A null page is ignored, so callers can pass a failed fetch directly.
		if (old != null)
			items.addAll(old);
	}

	/**
	 * 检查服务器是否没内容了
	 */
	public boolean checkEnd() {
		// The end is reached when the list is empty.
		return !hasContent();
	}

	/**
	 * Keeps the non-empty submit ids in list order; if an entry throws, the ids collected so far
	 * are returned.
	 */
	public List<String> getIdList() {
		List<String> submitIds = new ArrayList<String>();
		try {
			if (items != null) {
				StringBuilder ids = new StringBuilder();
				for (T dynamic : items) {
					String submitId = dynamic.getSubmitId();
					if (!TextUtils.isEmpty(submitId)) {
						submitIds.add(submitId);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return submitIds;
	}

	/**
	 * For example, ids "a", "" and "b" build "a,b,", and the trailing comma is cut to give "a,b".
	 * An empty list gives "".
	 */
	public String getIdStr() {
		String ids = "";
		try {
			if (items != null) {
				StringBuilder sb = new StringBuilder();
				for (T dynamic : items) {
					String submitId = dynamic.getSubmitId();
					if (!TextUtils.isEmpty(submitId)) {
						sb.append(submitId).append(",");
					}
				}
				ids = sb.toString();
				if (!TextUtils.isEmpty(ids)) {
					int lastIndex = ids.lastIndexOf(",");
					if (lastIndex != -1) {
						ids = ids.substring(0, ids.length() - 1);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * 检查是否有内容
	 */
	public boolean hasContent() {
		return items != null && !items.isEmpty();
	}

	/**
	 * Asks each entry in turn to refresh its own status.
	 */
	public void update() {
		for (T dynamic : items) {
			dynamic.updateStatus();
		}
	}
}
