/*
 * Implements TopicSource over the local TopicDao, the network through TopicApi, and a
 * BJQReqTimeManager holding the time bounds for newer (bDate) and older (aDate) requests. classId
 * and flag are shared state read by every load. The time manager is rebuilt whenever either of
 * them changes, so both should be set before loading. Network pages are written to the database by
 * processors passed into TopicApi. The chosen class is also kept per user in preferences.
 */
package com.obteria.macyandlarry.business.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.api.topic.TopicApi;
import com.obteria.macyandlarry.database.TopicDao;
import com.obteria.macyandlarry.entity.BjqRequestTime;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicInfo;
import com.obteria.macyandlarry.entity.TopicStatus;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.BJQReqTimeManager;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class TopicRepository implements TopicSource {
    private Context context;
    private User user;
    private TopicDao topicDao;
    private static final int PAGE_SIZE = 30;
    private String classId;
    private boolean flag;
    private BJQReqTimeManager requestTimeManager;

    /**
     * This constructor leaves requestTimeManager null, so network loads and the save methods need
     * setClassId or setFlag first.
     */
    public TopicRepository(Context context) {
        this.context = context;
        this.user = ProcessUtil.getUser(context);
        topicDao = new TopicDao();
    }

    /**
     * 某个班级
     */
    public TopicRepository(Context context, String classId) {
        this.context = context;
        this.user = ProcessUtil.getUser(context);
        topicDao = new TopicDao();
        this.classId = classId;
        // flag still holds its default false here, so the manager needs rebuilding through setFlag
        // once the real value is known.
        requestTimeManager = new BJQReqTimeManager(context, classId, flag);
    }

    @Override
    public String getClassId() {
        return classId;
    }

    @Override
    public Observable<TopicInfo> loadCached(final TopicInfo info) {
        return Observable.create(new Observable.OnSubscribe<TopicInfo>() {
            @Override
            public void call(Subscriber<? super TopicInfo> subscriber) {
                // The database is read at subscription time on the subscribing thread. One value
                // is emitted and the stream completes, with no error path.
                TopicInfo topicInfo = topicDao.loadMoreTopics(flag, classId, info);
                subscriber.onNext(topicInfo);
                subscriber.onCompleted();
            }
        });
    }

    public void saveClassInfo(SSOClassInfo classInfo) {
        if (classInfo == null) {
            return;
        }
        String json = GsonUtil.toJson(classInfo, new TypeToken<SSOClassInfo>() {
        }.getType());
        // The key is prefixed with the user id, so each user on the device keeps a separate saved
        // class. getSavedClassInfo reads the same key.
        PreferencesUtils.putString(context, user.getUserId() + "bjq_class_info", json);
    }

    @Override
    @NonNull
    public void removeDuplicates(TopicInfo load2Remote, TopicInfo curTopics) {
        // Only remote items not already shown survive, compared with List.contains, which uses
        // equals. Example: remote [A, B, C] and shown [B] gives [A, C]. Nothing is filtered when
        // either list is null.
        if (load2Remote.items == null) {
            return;
        }
        if (curTopics.items == null) {
            return;
        }
        if (load2Remote.has_more) {
            //当有更多分页时，不过滤本地已有数据
            return;
        }
        final List<Topic> items = load2Remote.items;
        List<Topic> removedList = new ArrayList<Topic>();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (!curTopics.items.contains(item)) {
                removedList.add(items.get(i));
            }
        }
        // The page is changed in place, so callers see the filtered list in the same TopicInfo
        // they passed.
        load2Remote.items = removedList;
    }

    @Override
    public void setClassId(String classId) {
        this.classId = classId;
        // A new manager is bound to the new class and the current flag.
        requestTimeManager=new BJQReqTimeManager(context,classId,flag);
    }

    @Override
    public void setFlag(boolean flag) {
        this.flag = flag;
        requestTimeManager=new BJQReqTimeManager(context,classId,flag);
    }

    @Override
    public Observable<TopicInfo> loadBefore(final TopicInfo info) {
        // The time bound is taken when loadBefore is called, not at subscription. true selects the
        // newer-side bound, used below as bDate.
        final BjqRequestTime requestTime = requestTimeManager.getRequestTime(info, true);

        return Observable.create(new Observable.OnSubscribe<TopicInfo>() {
            @Override
            public void call(Subscriber<? super TopicInfo> subscriber) {
                // classId and the manager are copied at subscription, so the save callback clears
                // and writes the class this request was made for even if setClassId runs
                // meanwhile.
                final String requestClassId = classId;
                final BJQReqTimeManager requestClassTimeManager = requestTimeManager;
                try {
                    TopicInfo topicInfo = TopicApi.loadTopicsBefore(context, flag, requestClassId, requestTime.bDate, new ItemsProcessor(requestClassId) {
                        @Override
                        public void save(Context context, TopicInfo data) {
                            // 有更多分页时清空本地缓存，重新开始记录
                            if (data.has_more) {
                                // Deletion must come before super.save, or the page just received
                                // would be deleted as well.
                                topicDao.deleteTopicsByClass(requestClassId);
                                requestClassTimeManager.clearCacheRequestTime();
                            }
                            super.save(context, data);
                        }
                    });
                    subscriber.onNext(topicInfo);
                    subscriber.onCompleted();
                } catch (VolleyError volleyError) {
                    volleyError.printStackTrace();
                    subscriber.onError(volleyError);
                }
            }
        });
    }

    @Override
    public void trimIfFull() {
        topicDao.trimTopicsIfFull(classId);
    }

    public SSOClassInfo getSavedClassInfo() {
        String classInfo = PreferencesUtils.getString(context, user.getUserId() + "bjq_class_info");
        if (TextUtils.isEmpty(classInfo)) {
            return null;
        }
        TypeToken<SSOClassInfo> typeToken = new TypeToken<SSOClassInfo>() {
        };
        try {
            return GsonUtil.fromJson(classInfo, typeToken);
        } catch (DataParseError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Observable<TopicInfo> loadAfter(TopicInfo curTopics) {
        // false selects the older-side bound. Unlike loadBefore, classId is read here directly at
        // subscription, not copied.
        final BjqRequestTime requestTime = requestTimeManager.getRequestTime(curTopics, false);
        return Observable.create(new Observable.OnSubscribe<TopicInfo>() {
            @Override
            public void call(Subscriber<? super TopicInfo> subscriber) {
                try {
                    TopicInfo topicInfo = TopicApi.loadTopicsAfter(context, flag, classId, requestTime.aDate, new ItemsProcessor(classId));
                    subscriber.onNext(topicInfo);
                    subscriber.onCompleted();
                } catch (VolleyError volleyError) {
                    volleyError.printStackTrace();
                    subscriber.onError(volleyError);
                }
            }
        });
    }

    @Override
    public Observable<List<TopicStatus>> loadStatuses(final TopicInfo data) {
        return Observable.create(new Observable.OnSubscribe<List<TopicStatus>>() {
            @Override
            public void call(Subscriber<? super List<TopicStatus>> subscriber) {
                try {
                    // The request covers the ids of data's topics and its maxUpdateTime.
                    // StatusProcessor is handed to TopicApi to store the returned statuses
                    // locally.
                    List<TopicStatus> list = TopicApi.getTopicStatuses(context, data.getIdList(), data.maxUpdateTime, new StatusProcessor());
                    subscriber.onNext(list);
                } catch (VolleyError volleyError) {
                    volleyError.printStackTrace();
                    subscriber.onError(volleyError);
                }
            }
        });
    }

    @Override
    public void saveNewest(TopicInfo info) {
        requestTimeManager.saveNewestRequestTime(info);
    }

    @Override
    public void saveOld(TopicInfo info) {
        requestTimeManager.saveOldRequestTime(info);
    }

    /**
     * Bridges the untyped LocalProcessor callback to a typed save of statuses. The cast expects
     * TopicApi to pass a List<TopicStatus>.
     */
    private class StatusProcessor implements LocalProcessor {

        @Override
        public void save2Local(Context context, Object o) {
            save(context, (List<TopicStatus>) o);
        }

        public void save(Context context, List<TopicStatus> data) {
            topicDao.saveTopicStatuses(data);
        }
    }


    /**
     * Topics are saved under the class id fixed at construction rather than the current classId,
     * so they stay filed under the requesting class. loadBefore subclasses it to clear old data
     * before saving.
     */
    private class ItemsProcessor implements LocalProcessor {
        private String boundClassId;

        public ItemsProcessor(String boundClassId) {
            this.boundClassId = boundClassId;
        }

        @Override
        public void save2Local(Context context, Object o) {
            save(context, (TopicInfo) o);
        }

        public void save(Context context, TopicInfo data) {
            topicDao.saveTopics(boundClassId, data.items);
        }
    }

}
