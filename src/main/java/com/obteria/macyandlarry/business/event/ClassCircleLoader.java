/*
 * Finds the newest class-circle topic for the signed-in user's class and hands it to a
 * TopicListener. load runs one chain on an IO thread. It takes auth info from the session, or else
 * from the network, and caches it. It then picks a class, pairs its id with the latest update time
 * stored locally, and fetches the newest topic. When that request fails, the first locally stored
 * topic of the class is used instead. The listener is called on the main thread, and errors are
 * only logged.
 */
package com.obteria.macyandlarry.business.event;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.topic.TopicApi;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.TopicDao;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ClassCircleLoader {
    public static final String CONTENT_TAG = "tag_bjq_dynamic_content";
    public static final String NUM_TAG = "tag_bjq_dynamic_num";
    private final Context context;
    private TopicDao topicDao = new TopicDao();
    private final UserSessionManager sessionManager;
    private TopicListener listener;
    private TopicRepository topicRepository;

    /**
     * Each instance builds its own repository and session manager from the application context.
     * onNext calls the listener with no null check, so a listener must be given.
     */
    public ClassCircleLoader(TopicListener listener) {
        context = UxinApplication.getContext();
        topicRepository = new TopicRepository(context);
        sessionManager = new UserSessionManager(context);
        this.listener = listener;
    }

    /**
     * 优先使用已保存的班级，否则取账号下的第一个班级
     */
    @Nullable
    private SSOClassInfo findClassInfo(Context context, SSOAuthInfo authorInfo, UserSessionManager manager) throws VolleyError {
        // The class saved in preferences for this user wins, and the account's class list is read
        // only when nothing is saved or the saved JSON fails to parse. Example: nothing saved and
        // schoolClasses [c1, c2] gives c1. Nothing saved and no classes gives null.
        SSOClassInfo savedClassInfo = topicRepository.getSavedClassInfo();
        if (savedClassInfo == null && authorInfo != null) {
            List<SSOClassInfo> list = authorInfo.schoolClasses;
            if (list != null && list.size() > 0) {
                savedClassInfo = list.get(0);
            }
        }
        return savedClassInfo;
    }

    /**
     * 网络请求失败时（empty）改用本地缓存的动态
     */
    @NonNull
    private Topic resolveTopic(Topic result) {
        // An empty topic is the placeholder fetchTopic builds for a failed request, and it is
        // exchanged for the first locally stored topic of the same class. A real network result is
        // marked isnet true and passed through as is.
        if (result == null) {
            return null;
        } else if (result.empty) {
            result.isnet = false;
            return new TopicDao().getFirstTopic(result.classid);
        } else {
            result.isnet = true;
            return result;
        }
    }

    @Nullable
    private Observable<Topic> fetchTopic(String[] params) {
        try {
            // params[0] is the class id and params[1] the stored update time, in the order
            // buildParams writes them. The class id is stamped on the result because resolveTopic
            // needs it to find the local topic.
            Topic result = TopicApi.getNewestTopic(UxinApplication.getContext(), params[0], params[1]);
            result.classid = params[0];
            return Observable.just(result);
        } catch (VolleyError volleyError) {
            Topic topic = new Topic();
            topic.classid = params[0];
            topic.empty = true;
            return Observable.just(topic);
        }
    }

    @NonNull
    private String[] buildParams(SSOClassInfo classInfo) {
        String classId = classInfo.classId;
        String latestUpdateTime = topicDao.getLatestUpdateTime(classId);
        // Order matters, because fetchTopic reads index 0 as the class id and index 1 as the
        // update time.
        return new String[]{classId, latestUpdateTime};
    }

    public Subscription load() {
        // The dummy start value only moves the work onto the IO scheduler. Unsubscribing the
        // returned Subscription stops delivery to the listener.
        return Observable.just("")
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<SSOAuthInfo>>() {
                    @Override
                    public Observable<SSOAuthInfo> call(String s) {
                        try {
                            // Auth info already held by the session is used as is. Only when there
                            // is none is it requested and stored through CacheManager, and a
                            // VolleyError from that request ends the chain in onError.
                            SSOAuthInfo result = sessionManager.getAuthInfo();
                            if (result == null) {
                                result = BaseApi.requestAuthInfo();
                                CacheManager.setAuthorInfo(result);
                            }
                            return Observable.just(result);
                        } catch (VolleyError volleyError) {
                            volleyError.printStackTrace();
                            return Observable.error(volleyError);
                        }
                    }
                })
                .map(new Func1<SSOAuthInfo, SSOClassInfo>() {
                    @Override
                    public SSOClassInfo call(SSOAuthInfo classInfo) {
                        try {
                            // When no class is found, null passes on to buildParams, where reading
                            // classId throws and the chain stops in onError.
                            return findClassInfo(context, classInfo, sessionManager);
                        } catch (VolleyError volleyError) {
                            volleyError.printStackTrace();
                            Observable.error(volleyError.getCause());
                        }
                        return null;
                    }
                })
                .flatMap(new Func1<SSOClassInfo, Observable<String[]>>() {
                    @Override
                    public Observable<String[]> call(SSOClassInfo classInfo) {
                        return Observable.just(buildParams(classInfo));
                    }
                })
                .flatMap(new Func1<String[], Observable<Topic>>() {
                    @Override
                    public Observable<Topic> call(String[] params) {
                        return fetchTopic(params);
                    }
                })
                .map(new Func1<Topic, Topic>() {
                    @Override
                    public Topic call(Topic topic) {
                        return resolveTopic(topic);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Topic>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Topic data) {
                        listener.onTopicChanged(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the exception class name is logged, and the listener hears nothing
                        // on failure.
                        LogUtil.e("加载班级圈动态失败:reason=" + e.getClass().getName());
                    }
                });
    }
}
