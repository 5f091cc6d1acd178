/*
 * Binds file-chooser cells with a type icon, a name and a check box. setCheckMode stores the flag
 * and notifies the list, so all visible cells bind again with or without their boxes.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.FileInfo;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.ArrayList;

/**
 * File chooser cells: folder, PPT or other-file icon and the name; in check mode files show a
 * check box.
 */
public class FileListAdapter2 extends BaseListAdapter<FileInfo> {
    /**
     * Starts false, so check boxes stay hidden until setCheckMode(true) is called.
     */
    private boolean checkMode;

    public FileListAdapter2(Context context, ArrayList<FileInfo> files) {
        super(context, files);
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_file_chooser, parent, false);
        }
        FileInfo file = getItem(position);
        ((ImageView) ViewHolder.get(convertView, R.id.iv_icon)).setImageResource(file.isDirectory()
                ? R.drawable.ic_file_folder : file.isPPTFile() ? R.drawable.ic_file_ppt : R.drawable.ic_file_other);
        ((TextView) ViewHolder.get(convertView, R.id.tv_name)).setText(file.getFileName());
        CheckBox check = ViewHolder.get(convertView, R.id.cb_check);
        // Folders never show the box. With checkMode true, a folder row still gets GONE while a
        // file row gets VISIBLE. The checked state below is set either way, so the box is already
        // correct when it appears.
        check.setVisibility(checkMode && !file.isDirectory() ? View.VISIBLE : View.GONE);
        check.setChecked(file.isChecked());
        return convertView;
    }
}
