package com.valrivel.register.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.valrivel.register.entity.StuStage;

/**
 * 学段列表
 */
public class StageAdapter extends ArrayAdapter<StuStage> {

    public StageAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, StuStage.values());
    }
}
