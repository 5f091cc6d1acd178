/*
 * Gives fragments a typed reference to their BaseFragmentActivity host and turns
 * setUserVisibleHint into change-only callbacks, with a load hook that runs each time the fragment
 * becomes visible.
 */
package com.obteria.macyandlarry.activity.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Fragment 基类：持有宿主 BaseFragmentActivity，并在对用户可见性变化时回调
 */
public class BaseFragment extends Fragment {

    protected BaseFragmentActivity activity;
    protected BaseFragmentActivity hostActivity;
    /** 当前是否对用户可见（setUserVisibleHint） */
    protected boolean userVisible;
    protected boolean isPageVisible;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both fields stay null when the host is not a BaseFragmentActivity; otherwise they hold
        // the same reference.
        if (context instanceof BaseFragmentActivity) {
            activity = (BaseFragmentActivity) context;
            hostActivity = activity;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // userVisible starts false, so a first false hint does nothing and two true hints in a row
        // cause one load; on becoming visible the two change hooks run before loadDataIfVisible.
        if (userVisible != isVisibleToUser) {
            userVisible = isVisibleToUser;
            isPageVisible = isVisibleToUser;
            onVisibleChanged(isVisibleToUser);
            onVisibilityChanged(isVisibleToUser);
            if (isVisibleToUser) {
                loadDataIfVisible();
            }
        }
    }

    /** 对用户的可见性改变 */
    public void onVisibleChanged(boolean visible) {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /** 重新加载数据 */
    public void refreshData() {
    }

    /** 变为可见时加载数据（懒加载） */
    public void loadDataIfVisible() {
    }
}
