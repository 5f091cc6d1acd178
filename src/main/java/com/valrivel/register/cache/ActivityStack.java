package com.valrivel.register.cache;

import android.app.Activity;
import android.content.Context;

import com.valrivel.register.entity.SNInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that collects activities so the registration screens can be finished together. Entries
 * are only ever added, and finishAll does not remove them.
 */
public class ActivityStack implements ActivityController {


    private static ActivityStack instance = new ActivityStack();

    public static ActivityStack getInstance(){
        return instance;
    }

    private List<Activity> activities = new LinkedList<>();

    @Override
    public void finishAll() {
        for (Activity activity : activities){
            activity.finish();
        }
    }

    @Override
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    @Override
    public void clearCache(Context context) {
        SnCache.getInstance().saveSnInfo(context, (SNInfo) null);
        SchoolCache.getInstance().saveSchool(context, null);
        AccountCache.getInstance().saveAccountInfo(context, null);
        SubjectCache.getInstance().updateSubject(context, "");
        StageCache.getInstance().updateStage(context, "");
    }
}
