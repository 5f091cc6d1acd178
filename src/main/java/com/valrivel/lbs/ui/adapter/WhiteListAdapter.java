/*
 * Adapts a list of WhiteList entries to rows that show each entry's number through the
 * whitelist_num_hint format string. The list comes from setItems and is read as it is, with no
 * copy; while it is null the adapter reports no rows. getView reuses recycled rows through a
 * ViewHolder2 tag, so each row is inflated and its views looked up once.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.valrivel.lbs.datafactory.table.WhiteList;

import java.util.List;

/**
 * 白名单适配器
 *
 */
public class WhiteListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until setItems is called; getCount and getItem treat null as an empty list.
     */
    private List<WhiteList> items;

    public WhiteListAdapter(Context context) {
        this.context = context;

    }

    public List<WhiteList> getItems() {
        return items;
    }

    public void setItems(List<WhiteList> items) {
        this.items = items;
    }

    @Override
    public int getCount() {

        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertview = convertView;

        ViewHolder2 viewHolder = null;

        // On first use of a row it inflates item_baimingduan and caches the views in the tag,
        // which recycled rows then reuse.
        if (convertview == null) {
            convertview = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.item_baimingduan, null);
            viewHolder = new ViewHolder2();
            viewHolder.itemLayout = (RelativeLayout) convertview.findViewById(R.id.itemll);
            viewHolder.mobileText = (TextView) convertview.findViewById(R.id.mobile);

            convertview.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder2) convertview.getTag();
        }
        // Reads items directly; the list view only asks for positions below getCount, which is 0
        // while items is null.
        WhiteList item = items.get(position);
        // A null entry leaves a recycled row's previous text in place.
        if (item != null) {

            String mobile = String.format(context.getResources().getString(R.string.whitelist_num_hint), item.getNumber());
            viewHolder.mobileText.setText(mobile);

        }
        return convertview;
    }

    static class ViewHolder2 {
        RelativeLayout itemLayout;
        TextView mobileText;
    }


}
