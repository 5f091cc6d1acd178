/*
 * Keeps one shared, ordered list of activities. push appends to it, remove drops one entry, and
 * currentActivity returns the most recently pushed entry that is still listed. finishAll calls
 * finish on every listed activity but leaves them in the list.
 */
package com.obteria.macyandlarry.webview;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {

    /**
     * Created lazily on the first getInstance call and reused for the life of the process.
     */
    private static ActivityStack instance;

    /**
     * 列表集合
     */
    private List<Activity> activities = new LinkedList<Activity>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                instance = new ActivityStack();
            }
        }
        return instance;
    }
    /**
     * 入栈
     */
    public void push(Activity activity) {
        activities.add(activity);
    }
    /**
     * 退出并清空所有activity
     */
    public void finishAll() {
        try {
            if (null != activities && activities.size() > 0) {
                for (Activity activity : activities) {
                    // Only finish is called here; entries stay in the list until remove is called
                    // for them.
                    activity.finish();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 移除单个activity
     *
     * @param activity
     */
    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 当前activity
     * @return
     */
    public Activity currentActivity() {
        try {
            if (null != activities && activities.size() > 0) {
                // The last element is the most recent push, because push appends at the end.
                return activities.get(activities.size() - 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Also reached when the list is empty, so callers must handle null.
        return null;
    }
}
