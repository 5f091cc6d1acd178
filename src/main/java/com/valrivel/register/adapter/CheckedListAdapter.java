/*
 * Shared base for the register pickers. It owns the backing list and draws each row as a
 * single-choice CheckedTextView. Subclasses supply only the row text and whether the row is
 * checked. A subclass that swaps list directly must call notifyDataSetChanged afterwards.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * One checkable name per row; the register pickers say which text and check state each item has.
 */
abstract class CheckedListAdapter<T> extends BaseAdapter {
    protected final Context context;
    /**
     * Not final, so subclasses such as ClassAdapter can replace it; a null list shows no rows.
     */
    protected List<T> list;

    CheckedListAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    protected abstract String getText(T item);

    protected abstract boolean isChecked(int position, T item);

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before its data arrives.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled; text and check state are set again below on every call, so a
            // reused row never keeps another item's values.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView;
        T item = list.get(position);
        text.setText(getText(item));
        text.setChecked(isChecked(position, item));
        return convertView;
    }
}
