/*
 * Binds SnSchool rows with name, description and logo from a list handed over through setData.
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
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * School account rows: logo, name and description.
 */
public class SchoolNoAdapter extends BaseListAdapter<SnSchool> {

    public SchoolNoAdapter(Context context) {
        super(context, null);
    }

    /** Shows this list (kept, not copied). */
    public void setData(List<SnSchool> schools) {
        // Nothing is notified here, so the caller refreshes the view after handing over the list,
        // and later edits to that list show on the next refresh.
        mList = schools;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_school_no, parent, false);
        }
        SnSchool school = getItem(position);
        ((TextView) ViewHolder.get(convertView, R.id.tv_name)).setText(school.getSchoolName());
        ((TextView) ViewHolder.get(convertView, R.id.tv_content)).setText(school.getSchoolDes());
        ImageView logo = ViewHolder.get(convertView, R.id.iv_icon);
        // Reset to the default icon first so that a recycled row never keeps the previous school's
        // logo when this school has none. A non-empty logo is loaded as a full URL, whereas
        // SchoolNoListAdapter joins it to the download base.
        logo.setImageResource(R.drawable.xxh_ico);
        if (!TextUtils.isEmpty(school.getSchoolLogo())) {
            ImageLoader.getInstance().displayImage(school.getSchoolLogo(), logo);
        }
        return convertView;
    }
}
