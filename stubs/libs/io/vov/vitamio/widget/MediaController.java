// Stand-in for the app's modified Vitamio player (not served): a controller with no views of its own; it only
// tracks shown/hidden and tells the app's listeners.
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController {

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    private boolean showing;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;

    public MediaController(Context context) {
    }

    public void setFileName(String name) {
    }

    public void setOnShownListener(OnShownListener l) {
        this.onShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        this.onHiddenListener = l;
    }

    public void setSeekBarStatus(boolean enabled) {
        // no seek bar: the user cannot seek at all
    }

    boolean isShowing() {
        return showing;
    }

    public void show() {
        showing = true;
        if (onShownListener != null) {
            onShownListener.onShown();
        }
    }

    void hide() {
        showing = false;
        if (onHiddenListener != null) {
            onHiddenListener.onHidden();
        }
    }
}
