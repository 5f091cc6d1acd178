/*
 * Finishes the given activity once five minutes pass with no call to onActivity. Each call cancels
 * the pending finish and, unless paused, posts a new one on the main looper. onPause cancels and
 * stops reposting, onResume restarts the full five minutes, and shutdown cancels without changing
 * paused. The countdown starts at construction.
 */
package com.obteria.macyandlarry.activity.qrcode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scanning screen after five minutes without a scan, counting only while it is resumed.
 */
public final class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;
    private boolean paused;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    public void onActivity() {
        // Removing first keeps at most one finisher pending, so each call restarts the five
        // minutes rather than adding a second one.
        handler.removeCallbacks(finisher);
        if (!paused) {
            handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
        }
    }

    public void onPause() {
        paused = true;
        // Cancelled rather than stopped, so onResume starts a full five minutes again instead of
        // finishing the time left.
        handler.removeCallbacks(finisher);
    }

    public void onResume() {
        paused = false;
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
