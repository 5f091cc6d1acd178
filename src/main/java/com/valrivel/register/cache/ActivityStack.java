/*
 * Holds a shared list of activities, plus a reset for the registration data kept by the other
 * cache classes.
 */
package com.valrivel.register.cache;

import android.app.Activity;
import android.content.Context;

import com.valrivel.register.entity.SNInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that collects activities so the registration screens can be finished together. Finishing
 * entries are dropped when a new one is added, and finishAll empties the list.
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
        activities.clear();
    }

    @Override
    public void addActivity(Activity activity) {
        // Entries already finishing are removed through the iterator, which allows changing the
        // list while walking it. After each add, the list holds only activities that were not
        // finishing at that moment, plus the new one.
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isFinishing()) {
                iterator.remove();
            }
        }
        activities.add(activity);
    }

    /**
     * Saves null for SN, school and account, and "" for subjects and stages, which updateSubject
     * and updateStage treat as a full clear. Grade, class, domain and business type keep their
     * stored values.
     */
    @Override
    public void clearCache(Context context) {
        SnCache.getInstance().saveSnInfo(context, (SNInfo) null);
        SchoolCache.getInstance().saveSchool(context, null);
        AccountCache.getInstance().saveAccountInfo(context, null);
        SubjectCache.getInstance().updateSubject(context, "");
        StageCache.getInstance().updateStage(context, "");
    }
}
