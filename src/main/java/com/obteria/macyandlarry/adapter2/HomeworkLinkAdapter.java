/*
 * Lists homework entry links as rows showing the icon, title, tip and time of each ZuoYeLink, plus
 * an unread badge. The badge count is not stored in the link: every bind asks HwContentDao for the
 * unread count of the link's message type, so the count reflects the database whenever the list
 * redraws. setData swaps the list and redraws at once.
 */
package com.obteria.macyandlarry.adapter2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.ZuoYeLink;
import com.obteria.macyandlarry.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业入口列表：图标、名称、说明，网上/离线作业显示未读数
 */
public class HomeworkLinkAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts empty so getCount works before setData is ever called.
     */
    private List<ZuoYeLink> links = new ArrayList<ZuoYeLink>();

    public HomeworkLinkAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<ZuoYeLink> links) {
        // Null becomes an empty list, which clears the rows.
        this.links = links == null ? new ArrayList<ZuoYeLink>() : links;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_zuoye_link, parent, false);
        }
        ZuoYeLink link = links.get(position);
        ImageView icon = ViewHolder.get(convertView, R.id.iv_logo);
        TextView title = ViewHolder.get(convertView, R.id.tv_title);
        TextView tip = ViewHolder.get(convertView, R.id.tv_content);
        TextView time = ViewHolder.get(convertView, R.id.tv_sendtime);
        TextView unread = ViewHolder.get(convertView, R.id.tv_unread_num);
        icon.setImageResource(link.getLeftPicResId());
        title.setText(link.getTitle());
        // A link without a title hides the title line instead of leaving a blank gap.
        title.setVisibility(TextUtils.isEmpty(link.getTitle()) ? View.GONE : View.VISIBLE);
        tip.setText(link.getTitletip());
        time.setText(link.getTime());
        // A fresh DAO is created and queried on every bind, so no count is cached between redraws.
        long count = new HwContentDao().countUnread(link.getMessageType());
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Counts above 99 are capped in the text: 150 shows 99+ and 7 shows 7, while a zero count
        // hides the badge through the line above.
        unread.setText(count > 99 ? "99+" : String.valueOf(count));
        return convertView;
    }
}
