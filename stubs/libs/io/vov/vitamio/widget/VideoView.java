// Stand-in for the app's modified Vitamio player (not served; video rendering is a device): decodes and draws
// nothing. A set source is "prepared" at once with an unknown length (0); the position runs with the clock while
// playing; completion, info and error events never come.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.listener.OnCustomEventListener;

public class VideoView extends SurfaceView {
    private final MediaPlayer player = new MediaPlayer();
    private Uri uri;
    private boolean playing;
    private long position;
    private long startedAt;
    private int screenMode = 1;
    private MediaController mediaController;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private OnCustomEventListener onCustomEventListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        position = 0;
        playing = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (onPreparedListener != null && VideoView.this.uri != null) {
                    onPreparedListener.onPrepared(player);
                }
            }
        });
    }

    public void setMediaController(MediaController controller) {
        this.mediaController = controller;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        // no completion comes (see the top)
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCustomEventListener(OnCustomEventListener l) {
        onCustomEventListener = l;
    }

    public void start() {
        if (uri == null || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        statusChanged();
    }

    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        statusChanged();
    }

    public void resume() {
        // nothing was released, so there is nothing to reopen
    }

    public void stopPlayback() {
        pause();
        uri = null;
        position = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long msec) {
        position = Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - startedAt : position;
    }

    /** Unknown: the stand-in reads no media. */
    public long getDuration() {
        return 0;
    }

    public void setVideoLayout(int layout, float aspectRatio) {
        screenMode = layout;
        requestLayout();
    }

    public int getScreenMode() {
        return screenMode;
    }

    private void statusChanged() {
        // the app hides its play button on true
        if (onCustomEventListener != null) {
            onCustomEventListener.statusChanged(playing);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return true;
    }
}
