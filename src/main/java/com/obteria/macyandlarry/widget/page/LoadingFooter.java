/*
 * Wraps an inflated list footer with four children: a progress bar and loading, end and error
 * texts. setState shows the ones that belong to each state, and Idle hides the whole footer, which
 * also starts hidden. FriendRefreshView reads getState to decide whether to load more, and a tap
 * on the error text reaches the retry listener.
 */
package com.obteria.macyandlarry.widget.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;

public class LoadingFooter {
    protected View footerView;
    private ProgressBar loadingProgress;
    TextView loadingText;
    TextView errorText;
    TextView endText;
    private OnRetryListener retryListener;

    protected FOOTState state = FOOTState.Idle;

    public LoadingFooter(Context context) {
        footerView = LayoutInflater.from(context)
                .inflate(R.layout.veiw_loading_footer, null);
        // Makes the footer clickable with a handler that does nothing, so taps on the footer
        // itself have no effect.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        endText = (TextView) footerView.findViewById(R.id.tv_end);
        loadingProgress = (ProgressBar) footerView
                .findViewById(R.id.pb_loading);
        loadingText = (TextView) footerView.findViewById(R.id.tv_loading);
        errorText = (TextView) footerView.findViewById(R.id.tv_error);
        // Retry can only be started from the error text, and only when a listener is set.
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoadingFooter.this.retryListener != null) {
                    retryListener.onClick(v);
                }
            }
        });
        footerView.setVisibility(View.GONE);
    }

    public View getView() {
        return footerView;
    }

    public void setState(FOOTState state) {

        // Setting the current state again returns early, leaving visibility untouched.
        if (LoadingFooter.this.state == state)
            return;
        LoadingFooter.this.state = state;

        // The footer is shown first, and the Idle case hides it again.
        footerView.setVisibility(View.VISIBLE);

        switch (state) {
            case Idle:
                footerView.setVisibility(View.GONE);
                break;
            case Loading:
                endText.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                break;
            case TheEnd:
                endText.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                break;
            case ERROR:
                errorText.setVisibility(View.VISIBLE);
                endText.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Posts onto the footer view's queue, so the change runs on its thread after the delay and
     * still goes through the same-state check.
     */
    public void setStateDelayed(final FOOTState state, long delayTime) {
        footerView.postDelayed(new Runnable() {

            @Override
            public void run() {
                setState(state);
            }

        }, delayTime);
    }

    public void setOnRetryListener(OnRetryListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Receives the error text view as the clicked view.
     */
    public interface OnRetryListener extends View.OnClickListener {

    }

    public FOOTState getState() {
        return state;
    }

    public enum FOOTState {
        Idle, TheEnd, Loading, ERROR
    }
}
