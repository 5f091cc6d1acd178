/*
 * Scrolls a comment list forward when its wrapper holds more than ten items.
 */
package com.obteria.macyandlarry.util;

import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.widget.comment.CommentExpandableListView;

public class FixExpendListView {

	/**
	 * 列表超过10项时，按首项高度计算偏移量并平滑滚动列表
	 */
	public void FixExpendListView(CommentExpandableListView listview,
			CircleListWapper<MessageTheme> mCircleListWapper) {
		if (mCircleListWapper.items.size() <= 10) {
			return;
		} else {
			int firstItemHeight = listview.getRefreshableView().getChildAt(0)
					.getHeight();
			int dis = 10 * firstItemHeight;
			// Bottom minus ten first-row heights, or the whole bottom when that result is not
			// between 0 and bottom: a bottom of 1200 gives 200 for 100-pixel rows and 1200 for
			// 150-pixel rows.
			int offset = listview.getBottom() - dis;

			if (offset >= listview.getBottom() || offset <= 0) {
				offset = listview.getBottom();
			}
			if (offset > 0) {
				listview.getRefreshableView().smoothScrollBy(offset, 0);
			}
		}
	}

}
