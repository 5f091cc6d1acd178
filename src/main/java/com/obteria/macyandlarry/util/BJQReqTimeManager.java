/*
 * Keeps, per class and user, the creation-time window of class-circle topics already fetched,
 * stored as JSON in preferences under classId + userId + "bjq_request_time". getRequestTime
 * supplies the bounds for the next request, and saveNewestRequestTime and saveOldRequestTime widen
 * the stored window after each page of results. clearCacheRequestTime resets it. When built with
 * isSelf true, nothing is read or written and each time is computed from the TopicInfo passed in.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.BjqRequestTime;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicInfo;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

/**
 * 用来管理班级圈请求时间
 */
public class BJQReqTimeManager {
    private Context context;
    private String mclassId;
    private User user;
    private boolean misself;

    public BJQReqTimeManager(Context context, String classId, boolean isSelf) {
        this.context = context;
        this.mclassId = classId;
        // The user is fetched once here, so every cache key this instance builds uses that user's
        // id.
        user = ProcessUtil.getUser(context);
        misself = isSelf;
    }

    private BjqRequestTime getCacheRequestTime() {
        String data = PreferencesUtils.getString(context,
                mclassId + (user.getUserId()) + "bjq_request_time");
        // An empty string, as written by clearCacheRequestTime, counts as no cache; a parse
        // failure is printed and also yields null.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        TypeToken<BjqRequestTime> typeToken = new TypeToken<BjqRequestTime>() {
        };
        BjqRequestTime cacheTime = null;
        try {
            cacheTime = GsonUtil.fromJson(data, typeToken);
        } catch (DataParseError e) {
            e.printStackTrace();
        }
        return cacheTime;
    }

    /**
     * Overwrites memoryTime with the createtime of the first item as bDate and of the last item as
     * aDate, so if the list is ordered newest first, bDate is the newest bound and aDate the
     * oldest.
     */
    private void initCacheTime(TopicInfo topicInfo, BjqRequestTime memoryTime){
        int size = topicInfo.items.size();
        if (topicInfo.items != null && topicInfo.items.size() > 0) {
            Topic first = topicInfo.items.get(0);
            List<Topic> items = topicInfo.items;
            Topic last = items.get(size - 1);
            memoryTime.bDate = first.createtime;
            memoryTime.aDate = last.createtime;
        }
    }


    private void saveCacheRequestTime(TopicInfo topicInfo, boolean isNewest) {
        if (misself) {
            return;
        }
        if (topicInfo == null) {
            return;
        }
        if (!topicInfo.hasContent()) {
            return;
        }
        BjqRequestTime memoryTime = topicInfo.computeMemoryTime(isNewest);
        memoryTime.classId = mclassId;
        BjqRequestTime newRequestTime = getCacheRequestTime();
        // With an existing cache only one bound moves: a newest fetch replaces bDate and an older
        // fetch replaces aDate, so the other side of the window is kept.
        if (newRequestTime != null) {
            if (isNewest) {
                newRequestTime.bDate = memoryTime.bDate;
            } else {
                newRequestTime.aDate = memoryTime.aDate;
            }
        } else {
            // First save: both bounds come from this page, and topicInfo is dropped so the items
            // are not serialized into preferences.
            initCacheTime(topicInfo,memoryTime);
            memoryTime.topicInfo = null;
            newRequestTime = memoryTime;
        }
        TypeToken<BjqRequestTime> type = new TypeToken<BjqRequestTime>() {
        };
        String json = GsonUtil.toJson(newRequestTime, type.getType());
        // memoryTime.classId was just set to mclassId, so this key matches the one
        // getCacheRequestTime reads.
        PreferencesUtils.putString(context,
                memoryTime.classId + (user.getUserId()) + "bjq_request_time", json);
    }

    public void clearCacheRequestTime() {
        if (misself) {
            return;
        }
        PreferencesUtils.putString(context,
                mclassId + (user.getUserId()) + "bjq_request_time", "");
    }

    public BjqRequestTime getRequestTime(TopicInfo topicInfo, boolean isNewest) {
        if (topicInfo == null) {
            return null;
        }
        if(misself){
            return topicInfo.computeMemoryTime(isNewest);
        }
        BjqRequestTime requestTime = getCacheRequestTime();
        // Without a cache, a fresh BjqRequestTime is built from this page; a cached one is
        // returned as is, whatever isNewest is.
        if (requestTime == null) {
            requestTime = new BjqRequestTime(topicInfo, isNewest);
        }
       return requestTime;
    }

    public void saveNewestRequestTime(TopicInfo newsetInfo) {
        saveCacheRequestTime(newsetInfo, true);
    }

    public void saveOldRequestTime(TopicInfo oldInfo) {
        saveCacheRequestTime(oldInfo, false);
    }

}
