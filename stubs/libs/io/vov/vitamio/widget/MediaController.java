// Stand-in for the app's modified Vitamio player (not served): a controller with no views of its own; it only
// tracks shown/hidden and seek-enabled and tells the app's listeners.
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController {

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    private final Context context;
    private String fileName;
    private boolean showing;
    private boolean seekEnabled = true;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;

    public MediaController(Context context) {
        this.context = context;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public void setOnShownListener(OnShownListener l) {
        this.onShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        this.onHiddenListener = l;
    }

    public void setSeekBarStatus(boolean enabled) {
        this.seekEnabled = enabled;
    }


    public boolean isShowing() {
        return showing;
    }

    public void show() {
        showing = true;
        if (onShownListener != null) {
            onShownListener.onShown();
        }
    }

    public void hide() {
        showing = false;
        if (onHiddenListener != null) {
            onHiddenListener.onHidden();
        }
    }
}
