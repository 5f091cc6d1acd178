/*
 * Shows the name of each CourseDirectoryEntity as a title row, inflated with a LayoutInflater
 * fetched from the context at construction. The directory list starts null, so the list is empty
 * until setDirectories supplies one and calls notifyDataSetChanged. getCount and getItem both
 * treat a null list as empty. getView reuses a recycled row that carries a holder tag, and
 * otherwise inflates item_title and attaches a new holder.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.CourseDirectoryEntity;

import java.util.List;

public class CourseDirectoryAdapter extends BaseAdapter {
    private Context context;
    private List<CourseDirectoryEntity> directories;
    private LayoutInflater inflater = null;

    public CourseDirectoryAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDirectories(List<CourseDirectoryEntity> directories) {
        this.directories = directories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return directories != null ? directories.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return directories != null ? directories.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder2 holder;
        // The tag is checked as well as the view, so a recycled row without a holder is inflated
        // again instead of failing on the cast.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder2) convertView.getTag();
        } else {
            convertView = inflater.inflate(
                    R.layout.item_title, null);

            // The holder caches the tv_filename lookup, so findViewById runs once per inflated row
            // rather than on every bind.
            holder = new ViewHolder2(convertView);
            convertView.setTag(holder);
        }
        CourseDirectoryEntity entity = (CourseDirectoryEntity) getItem(position);
        holder.nameView.setText(entity.name);
        return convertView;
    }

    /**
     * Being static, the holder keeps no reference to the adapter that made it.
     */
    static class ViewHolder2 {
        TextView nameView;

        public ViewHolder2(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_filename);
        }
    }
}
