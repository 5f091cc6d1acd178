/*
 * Shows SnSchool entries in the chat-row layout: the name, a visible description line, and a logo
 * path joined to the download base URL.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

/**
 * School accounts: logo, name and description.
 */
public class SchoolNoListAdapter extends BaseListAdapter<SnSchool> {

    public SchoolNoListAdapter(Context context) {
        super(context, null);
    }

    /**
     * A null list (the local read failed) shows nothing.
     */
    public void setSchools(List<SnSchool> schools) {
        setList(schools);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_row, parent, false);
        }
        SnSchool school = getItem(position);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(school.getSchoolName());
        TextView desc = (TextView) convertView.findViewById(R.id.item_desc);
        // Forced visible on every bind, as in OnlineFavoritesAdapter, which uses the same row
        // layout.
        desc.setVisibility(View.VISIBLE);
        desc.setText(school.getSchoolDes());
        String logo = school.getSchoolLogo();
        // The logo is a relative path joined to the download base URL, whereas SchoolNoAdapter
        // loads it directly. An empty logo passes an empty URI with the default-avatar header
        // options.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(logo) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), logo),
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
        return convertView;
    }
}
