/*
 * Transparent dialog that lists AppItem entries through an AppItemAdapter and reports each tapped
 * row, with its position and view tag, to a StatusSelectListener. Row taps do not close the
 * dialog. Only the cancel button calls onCancel and dismisses it. The items are given at
 * construction and bound to the list in onCreate.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.AppItemAdapter;
import com.obteria.macyandlarry.entity.AppItem;

import java.util.List;

public class StatusSwitchDialog extends Dialog implements android.view.View.OnClickListener {

    private StatusSelectListener listener;

    private int type = 0;//0-layout_status_switch_dialog

    private List<AppItem> items;

    private String title = "";

    public StatusSwitchDialog(Context context, StatusSelectListener listener, List<AppItem> items) {
        super(context, R.style.Transparent);
        this.listener = listener;
        this.items = items;
    }

    public StatusSwitchDialog(Context context, StatusSelectListener listener, List<AppItem> items,int type) {
        super(context, R.style.Transparent);
        this.listener = listener;
        this.type = type;
        this.items = items;
    }

    public void setDialogTitle(String title){
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.bt_cancel) {
            return;
        }
        listener.onCancel();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Type 0, the default, is the only value here that sets a layout.
        switch (type){
            case 0:setContentView(R.layout.layout_status_switch_dialog);
                break;
        }
        TextView btncancel = (TextView) findViewById(R.id.bt_cancel);
        ListView list = (ListView) findViewById(R.id.lv_status);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The row view's tag is passed on as it is, so what it holds depends on
                    // AppItemAdapter; a null listener simply ignores selections.
                    listener.onItemSelected(position, view.getTag());
                }
            }
        });
        AppItemAdapter adapter = new AppItemAdapter(getContext());
        // Items are bound only here, so the list is read when the dialog is first created.
        adapter.setData(items);
        list.setAdapter(adapter);
        if (btncancel != null) {
            btncancel.setOnClickListener(this);
        }
    }
}
