package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * School accounts: logo, name and description.
 */
public class SchoolNoListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<SnSchool> schools = new ArrayList<SnSchool>();

    public SchoolNoListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null list (the local read failed) shows nothing.
     */
    public void setSchools(List<SnSchool> schools) {
        this.schools = schools == null ? new ArrayList<SnSchool>() : schools;
    }

    @Override
    public int getCount() {
        return schools.size();
    }

    @Override
    public Object getItem(int position) {
        return schools.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chat_row, parent, false);
        }
        SnSchool school = schools.get(position);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(school.getSchoolName());
        TextView desc = (TextView) convertView.findViewById(R.id.item_desc);
        desc.setVisibility(View.VISIBLE);
        desc.setText(school.getSchoolDes());
        String logo = school.getSchoolLogo();
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(logo) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), logo),
                (ImageView) convertView.findViewById(R.id.item_header), ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
        return convertView;
    }
}
