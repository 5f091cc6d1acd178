/*
 * Lists the activated accounts from a JSON array, each row showing real_name above user_name.
 * setItems only swaps the array, so the caller must call notifyDataSetChanged to redraw.
 */
package com.valrivel.register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已激活的账号 (SSO queryLoginUser.jsp rows): real name over account name
 */
public class SuccessListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts as an empty array, so getCount gives 0 before setItems is called.
     */
    private JSONArray items = new JSONArray();

    public SuccessListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null for an entry that is not an object; getView then shows that row
        // blank.
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // optString gives "" for a missing key, so a row never shows the text null.
        JSONObject user = items.optJSONObject(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(user == null ? "" : user.optString("real_name"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(user == null ? "" : user.optString("user_name"));
        return convertView;
    }
}
