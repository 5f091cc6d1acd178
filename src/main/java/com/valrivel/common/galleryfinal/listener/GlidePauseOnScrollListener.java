package com.valrivel.common.galleryfinal.listener;

import android.widget.AbsListView;

import com.bumptech.glide.Glide;

/**
 * Pauses Glide's requests while a list scrolls or flings (as chosen) and resumes them when it stops.
 */
public class GlidePauseOnScrollListener implements AbsListView.OnScrollListener {
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public GlidePauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean pause = (scrollState == SCROLL_STATE_TOUCH_SCROLL && pauseOnScroll)
                || (scrollState == SCROLL_STATE_FLING && pauseOnFling);
        if (pause) {
            Glide.with(view.getContext()).pauseRequests();
        } else {
            Glide.with(view.getContext()).resumeRequests();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
