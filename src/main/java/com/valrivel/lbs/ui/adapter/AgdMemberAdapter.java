/*
 * Lists stored users by card name, each row a clickable text view, inside a panel whose ListView
 * the adapter can show and hide. Users are loaded from the database in ascending id order when the
 * adapter is built, and can later be swapped with setItems. A tap stores the chosen user's mobile
 * in CardInfoStore and then passes the user to the host's selectUser, so the Context given to the
 * constructor must be an AGDLbsActivity.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.j256.ormlite.stmt.QueryBuilder;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.store.CardInfoStore;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;

import java.util.ArrayList;

/**
 * Adapter for the member panel.
 */
public class AgdMemberAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by loadItems and setItems; setItems may make it null, which getCount
     * treats as an empty list.
     */
    public ArrayList<PingAnTongUserTable> items = new ArrayList<>();
    LayoutInflater inflater;
    /**
     * Mirrors listView's visibility and starts true, since the constructor sets only the flag and
     * not the view.
     */
    private boolean listVisible;
    private ListView listView;
    private Context context;

    /**
     * Constructor.
     */
    public AgdMemberAdapter(Context context, ListView listView) {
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
    private void bindItemView(final ViewHolder2 viewHolder, final int position) {

        // The position is re-tagged on every bind so the click listener, created once per inflated
        // row, reads the row's current position after recycling.
        viewHolder.nameText.setTag(position);
        if (items != null) {
            viewHolder.nameText.setText(items.get(position).getCardname());
        }
    }

    /**
     * Loads all users from the database, ordered by id.
     */
    private void loadItems() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        QueryBuilder queryBuilder = helper.getQueryBuilder(PingAnTongUserTable.class);
        queryBuilder.orderBy("id", true);
        // The cast requires queryList to return an ArrayList at run time; any other list type
        // throws ClassCastException.
        items = (ArrayList<PingAnTongUserTable>) helper.queryList(PingAnTongUserTable.class, queryBuilder);
    }

    /**
     * Toggles the ListView's visibility.
     */
    public void toggleListVisibility() {
        // Switches between VISIBLE and GONE; GONE also frees the list's layout space.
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
        // Makes the attached ListView ask getCount again and redraw its rows.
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
        // Ids are positions, so they shift whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder2 viewHolder;

        if (convertView == null) {
            // No view to reuse from previous invocation
            viewHolder = new ViewHolder2();

            convertView = inflater.inflate(R.layout.member_listitem_tv, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.member_item_name);
            viewHolder.nameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // This loop only logs the sibling views of the tapped text.
                    ViewGroup vp = (ViewGroup) view.getParent();
                    for(int i=0;i<vp.getChildCount();i++) {
                        Log.d("debug","child view: "+vp.getChildAt(i));
                    }
                    // The tag, not the captured position, is read because the captured value
                    // belongs to the row's first bind.
                    int boundPosition = (Integer) view.getTag();
                    CardInfoStore.getInstance().setMobile(context, items.get(boundPosition).getStumobile());
                    ((AGDLbsActivity)context).selectUser(items.get(boundPosition));
                }
            });

            // The holder is kept on the row so a recycled row skips findViewById.
            convertView.setTag(viewHolder);

        } else {
            // Reuse the previous invocation's view
            viewHolder = (ViewHolder2) convertView.getTag();
        }

        bindItemView(viewHolder, position);

        return convertView;
    }

    private class ViewHolder2 {
        TextView nameText;
    }
}
