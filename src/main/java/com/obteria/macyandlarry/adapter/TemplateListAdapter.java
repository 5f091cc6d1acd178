/*
 * List adapter that shows each template's text as a numbered line in a popup list item.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

public class TemplateListAdapter extends BaseListAdapter<TemplateContent> {

    public TemplateListAdapter(Context context, List<TemplateContent> list) {
        super(context, list);
    }


    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.popup_listview_item, null);
        }
        TextView TextView = (TextView)ViewHolder.get(convertView, android.R.id.text1);
        // Numbering starts at 1, so position 0 with content "Hello" shows "1.Hello".
        TextView.setText((position+1)+"."+((TemplateContent) this.getItem(position)).content);
        return convertView;
    }
}
