/*
 * Binds FileInfo rows from item_cloud_file: the check box mirrors isChecked and the label shows
 * getFileName. The adapter only reads the flag, so changing the selection means setting it on the
 * FileInfo and binding the row again.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.FileInfo;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Teaching file rows: the check mark (toggled by the list's item click) and the file name.
 */
public class FileListAdapter extends BaseListAdapter<FileInfo> {

    public FileListAdapter(Context context, List<FileInfo> files) {
        super(context, files);
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_cloud_file, parent, false);
        }
        FileInfo file = getItem(position);
        ((CheckBox) ViewHolder.get(convertView, R.id.cb_check)).setChecked(file.isChecked());
        ((TextView) ViewHolder.get(convertView, R.id.tv_name)).setText(file.getFileName());
        return convertView;
    }
}
