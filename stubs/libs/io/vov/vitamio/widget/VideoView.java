// Stand-in for the app's modified Vitamio player (not served; video rendering is a device): draws nothing. A set
// source is read for its length (the movie header of an MP4 on the device or on the server), then "prepared"; a
// network source then buffers once (info 701, 702); a source that can't be read reports an error (what 1). The
// position runs with the clock while playing, and the end comes at the length.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.listener.OnCustomEventListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Vitamio's VideoView decodes the stream and draws its frames into this surface, but this stub
 * draws nothing and only simulates the clock, the length and the callbacks.
 */
public class VideoView extends SurfaceView {
    private final MediaPlayer player = new MediaPlayer();
    private Uri uri;
    private boolean playing;
    private long position;
    private long startedAt;
    private long duration;
    private int screenMode = 1;
    private MediaController mediaController;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private OnCustomEventListener onCustomEventListener;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            statusChanged();
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(player);
            }
        }
    };

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(final Uri uri) {
        this.uri = uri;
        position = 0;
        duration = 0;
        playing = false;
        new Thread() {
            @Override
            public void run() {
                final long length = length(uri);
                post(new Runnable() {
                    @Override
                    public void run() {
                        prepared(uri, length);
                    }
                });
            }
        }.start();
    }

    private void prepared(Uri source, long length) {
        if (source != uri) {
            return;
        }
        if (length < 0) {
            if (onErrorListener != null) {
                onErrorListener.onError(player, 1, 0);
            }
            return;
        }
        duration = length;
        scheduleEnd();
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(player);
        }
        if (source.getScheme() != null && source.getScheme().startsWith("http") && onInfoListener != null) {
            // Vitamio reports 701 and 702 (buffering start and end) whenever buffering happens,
            // but here they come only once, back to back, right after prepared, for any http
            // source.
            onInfoListener.onInfo(player, 701, 0);
            onInfoListener.onInfo(player, 702, 0);
        }
    }

    /** Milliseconds, from the mvhd box inside moov; -1 when the source can't be read or has none. */
    private static long length(Uri source) {
        // Vitamio gets the length of any format its decoder opens, but this stub reads it only
        // from an MP4 movie header.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(source.getScheme() != null
                && source.getScheme().startsWith("http") ? new URL(source.toString()).openStream()
                : new FileInputStream(source.getPath())))) {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                String box = new String(type, "US-ASCII");
                if (box.equals("mvhd")) {
                    int version = in.readInt() >>> 24;
                    in.skipBytes(version == 1 ? 16 : 8);
                    long scale = in.readInt();
                    long units = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return units * 1000 / scale;
                }
                for (long n = box.equals("moov") ? 0 : size - 8; n > 0; ) {
                    long k = in.skip(n);
                    if (k <= 0 && in.read() < 0) {
                        throw new EOFException();
                    }
                    n -= Math.max(k, 1);
                }
            }
        } catch (IOException e) {
            return -1;
        }
    }

    public void setMediaController(MediaController controller) {
        this.mediaController = controller;
        controller.player = this;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(controller.bar,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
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
        scheduleEnd();
        statusChanged();
    }

    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        scheduleEnd();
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
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public long getCurrentPosition() {
        long at = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return duration > 0 ? Math.min(at, duration) : at;
    }

    public long getDuration() {
        return duration;
    }

    private void scheduleEnd() {
        removeCallbacks(end);
        if (playing && duration > 0) {
            postDelayed(end, duration - getCurrentPosition());
        }
    }

    public void setVideoLayout(int layout, float aspectRatio) {
        // The stub only keeps the layout mode and ignores aspectRatio, whereas Vitamio resizes the
        // surface to the layout and ratio.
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
