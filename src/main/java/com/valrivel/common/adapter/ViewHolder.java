/*
 * Caches child views per row in a SparseArray stored under a dedicated tag key on the row, filling
 * it lazily with findViewById on first request.
 */
package com.valrivel.common.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 在条目 View 的 tag 中缓存子控件，避免重复 findViewById
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View itemView, int id) {
        SparseArray<View> views = (SparseArray<View>) itemView.getTag(com.ecom.jiaxiaoxinshi.R.id.view_holder_views);
        if (views == null) {
            views = new SparseArray<View>();
            itemView.setTag(com.ecom.jiaxiaoxinshi.R.id.view_holder_views, views);
        }
        View child = views.get(id);
        if (child == null) {
            child = itemView.findViewById(id);
            // The entry is stored even when it is null; a null entry reads the same as an absent
            // one, so such an id is searched again on every call.
            views.put(id, child);
        }
        return (T) child;
    }
}
