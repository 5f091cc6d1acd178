/*
 * Lists local files with a delete check box, the name and the formatted size. Each FileItem
 * carries its own delete flag. A box click flips that flag and moves selectedCount by one, and
 * setSelectedCount then sends the listener the summed size of every flagged item. Tapping the name
 * sends the item's path to onFileClicked. The listener is required, because both handlers and
 * setSelectedCount call it without a null test.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.listener.FileSelectListener;
import com.obteria.macyandlarry.entity.FileItem;
import com.obteria.macyandlarry.util.FileUtil;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

/**
 * Local file rows: a check box marking the file for deletion, the name and the size. Checking
 * reports the total size of the marked files; tapping the name opens the file.
 */
public class FileListAdapter3 extends BaseListAdapter<FileItem> {
    private final FileSelectListener selectListener;
    /**
     * A running count that only setSelectedCount moves. It is not recounted from the flags.
     */
    private int selectedCount;

    public FileListAdapter3(Context context, List<FileItem> files, FileSelectListener listener) {
        super(context, files);
        this.selectListener = listener;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        // The size is recomputed over the whole list each time rather than adjusted, so it always
        // matches the current flags.
        selectListener.onSizeChanged(selectedSize());
    }

    private long selectedSize() {
        long size = 0;
        for (FileItem item : mList) {
            if (item.getDeleteFlag()) {
                // For example, flagged items of 100 and 250 bytes give 350.
                size += item.getSize();
            }
        }
        return size;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_cache_file, parent, false);
        }
        final FileItem item = getItem(position);
        TextView name = ViewHolder.get(convertView, R.id.tv_name);
        name.setText(item.getName());
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onFileClicked(item.getPath());
            }
        });
        ((TextView) ViewHolder.get(convertView, R.id.tv_size)).setText(FileUtil.formatFileSize(item.getSize()));
        CheckBox check = ViewHolder.get(convertView, R.id.cb_check);
        // This detaches any change listener before setChecked, so restoring this item's flag on a
        // recycled box fires none.
        check.setOnCheckedChangeListener(null);
        check.setChecked(item.getDeleteFlag());
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setDeleteFlag(((CheckBox) v).isChecked());
                // The flag has just been set from the box. Checking adds one to the count and
                // unchecking subtracts one.
                setSelectedCount(selectedCount + (item.getDeleteFlag() ? 1 : -1));
            }
        });
        return convertView;
    }
}
