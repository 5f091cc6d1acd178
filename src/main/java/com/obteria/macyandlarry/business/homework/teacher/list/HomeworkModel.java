/*
 * Gives the teacher's home screen its latest homework. It optionally syncs with the server through
 * HWListParams.syncRemote, then reads the newest stored item of the type and returns it in a list
 * of zero or one items.
 */
package com.obteria.macyandlarry.business.homework.teacher.list;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.homework.list.history.HWListParams;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.HWContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师首页的作业数据：最新的一条作业
 */
public class HomeworkModel extends HWListParams {

    public HomeworkModel(Context context, int messageType) {
        super(context, messageType);
    }

    /**
     * remote 时先从服务器同步；返回本地最新的一条（没有时为空列表）
     */
    public List<HWContent> loadLatest(boolean remote, int type) throws VolleyError {
        if (remote) {
            // A VolleyError from the sync propagates, so when the sync fails the local store is
            // not read at all.
            syncRemote(type, null);
        }
        List<HWContent> list = new ArrayList<HWContent>();
        HWContent latest = new HwContentDao().getLatestByType(type);
        if (latest != null) {
            list.add(latest);
        }
        return list;
    }
}
