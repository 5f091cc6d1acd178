/*
 * A pull-to-refresh container that puts an arrow-and-text header above an ExpandableListView
 * carrying a profile header row and a loading footer. When the list is at its top and the finger
 * moves down, ListContentView sets dragStarted and pullingDown. onInterceptTouchEvent and
 * onTouchEvent then hand the list to ViewDragHelper. onViewPositionChanged turns the list's top
 * into pullOffset and an arrow angle, and onLayout resizes the header to match. On release the
 * list settles back to 0 and a refresh starts if it was pulled far enough; Handler message 1
 * animates the header until finishLoading or notifyLoadMore posts message 0, which collapses it.
 * Scrolling to the last row calls onLoadMore.
 */
package com.obteria.macyandlarry.widget.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.DensityUtil;

/**
 * Registers itself as its own ScrollDirectionCallback, so the list's scroll listener can switch
 * pullingDown on and off.
 */
public class FriendRefreshView extends ViewGroup implements ScrollDirectionCallback {
    private OnRefreshListener refreshListener;
    private ExpandableListView contentView;
    private LoadingHeader loadingHeader;

    private ViewDragHelper dragHelper;

    /**
     * Set by ListContentView on a downward move while the list is at its top; makes canStartPull
     * answer true at once, and is cleared on ACTION_UP in onTouchEvent.
     */
    private boolean dragStarted = false;

    /**
     * Pixels the list is currently shifted down; onLayout places the list here, and it is only
     * updated from drag positions of 0 or more.
     */
    private int contentTop;
    /**
     * refreshThreshold caps pullOffset during a drag; pullReadyOffset is both the release distance
     * that starts a refresh and the resting offset while refreshing. Both are compared as pixels.
     */
    private int refreshThreshold = 60;
    private int pullReadyOffset = 30;

    /**
     * Accumulated arrow angle in degrees, reset to 0 when the finger lifts.
     */
    private int arrowRotation = 0;

    private boolean pullingDown = false;
    /**
     * True while ViewDragHelper is animating the list back, so tryCaptureView refuses a new
     * capture mid-animation.
     */
    private boolean settling = false;

    private float lastTouchX;
    private float lastTouchY;

    private State state = State.NORMAL;

    /**
     * Height of the list's profile header row, measured once by a pre-draw listener; stays 0 until
     * that row is first drawn with a nonzero height.
     */
    protected int headerHeight;
    protected int headerOffset;
    private View headerView;

    private LoadingFooter footer;

    /**
     * The content listener sees every onScroll; the user listener only sees them while the footer
     * is Idle.
     */
    private AbsListView.OnScrollListener userScrollListener;
    private AbsListView.OnScrollListener contentScrollListener;

    private ScrollDirectionCallback refreshCallback;

    /**
     * Index of the list's first visible row, refreshed on every onScroll and read by the pull
     * checks.
     */
    private int firstVisibleItem;

    private RelativeLayout headerContainer;
    private TextView statusText;
    private ImageView arrowImage;

    private int width;
    private int height;

    /**
     * pullOffset is added to bottomPadding to give the header's height; message 0 lowers it toward
     * minOffset and message 1 raises it toward pullReadyOffset.
     */
    private int minOffset = -100;
    private int maxOffset = 100;
    private int pullOffset = 60;

    int leftMargin = DensityUtil.dip2px(getContext(), 30);
    int iconSize = DensityUtil.dip2px(getContext(), 24);
    /**
     * Converted from dp to pixels at construction; onLayout adds it to pullOffset for the header
     * height.
     */
    int bottomPadding = DensityUtil.dip2px(getContext(), 24);


    public FriendRefreshView(Context context) {
        this(context, null);
    }

    public FriendRefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The list is added before the header container, so the header is drawn above the list where
     * they overlap.
     */
    public FriendRefreshView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initHandler();
        initContentView();
        initDragHelper();
        initHeader();

        setBackgroundColor(Color.parseColor("#ffffff"));

