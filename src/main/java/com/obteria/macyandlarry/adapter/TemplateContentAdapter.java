/*
 * Lists TemplateContent rows and hands button taps and row long-presses to
 * OnTemplateClickListener. The listener receives only the view, so the template travels on the
 * view tags.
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

/**
 * Template rows: the text and a 使用 button. The row and the button carry the template as their
 * plain tag and under R.id.btn_confrim.
 */
public class TemplateContentAdapter extends BaseListAdapter<TemplateContent> {

    public interface OnTemplateClickListener {
        void onItemClick(View view);

        boolean onItemLongClick(View view);
    }

    /**
     * Required: taps and long presses call it without a null check.
     */
    private final OnTemplateClickListener clickListener;

    public TemplateContentAdapter(Context context, List<TemplateContent> contents, OnTemplateClickListener listener) {
        super(context, contents);
        this.clickListener = listener;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_template_content, parent, false);
        }
        TemplateContent content = getItem(position);
        ((TextView) ViewHolder.get(convertView, R.id.tv_content)).setText(content.content);
        View use = ViewHolder.get(convertView, R.id.btn_confrim);
        // Both tags are reset on every bind, so a recycled row and its button always point at the
        // template now shown.
        for (View view : new View[]{convertView, use}) {
            view.setTag(content);
            view.setTag(R.id.btn_confrim, content);
        }
        use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button reports a click; no click listener is set on the row itself.
                clickListener.onItemClick(v);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's result is returned as is, so false leaves the long press
                // unconsumed.
                return clickListener.onItemLongClick(v);
            }
        });
        return convertView;
    }
}
