/*
 * Binds a list of page image URLs to thumbnail rows, loading each image through the shared
 * Universal Image Loader instance and labelling it with its one-based page number.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Slide thumbnails (page image URLs) numbered from 1.
 */
public class ThumbnailAdapter extends BaseListAdapter<String> {

    public ThumbnailAdapter(Context context, List<String> pagePaths) {
        super(context, pagePaths);
    }

    /**
     * Replaces the shown list through the base adapter's setList.
     */
    public void setData(List<String> pagePaths) {
        setList(pagePaths);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_thumbnail, parent, false);
        }
        ImageLoader.getInstance().displayImage(getItem(position), (ImageView) ViewHolder.get(convertView, R.id.iv_thumb));
        TextView number = ViewHolder.get(convertView, R.id.tv_num);
        // Positions start at 0, so the first row reads 1 and the tenth reads 10.
        number.setText(String.valueOf(position + 1));
        // The number label is always left disabled when a row is bound.
        number.setEnabled(false);
        return convertView;
    }
}
