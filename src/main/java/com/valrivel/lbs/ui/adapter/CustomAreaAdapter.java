package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.valrivel.lbs.datafactory.table.CircleAreaTable;

import java.util.LinkedList;

/**
 * Displays a list of custom areas.
 */
public class CustomAreaAdapter extends BaseAdapter {
    private Context context;
    private LinkedList<CircleAreaTable> areas;
    LayoutInflater inflater;

    /**
     * Constructor.
     */
    public CustomAreaAdapter(Context context, LinkedList<CircleAreaTable> areas) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.areas = areas;
    }

    /**
     * Binds an area to a view.
     *
     * @param viewHolder the view holder to which the area is to be bound to
     * @param position   position
     */
    private void bindAreaView(final ViewHolder2 viewHolder, final int position) {
        // Nothing is bound when the list is null.
        if (areas != null) {
            viewHolder.nameText.setText(areas.get(position).getArea_name());
            // zone_radius must be a format string with one placeholder for the radius.
            String radius = String.format(context.getResources().getString(R.string.zone_radius),
                    areas.get(position).getRadius());
            viewHolder.radiusText.setText(radius);
        }
    }

    /**
     * Sets areas to a new list.
     *
     * @param areas list of {@code CircleAreaTable}
     */
    public void setAreas(LinkedList<CircleAreaTable> areas) {
        // No notifyDataSetChanged is sent here. The caller must send it for the list to redraw.
        this.areas = areas;
    }

    @Override
    public int getCount() {
        if (areas == null) {
            return 0;
        } else {
            return areas.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // There is no null guard. A null list makes getCount return 0, so this method is not
        // called.
        return areas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder2 viewHolder;
        if (convertView == null) {
            // No view to reuse from previous invocation
            viewHolder = new ViewHolder2();

            // The parent is passed so the row takes the parent's layout params without being
            // attached to it.
            convertView = inflater.inflate(R.layout.list_item_custom_area, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.radiusText = (TextView) convertView.findViewById(R.id.radius);

            // The holder is stored on the view so a recycled row can be bound again without new
            // lookups.
            convertView.setTag(viewHolder);

        } else {
            // Reuse the previous invocation's view
            viewHolder = (ViewHolder2) convertView.getTag();
        }

        bindAreaView(viewHolder, position);
        return convertView;
    }

    private class ViewHolder2 {
        TextView nameText;
        TextView radiusText;
    }
}