        // Until this is set, onScroll skips direction tracking because of its null check.
        refreshCallback = this;
    }

    /**
     * Replaces each threshold with DensityUtil.px2dip of its current value, so applying it a
     * second time would convert the values again.
     */
    private void convertThresholdsToDip() {
        refreshThreshold = DensityUtil.px2dip(getContext(), refreshThreshold);
        pullReadyOffset = DensityUtil.px2dip(getContext(), pullReadyOffset);
        minOffset = DensityUtil.px2dip(getContext(), minOffset);
        maxOffset = DensityUtil.px2dip(getContext(), maxOffset);
        pullOffset = DensityUtil.px2dip(getContext(), pullOffset);
    }

    /**
     * Created on the constructing thread's looper; message 0 collapses the header and message 1
     * runs the refresh animation, each rescheduling itself every 15 ms.
     */
    Handler handler;

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Each tick shows the release text, lowers pullOffset by 10 and relayouts.
                    // Starting from 30 it takes 13 ticks, about 195 ms, to reach -100, and the
                    // next tick stops the loop.
                    case 0:

                        statusText.setText("放开以刷新...");
                        if (pullOffset > minOffset) {
                            pullOffset -= 10;
                            requestLayout();
                            handler.sendEmptyMessageDelayed(0, 15);
                            break;
                        } else {
                            return;
                        }

                    case 1:

                        // Message 1 never stops on its own; only removeMessages(1) in
                        // startRefresh, finishLoading, notifyLoadMore or onDetachedFromWindow
                        // ends it. Above
                        // pullReadyOffset only the arrow spins. Otherwise pullOffset rises by 10
                        // at a time and is clamped to pullReadyOffset.
                        if (pullOffset > pullReadyOffset) {
                            arrowImage.setRotation(arrowRotation += 10);
                        } else {
                            if (pullOffset < pullReadyOffset) {
                                // Example: starting from -100, pullOffset climbs by 10 per tick
                                // and reaches 30 after 13 ticks; from 25 it steps to 35 and is
                                // clamped to 30.
                                pullOffset += 10;
                                if (pullOffset > pullReadyOffset) {
                                    pullOffset = pullReadyOffset;
                                }
                            }
                            // While at rest the arrow turns back 10 degrees per tick and the
                            // status text changes to the loading message.
                            arrowImage.setRotation(arrowRotation -= 10);
                            statusText.setText("正在载入...");
                        }

                        requestLayout();

                        handler.sendEmptyMessageDelayed(1, 15);

                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Horizontal movement is pinned to 0, and vertical positions pass through unclamped, including
     * negative ones.
     */
    private void initDragHelper() {
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return 0;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {

                return top;

            }

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the list can be dragged, and never while a previous release is still
                // settling.
                return child == contentView && !settling;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                if (changedView == contentView) {
                    // Maps the list top to header growth: newOffset is top + minOffset. Example:
                    // top 130 gives 30, which is below 60, so pullOffset becomes 30; top 200 gives
                    // 100, which is capped at 60. While refreshing, pullOffset is pinned to
                    // refreshThreshold or to pullReadyOffset instead.
                    int oldTop = contentTop;
                    if (top >= 0) {
                        contentTop = top;
                    } else {
                        // A negative top leaves contentTop unchanged and counts as 0, so newOffset
                        // falls to minOffset.
                        top = 0;
                    }
                    int lastOffset = pullOffset;
                    int newOffset = top + minOffset;

                    if (newOffset >= refreshThreshold) {
                        if (isRefreshing()) {
                            pullOffset = refreshThreshold;
                        } else {
                            // Past the threshold the arrow turns 2 degrees per pixel of list
                            // movement; below it, 3 degrees per pixel of offset change.
                            arrowRotation += (contentTop - oldTop) * 2;
                            pullOffset = refreshThreshold;
                            arrowImage.setRotation(arrowRotation);
                        }
                    } else {
                        if (isRefreshing()) {
                            pullOffset = pullReadyOffset;
                        } else {
                            pullOffset = newOffset;
                            arrowRotation += (pullOffset - lastOffset) * 3;
                            arrowImage.setRotation(arrowRotation);
                        }
                    }

                    // Relayout moves the list to contentTop and resizes the header to the new
                    // pullOffset.
                    requestLayout();

                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);

                // Only starts the animation back to top 0; computeScroll advances it frame by
                // frame, so contentTop still holds the release position at the check below.
                dragHelper.settleCapturedViewAt(0, 0);

                ViewCompat.postInvalidateOnAnimation(FriendRefreshView.this);

                // Example: released at 45 px starts a refresh; released at 20 px the list just
                // settles back.
                if (contentTop >= pullReadyOffset) {
                    startRefresh();
                }
            }
        });
    }

    /**
     * An empty list always allows a pull; otherwise the first row must be at or below the top
     * edge, the first visible index 0, the list unshifted, and the last direction downward.
     */
    private boolean canStartPull() {
        if (dragStarted) {
            return true;
        }
        if (contentView.getChildCount() > 0) {

            View topView = contentView.getChildAt(0);

            boolean canPull = topView.getTop() >= 0 && firstVisibleItem == 0 && contentTop == 0 && pullingDown;
            return canPull;
        } else {
            return true;
        }
    }

    /**
     * Same checks as canStartPull without the direction, but an empty list counts as not at top.
     */
    private boolean isContentAtTop() {
        return contentView.getChildCount() > 0 && contentView.getChildAt(0).getTop() >= 0 && firstVisibleItem == 0 && contentTop == 0;
    }

    private void initHeader() {
        headerContainer = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowImage = new ImageView(getContext());
        arrowImage.setImageResource(R.drawable.icon_pull_down);
        // Gives the arrow a 2 dp top margin.
        lp.setMargins(0, DensityUtil.dip2px(getContext(), 2), 0, 0);
        headerContainer.addView(arrowImage, lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.LEFT_OF);
        // Gives the status text a 30 dp left margin.
        lp.leftMargin = DensityUtil.dip2px(getContext(), 30);
        statusText = new TextView(getContext());


        statusText.setTextSize(14);
        statusText.setTextColor(Color.parseColor("#4d9b7a"));

        headerContainer.addView(statusText, lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Full width, with both children centred horizontally; onLayout sets its height.
        this.addView(headerContainer, lp);
    }

    private void initContentView() {
        contentView = new ListContentView(getContext());
        contentView.setCacheColorHint(0);
        loadingHeader = new LoadingHeader(getContext());
        headerView = loadingHeader.getView();
        contentView.addHeaderView(headerView);
        // Keeps checking on each pre-draw until the row has a nonzero height, then stores it and
        // unregisters; returning true lets every draw proceed.
        headerView.getViewTreeObserver()
                .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                if (headerView.getMeasuredHeight() > 0) {
                                    headerHeight = headerView.getMeasuredHeight();
                                    headerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                }
                                return true;
                            }
                        }
                );

        footer = new LoadingFooter(getContext());
        footer.setOnRetryListener(new LoadingFooter.OnRetryListener() {
            @Override
            public void onClick(View v) {
                // Tapping the footer's error text retries through loadMore.
                loadMore();
            }
        });

        contentView.addFooterView(footer.getView());
        this.addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible;
            private int lastTop;

            // Reports onScrollUp when the same first row's top grows or the first index falls, and
            // onScrollDown for the opposite; an unchanged top reports nothing. Example: row 0
            // moving from top -40 to -10 reports onScrollUp.
            private void dispatchScrollDirection(AbsListView view, int firstVisibleItem) {
                int top = 0;
                View topChild = view.getChildAt(0);

                if (topChild != null) {
                    top = topChild.getTop();
                }

                if (firstVisibleItem == lastFirstVisible) {
                    if (top > lastTop) {
                        refreshCallback.onScrollUp();
                    } else if (top < lastTop) {
                        refreshCallback.onScrollDown();
                    }
                } else {
                    if (firstVisibleItem < lastFirstVisible) {
                        refreshCallback.onScrollUp();
                    } else {
                        refreshCallback.onScrollDown();
                    }
                }
                lastTop = top;
                lastFirstVisible = firstVisibleItem;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Recorded before the early returns, so the pull checks stay current even while
                // the footer is busy.
                FriendRefreshView.this.firstVisibleItem = firstVisibleItem;
                if (contentScrollListener != null) {
                    contentScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // While the footer is Loading, TheEnd or ERROR, the user listener, direction
                // tracking and load-more are all skipped.
                if (FriendRefreshView.this.footer.getState() == LoadingFooter.FOOTState.Loading) {
                    return;
                }
                if (FriendRefreshView.this.footer.getState() == LoadingFooter.FOOTState.TheEnd) {
                    return;
                }

                if (FriendRefreshView.this.footer.getState() == LoadingFooter.FOOTState.ERROR) {
                    return;
                }
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (refreshCallback != null) {
                    dispatchScrollDirection(view, firstVisibleItem);
                }

                // Fires when the last row is visible and the list holds more than its header and
                // footer rows. With one header and one footer, a total of 2 never triggers.
                // Setting Loading first stops further calls until the footer state changes.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount != 0
                        && totalItemCount != contentView.getHeaderViewsCount() + contentView.getFooterViewsCount()
                        && refreshListener != null) {
                    footer.setState(LoadingFooter.FOOTState.Loading);
                    refreshListener.onLoadMore();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
                if (contentScrollListener != null) {
                    contentScrollListener.onScrollStateChanged(view, scrollState);
                }
            }
        });

    }

    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Also ends any refresh: it stops the spinner loop, starts the collapse, resets the state to
     * NORMAL, then asks the listener for more. Nothing happens without a listener.
     */
    private void notifyLoadMore() {
        if (refreshListener != null) {
            handler.removeMessages(1);
            handler.sendEmptyMessage(0);
            state = State.NORMAL;
            refreshListener.onLoadMore();
        }
    }

    @Override
    public void onScrollUp() {
        pullingDown = false;
    }

    @Override
    public void onScrollDown() {
        pullingDown = true;
    }


    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }


    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof RefreshLayoutParams;
    }

    /**
     * continueSettling(true) moves the list one frame; while it reports more to do, another frame
     * is scheduled and settling stays true.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(FriendRefreshView.this);
            settling = true;
        } else {
            settling = false;
        }
    }

    /**
     * Ignored while already refreshing; otherwise clears both animation loops, starts the spinner
     * and calls onRefresh. The refresh lasts until finishLoading or notifyLoadMore runs.
     */
    public void startRefresh() {
        if (!isRefreshing()) {
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
            state = State.REFRESHING;
            notifyRefresh();
        }
    }

    /**
     * Retry entry point; does nothing while the footer is already Loading.
     */
    public void loadMore() {
        if (!LoadingFooter.FOOTState.Loading.equals(footer.getState())) {
            footer.setState(LoadingFooter.FOOTState.Loading);
            notifyLoadMore();
        }
    }

    /**
     * Stops the spinner, collapses the header and hides the footer, even if the footer was showing
     * TheEnd.
     */
    public void finishLoading() {
        handler.removeMessages(1);
        handler.sendEmptyMessage(0);
        state = State.NORMAL;
        footer.setState(LoadingFooter.FOOTState.Idle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the spinner if a refresh is still running after onDetachedFromWindow removed
        // its loop.
        if (isRefreshing() && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the self-rescheduling spinner loop is removed here; a pending collapse message is
        // left in the queue.
        handler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new RefreshLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RefreshLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new RefreshLayoutParams(p);
    }

    public ExpandableListView getContentView() {
        return this.contentView;
    }

    /**
     * Returns 0 until the profile header row has been drawn with a nonzero height.
     */
    public int getHeaderHeight() {
        return headerHeight;
    }

    public LoadingHeader getLoadingHeader() {
        return loadingHeader;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event is passed to the drag helper so it can track the gesture, but the intercept
        // decision comes from canStartPull alone.
        dragHelper.shouldInterceptTouchEvent(ev);
        return canStartPull();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The list runs from contentTop down to the fixed bottom, so pulling shortens it. The
        // header is bottomPadding + pullOffset tall; at density 2 with pullOffset 30 that is 48 +
        // 30 = 78 px.
        contentView.layout(0, contentTop, width, height);
        headerContainer.layout(0, 0, width, bottomPadding + pullOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are kept for onLayout, and both children are measured with the parent's
        // own specs.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Every event goes to the drag helper first; on each move the list is captured for the
            // event's pointer whenever a pull is allowed.
            dragHelper.processTouchEvent(ev);
            final int action = ev.getActionMasked();
            int pointerIndex;
            int pointerId;
            switch (action) {

                case MotionEvent.ACTION_MOVE:
                    pointerIndex = MotionEventCompat.getActionIndex(ev);
                    pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                    if (canStartPull()) {
                        dragHelper.captureChildView(contentView, pointerId);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger resets every pull flag and the arrow angle for the next
                    // gesture.
                    lastTouchY = 0;
                    dragStarted = false;
                    pullingDown = false;
                    arrowRotation = 0;
                    break;
            }
        } catch (Exception ex) {

        }
        // Any exception from drag handling is caught and dropped; returning true keeps the rest of
        // the gesture coming here.
        return true;
    }

    public void setContentViewOnScrollListener(AbsListView.OnScrollListener listener) {
        this.contentScrollListener = listener;
    }

    /**
     * Callers use this to report TheEnd, ERROR or Idle after a load; onScroll reads the state to
     * decide whether more loading is allowed.
     */
    public void setFootState(LoadingFooter.FOOTState state) {
        this.footer.setState(state);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * onRefresh comes from startRefresh; onLoadMore comes from reaching the last row or from
     * loadMore.
     */
    public interface OnRefreshListener {
        public void onRefresh();

        public void onLoadMore();

    }

    public static enum State {
        NORMAL, REFRESHING, DRAGING
    }

    /**
     * Inner class, so it writes the outer view's touch position and pull flags directly.
     */
    public class ListContentView extends ExpandableListView {
        private static final int INVALID_POINTER_ID = -1;

        protected int activePointerId = INVALID_POINTER_ID;

        public ListContentView(Context context) {
            this(context, null);
        }

        public ListContentView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ListContentView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setBackgroundColor(Color.parseColor("#ffffff"));
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Each event is still passed to the list, so normal scrolling goes on while the pull
            // flags are updated.
            final int action = ev.getActionMasked();
            final float y;
            int pointerIndex = MotionEventCompat.getActionIndex(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = MotionEventCompat.getPointerId(ev,
                            pointerIndex);
                    if (activePointerId == INVALID_POINTER_ID) {
                        break;
                    }
                    lastTouchX = ev.getX();
                    lastTouchY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
                    if (activePointerId == INVALID_POINTER_ID) {
                        break;
                    }
                    y = ev.getY();
                    float dy = y - lastTouchY;

                    // Example: down at y 200 and a move at 203 while the list is at its top gives
                    // dy 3, so both flags become true; an upward move clears them.
                    pullingDown = (isContentAtTop() && dy >= 1);
                    dragStarted = pullingDown;
                    lastTouchX = y;

                    break;
                case MotionEvent.ACTION_UP:
                    lastTouchY = 0;
                    break;
            }
            return super.onTouchEvent(ev);
        }

        @Override
        public void setAdapter(ExpandableListAdapter adapter) {
            if (adapter != null) {
                super.setAdapter(adapter);
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    this.expandGroup(i);
                }
                this.setOnGroupClickListener(new OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                                                View v, int groupPosition, long id) {
                        return true;
                    }
                });
            }

        }
    }

    /**
     * Only this type passes checkLayoutParams; any other params are wrapped by
     * generateLayoutParams.
     */
    public static class RefreshLayoutParams extends ViewGroup.LayoutParams {
        public int customTop = 0;
        public int customBottom = 0;

        public RefreshLayoutParams(int width, int height) {
            super(width, height);
        }

        public RefreshLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public RefreshLayoutParams(LayoutParams source) {
            super(source);
        }
    }
}
