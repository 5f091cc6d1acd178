/*
 * Checkable list of study stages whose checks are read from StageCache on every redraw. Updating
 * the cache and then calling notifyDataSetChanged shows the change.
 */
package com.valrivel.register.adapter;

import android.content.Context;

import com.valrivel.register.cache.StageCache;
import com.valrivel.register.entity.StuStage;

import java.util.List;

/**
 * 学段列表; a stage is checked while StageCache holds it
 */
public class StageAdapter extends CheckedListAdapter<StuStage> {

    public StageAdapter(Context context, List<StuStage> stages) {
        super(context, stages);
    }

    @Override
    protected String getText(StuStage item) {
        return item.getName();
    }

    @Override
    protected boolean isChecked(int position, StuStage item) {
        // Looked up by stage name, the same key ChoseStageActivity stores.
        return StageCache.getInstance().containsStage(context, item.getName());
    }
}
