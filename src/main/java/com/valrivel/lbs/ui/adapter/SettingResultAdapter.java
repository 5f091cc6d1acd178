/*
 * Shows SettingResultTable items held by BaseListAdapter as rows of send time and message text.
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.lbs.datafactory.table.SettingResultTable;

import java.util.List;

public class SettingResultAdapter extends BaseListAdapter<SettingResultTable> {

    public SettingResultAdapter(Context pContext, List<SettingResultTable> pList) {
        super(pContext, pList);
    }

    @Override
    protected View bindView(int pPosition, View convertView, ViewGroup pViewGroup) {
        // A recycled row is reused as it is; both text fields are overwritten below, so no earlier
        // item's text stays on it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lbs_settings_result_item, null);
        }
        SettingResultTable item = getItem(pPosition);
        TextView tvTime = ViewHolder.get(convertView, R.id.tv_sendtime);
        TextView tvMsg = ViewHolder.get(convertView, R.id.tv_text);
        tvTime.setText(item.getTime());
        tvMsg.setText(item.getMsg());

        return convertView;
    }
}
