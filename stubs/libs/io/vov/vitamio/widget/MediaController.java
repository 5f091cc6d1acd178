// Stand-in for the app's modified Vitamio player (not served): the controller is a seek bar over the video (0 to
// 1000 of its length) that a tap on the video shows or hides; dragging it seeks; it tells the app's listeners.
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

public class MediaController {

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    final SeekBar bar;
    VideoView player;
    private boolean showing;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;

    public MediaController(Context context) {
        bar = new SeekBar(context);
        bar.setMax(1000);
        bar.setVisibility(View.GONE);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo(player.getDuration() * progress / 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setFileName(String name) {
    }

    public void setOnShownListener(OnShownListener l) {
        this.onShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        this.onHiddenListener = l;
    }

    /** A disabled bar takes no drags: the user cannot seek. */
    public void setSeekBarStatus(boolean enabled) {
        bar.setEnabled(enabled);
    }

    boolean isShowing() {
        return showing;
    }

    public void show() {
        showing = true;
        if (player != null && player.getDuration() > 0) {
            bar.setProgress((int) (player.getCurrentPosition() * 1000 / player.getDuration()));
        }
        bar.setVisibility(View.VISIBLE);
        if (onShownListener != null) {
            onShownListener.onShown();
        }
    }

    void hide() {
        showing = false;
        bar.setVisibility(View.GONE);
        if (onHiddenListener != null) {
            onHiddenListener.onHidden();
        }
    }
}
