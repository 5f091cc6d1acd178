// Stand-in for the app's modified Vitamio player (not served): events of its VideoView.
package io.vov.vitamio.listener;

public interface OnCustomEventListener {
    /** Asked to switch to the next screen mode; returns the new mode. */
    int screenModeChanged();

    void statusChanged(boolean paused);
}
