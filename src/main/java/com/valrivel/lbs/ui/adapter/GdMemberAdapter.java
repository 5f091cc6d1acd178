/*
 * Lists stored users as buttons labelled with their card names, inside a panel whose ListView the
 * adapter can show and hide. Users come from the database in ascending id order when the adapter
 * is built and can be replaced through setItems. Tapping a button stores that user's mobile in
 * CardInfoStore and then passes the user to the host's showUser, so the Context given to the
 * constructor must be a GDLbsActivity.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ecom.jiaxiaoxinshi.R;
import com.j256.ormlite.stmt.QueryBuilder;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.store.CardInfoStore;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.ui.activity.GDLbsActivity;

import java.util.ArrayList;

/**
 * Adapter for the member panel.
 */
public class GdMemberAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by loadItems and setItems; a null list from setItems counts as empty in
     * getCount.
     */
    public ArrayList<PingAnTongUserTable> items = new ArrayList<>();
    LayoutInflater inflater;
    /**
     * Tracks listView's visibility; it starts true because the constructor does not touch the view
     * itself.
     */
    private boolean listVisible;
    private ListView listView;
    private Context context;

    /**
     * Constructor.
     */
    public GdMemberAdapter(Context context, ListView listView) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        listVisible = true;

        loadItems();
    }

    /**
     * Binds a view to an item.
     *
     * @param viewHolder the view holder to which the member is to be bound to
     * @param position   position
     */
    private void bindMemberView(final ViewHolder2 viewHolder, final int position) {

        // Re-tagging on every bind lets the single listener of a recycled button find the position
        // it now shows.
        viewHolder.headButton.setTag(position);
        if (items != null) {
            viewHolder.headButton.setText(items.get(position).getCardname());
        }
    }

    /**
     * Loads all users from the database, ordered by id.
     */
    private void loadItems() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        QueryBuilder queryBuilder = helper.getQueryBuilder(PingAnTongUserTable.class);
        queryBuilder.orderBy("id", true);
        // Works only if queryList returns an ArrayList at run time; another list type makes this
        // cast throw ClassCastException.
        items = (ArrayList<PingAnTongUserTable>) helper.queryList(PingAnTongUserTable.class, queryBuilder);
    }

    /**
     * Toggles the ListView's visibility.
     */
    public void toggleListVisibility() {
        // Alternates the list between GONE, which takes no layout space, and VISIBLE.
        if (listVisible) {
            listView.setVisibility(View.GONE);
            listVisible = false;
        } else {
            listVisible = true;
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets items to a new list.
     *
     * @param items list of {@code PingAnTongUserTable}
     */
    public void setItems(ArrayList<PingAnTongUserTable> items) {
        this.items = items;
        // Tells the ListView to re-read getCount and rebind its rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not stable across setItems.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder2 viewHolder;

        if (convertView == null) {
            // No view to reuse from previous invocation
            viewHolder = new ViewHolder2();

            convertView = inflater.inflate(R.layout.member_listitem_thumb_bt, parent, false);
            viewHolder.headButton = (Button) convertView.findViewById(R.id.head);
            viewHolder.headButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The loop only logs the views beside the tapped button.
                    ViewGroup vp = (ViewGroup) view.getParent();
                    for(int i=0;i<vp.getChildCount();i++) {
                        Log.d("debug","child view: "+vp.getChildAt(i));
                    }
                    // Position comes from the tag set in bindMemberView, because the captured
                    // position is that of the row's first bind.
                    int boundPosition = (Integer) view.getTag();
                    CardInfoStore.getInstance().setMobile(context, items.get(boundPosition).getStumobile());
                    ((GDLbsActivity)context).showUser(items.get(boundPosition));
                }
            });

            // Stored so a recycled row reuses its button without another lookup.
            convertView.setTag(viewHolder);

        } else {
            // Reuse the previous invocation's view
            viewHolder = (ViewHolder2) convertView.getTag();
        }

        bindMemberView(viewHolder, position);

        return convertView;
    }

    private class ViewHolder2 {
        Button headButton;
    }
}
