/*
 * Shows notification rows with an icon, a time and a message from SettingResultTable items kept by
 * BaseListAdapter, blanking rows whose message contains ".amr".
 */
package com.valrivel.lbs.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.lbs.datafactory.table.SettingResultTable;

import java.util.List;

public class NotifyMessageAdapter extends BaseListAdapter<SettingResultTable> {

    public NotifyMessageAdapter(Context pContext, List<SettingResultTable> pList) {
        super(pContext, pList);
    }

    @Override
    protected View bindView(int pPosition, View convertView, ViewGroup pViewGroup) {
        if (convertView == null) {
            // A recycled row is reused as it is. Every row is rebound below, voice messages with
            // empty content.
            convertView = mInflater.inflate(R.layout.item_message_notify, null);
        }
        SettingResultTable item = getItem(pPosition);
        // 语音消息(.amr)不显示内容
        ImageView msgType = ViewHolder.get(convertView, R.id.iv_msgtype_icon);
        TextView tvTime = ViewHolder.get(convertView, R.id.tv_date);
        TextView tvMsg = ViewHolder.get(convertView, R.id.tv_content);
        // The match is a substring anywhere in the message, not only a file extension.
        if (!item.getMsg().contains(".amr")) {
            msgType.setBackgroundResource(R.drawable.remind_system_ico);
            tvTime.setText(item.getTime());
            tvMsg.setText(item.getMsg());
        } else {
            // Resource 0 clears the background, so a recycled row does not keep the icon.
            msgType.setBackgroundResource(0);
            tvTime.setText("");
            tvMsg.setText("");
        }

        return convertView;
    }
}
