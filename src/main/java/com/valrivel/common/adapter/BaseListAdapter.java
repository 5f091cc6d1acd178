/*
 * Holds a list and exposes it through the adapter protocol; after each subclass bindView call, it
 * wires click and long-click listeners onto child views found by id inside the row. Listeners are
 * stored per view id, so a second registration for the same id replaces the first. Every mutating
 * method changes the list in place and calls notifyDataSetChanged, so edits made to the result of
 * getList need their own notify call.
 */
package com.valrivel.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：子类在 bindView 中填充条目；setOnInViewClickListener/setOnInViewLongClickListener
 * 为条目内指定 id 的子控件注册点击，回调时给出条目、被点控件、位置和该位置的数据
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    public interface OnInternalClickListener {
        void OnInternalClick(View itemView, View clickedView, Integer position, Object values);
    }

    public interface OnInternalLongClickListener {
        void onInternalLongClick(View itemView, View clickedView, Integer position, Object values);
    }

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> mList;
    private final SparseArray<OnInternalClickListener> clickListeners = new SparseArray<OnInternalClickListener>();
    private final SparseArray<OnInternalLongClickListener> longClickListeners = new SparseArray<OnInternalLongClickListener>();

    public BaseListAdapter(Context context, List<T> list) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount and the mutators never see null; a
        // non-null list is used as given, without a copy.
        this.mList = list == null ? new ArrayList<T>() : list;
    }

    protected abstract View bindView(int position, View convertView, ViewGroup parent);

    public void setOnInViewClickListener(int viewId, OnInternalClickListener listener) {
        clickListeners.put(viewId, listener);
    }

    public void setOnInViewLongClickListener(int viewId, OnInternalLongClickListener listener) {
        longClickListeners.put(viewId, listener);
    }

    public List<T> getList() {
        return mList;
    }

    public void setList(List<T> list) {
        mList = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public void add(T item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        add(item);
    }

    public void addAll(List<T> items) {
        mList.addAll(items);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mList.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Listeners are attached again on every getView, because a recycled row would otherwise
        // keep handlers bound to its earlier position.
        final View itemView = bindView(position, convertView, parent);
        for (int i = 0; i < clickListeners.size(); i++) {
            final OnInternalClickListener listener = clickListeners.valueAt(i);
            View child = itemView.findViewById(clickListeners.keyAt(i));
            // Ids that are absent from this row's layout are skipped.
            if (child != null) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is captured at bind time, while the item is looked up when
                        // the tap happens.
                        listener.OnInternalClick(itemView, v, position, getItem(position));
                    }
                });
            }
        }
        for (int i = 0; i < longClickListeners.size(); i++) {
            final OnInternalLongClickListener listener = longClickListeners.valueAt(i);
            View child = itemView.findViewById(longClickListeners.keyAt(i));
            if (child != null) {
                child.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onInternalLongClick(itemView, v, position, getItem(position));
                        // Returning true consumes the long press, so no normal click follows it.
                        return true;
                    }
                });
            }
        }
        return itemView;
    }
}
