/*
 * Plays one audio URL at a time through a single shared MediaPlayer and keeps a voice button's
 * icon in step with it, animating the icon while sound plays and restoring a still image when it
 * stops. playMusic resolves the path, then hands the blocking prepare-and-start work to a new
 * worker thread that calls one of the synchronized initMediaplayer methods. Those methods, the
 * player's listeners and the public controls share lastPath and playEnd, which decide whether a
 * tap starts a new clip or stops the current one. Icon changes are posted to the UI thread, so the
 * context passed in must be an Activity. A BaseStatusListener, when set, receives completion as
 * onSuccess and failures as onError(-1).
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.cache.BaseStatusListener;

import java.io.IOException;

public class AudioPlayUtil {
    protected Context mCtx;
    /**
     * Path that is currently playing, or empty once playback ends, fails or is stopped; a new
     * request with the same path counts as a tap to stop.
     */
    private String lastPath;
    private ImageButton lastPressVoiceButton;
    private BaseStatusListener mLisener;
    private MediaPlayer mMediaPlayer;
    /**
     * Drawable resource ids set by configResource; -1 means the built-in still icon and animation
     * are used instead.
     */
    private int mDefaultId = -1;
    private int mAnimId = -1;
    /**
     * True once the current clip has finished, failed or been toggled off; isPlaying and
     * resumeMusic read this flag instead of asking the player.
     */
    private boolean playEnd = false;
    private boolean isPrepared = false;
    /**
     * Worker running the latest initMediaplayer call; each playMusic replaces it.
     */
    private Thread mThread = null;
    /**
     * Raw url as given to playMusic, before any /cache prefix is added.
     */
    private String mUrl = null;

    public AudioPlayUtil(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Runs on a worker thread and blocks in prepare(); synchronized so two workers never reset or
     * configure the player at the same time. The first call creates the player and always plays;
     * later calls toggle, so the same path as lastPath stops and any other path switches. Example:
     * play a.mp3, then a.mp3 again, and the second call finds a match, sets playEnd and clears
     * lastPath, so nothing restarts; a third call plays it again.
     */
    private synchronized void initMediaplayer(final ImageButton voiceButton, String lastPath) throws IOException {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                    // Returning true below marks the error as handled, so the player does not also
                    // fire its completion listener.
                    try {
                        mMediaPlayer.reset();
                    } catch (Exception e) {
                        LogUtil.e("crash in AudioPlayUtil:initMediaplayer");
                    }
                    stopDongHua(voiceButton);
                    playEnd = true;
                    AudioPlayUtil.this.lastPath = "";
                    if (mLisener != null) {
                        mLisener.onError(-1);
                    }
                    return true;
                }
            });
            // On first creation playEnd keeps its current value, which is false initially and
            // after stopMusic or reset.
            this.lastPath = lastPath;
            startDongHua(voiceButton);
        } else {
            if (lastPath.equals(this.lastPath)) {
                stopDongHua(voiceButton);
                playEnd = true;
                this.lastPath = "";
            } else {
                startDongHua(voiceButton);
                this.lastPath = lastPath;
                playEnd = false;
            }
            // Reset happens in both branches: a stop leaves the player idle, and a switch needs
            // the idle state before setDataSource.
            mMediaPlayer.reset();
        }
        LogUtil.i("url:" + lastPath);
        if (!playEnd) {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(lastPath);
            // Synchronous prepare, so start can follow directly; an exception here propagates to
            // the worker's catch in playMusic.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPrepared = true;
                }
            });
            // Completion clears lastPath so that the next tap on the same clip plays it again
            // rather than stopping.
            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stopDongHua(voiceButton);
                    playEnd = true;
                    AudioPlayUtil.this.lastPath = "";
                    if (mLisener != null) {
                        mLisener.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Same toggle and setup as the two-argument version, but playback begins at msec milliseconds.
     */
    private synchronized void initMediaplayer(final ImageButton voiceButton, String lastPath, int msec) throws IOException {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                    try {
                        mMediaPlayer.reset();
                    } catch (Exception e) {
                        LogUtil.e("crash in AudioPlayUtil:initMediaplayer");
                    }
                    stopDongHua(voiceButton);
                    playEnd = true;
                    AudioPlayUtil.this.lastPath = "";
                    if (mLisener != null) {
                        mLisener.onError(-1);
                    }
                    return true;
                }
            });
            this.lastPath = lastPath;
            startDongHua(voiceButton);
        } else {
            if (lastPath.equals(this.lastPath)) {
                stopDongHua(voiceButton);
                playEnd = true;
                this.lastPath = "";
            } else {
                startDongHua(voiceButton);
                this.lastPath = lastPath;
                playEnd = false;
            }
            mMediaPlayer.reset();
        }
        LogUtil.i("url:" + lastPath);
        if (!playEnd) {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(lastPath);
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(false);
            // Zero starts at once; any other value seeks first and starts only when the seek
            // completes. Example: msec 15000 seeks to 15 s, then onSeekComplete calls start.
            if (msec == 0) {
                mMediaPlayer.start();
            } else {
                mMediaPlayer.seekTo(msec);
                mMediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stopDongHua(voiceButton);
                    playEnd = true;
                    AudioPlayUtil.this.lastPath = "";
                    if (mLisener != null) {
                        mLisener.onSuccess();
                    }
                }
            });
        }
    }

    public void configResource(int mDefaultId, int mAnimId) {
        this.mDefaultId = mDefaultId;
        this.mAnimId = mAnimId;
    }
    

    /**
     * Position in milliseconds while playing; 0 when there is no player, when it is paused or
     * stopped, or when the query throws.
     */
    public int getCurrentTime() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                return mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            LogUtil.e("crash in AudioPlayUtil:getCurrentTime");
        }
        return 0;
    }

    /**
     * Player duration in milliseconds, or 0 before any player exists.
     */
    public int getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public String getPlayUrl() {
        return mUrl;
    }

    /**
     * Reports the playEnd flag, not the player: a paused clip still counts as playing, and so does
     * one still preparing on the worker.
     */
    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        }
        return !playEnd;
    }

    public boolean isPrepared() {
        if (mMediaPlayer == null) {
            return false;
        }
        return isPrepared;
    }

    public void pauseMusic() {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            } catch (Exception e) {
                LogUtil.e("crash in AudioPlayUtil:pauseMusic");
            }
        }
    }

    /**
     * Starts url on a new worker thread and returns at once; the outcome arrives through the
     * status listener or a toast.
     */
    public void playMusic(String url, final ImageButton voiceButton) {
        try {
            //先将旧的播放的音乐停止掉
            mUrl = url;
            isPrepared = false;
            stopDongHua(lastPressVoiceButton);
            // Paths under /cache are relative to the download server and get its base URL
            // prepended; other values are used as given.
            if (url.startsWith("/cache")) {
                url = Init.getInstance().getDownLoadBaseUrl() + url;

            }
            // Interrupting only signals the earlier worker; because initMediaplayer is
            // synchronized, the new worker still waits until the earlier one leaves it.
            if (mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
            final String path = url;
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        initMediaplayer(voiceButton, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        synchronized (AudioPlayUtil.this) {
                            // A later tap may already be playing another path; leave its state.
                            if (path.equals(AudioPlayUtil.this.lastPath)) {
                                playEnd = true;
                                AudioPlayUtil.this.lastPath = "";
                            }
                        }
                        // stopDongHua posts to the UI thread itself, so it can be called from this
                        // worker.
                        stopDongHua(voiceButton);
                        ((Activity) mCtx).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mLisener != null) {
                                    mLisener.onError(-1);
                                } else {
                                    Toast.makeText(mCtx, "播放失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            };
            mThread.start();
            // Remembered so the next playMusic or stopMusic can restore this button's still icon.
            lastPressVoiceButton = voiceButton;
        } catch (Exception e) {
            e.printStackTrace();
            stopDongHua(voiceButton);
        }
    }

    /**
     * Like playMusic(url, button), but starts at msec milliseconds via the seeking
     * initMediaplayer.
     */
    public void playMusic(String url, final ImageButton voiceButton, final int msec) {
        try {
            //先将旧的播放的音乐停止掉
            mUrl = url;
            isPrepared = false;
            stopDongHua(lastPressVoiceButton);
            if (url.startsWith("/cache")) {
                url = Init.getInstance().getDownLoadBaseUrl() + url;
            }
            if (mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
            final String path = url;
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        initMediaplayer(voiceButton, path, msec);
                    } catch (Exception e) {
                        e.printStackTrace();
                        synchronized (AudioPlayUtil.this) {
                            // A later tap may already be playing another path; leave its state.
                            if (path.equals(AudioPlayUtil.this.lastPath)) {
                                playEnd = true;
                                AudioPlayUtil.this.lastPath = "";
                            }
                        }
                        stopDongHua(voiceButton);
                        ((Activity) mCtx).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mLisener != null) {
                                    mLisener.onError(-1);
                                } else {
                                    Toast.makeText(mCtx, "播放失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            };
            mThread.start();
            lastPressVoiceButton = voiceButton;
        } catch (Exception e) {
            e.printStackTrace();
            stopDongHua(voiceButton);
        }
    }

    /**
     * Clears the toggle state without touching the player, so the next playMusic of the same path
     * plays instead of stopping.
     */
    public void reset() {
        playEnd = false;
        lastPath = "";
    }

    /**
     * Only restarts a clip paused by pauseMusic; a finished or toggled-off clip has playEnd set
     * and is left alone.
     */
    public void resumeMusic() {
        if (mMediaPlayer != null) {
            try {
                if (!mMediaPlayer.isPlaying() && !playEnd) {
                    mMediaPlayer.start();
                }
            } catch (Exception e) {
                LogUtil.e("crash in AudioPlayUtil:resumeMusic");
            }
        }
    }

    /**
     * Ignored unless the player is currently playing.
     */
    public void seekTo(int msec) {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.seekTo(msec);
            }
        } catch (Exception e) {
            LogUtil.e("crash in AudioPlayUtil:seekTo");
        }
    }

    public void setStatusListener(BaseStatusListener l) {
        this.mLisener = l;
    }

    /**
     * Swaps in the animation drawable and starts it on the UI thread. The resource, whether
     * default or configured, must be an AnimationDrawable, or the cast below throws.
     */
    public void startDongHua(final ImageButton voiceButton) {
        if (voiceButton == null)
            return;
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAnimId == -1) {
                    voiceButton.setImageResource(R.drawable.voice_play_notice);
                } else {
                    voiceButton.setImageResource(mAnimId);
                }
                AnimationDrawable animechangeplay = (AnimationDrawable) voiceButton.getDrawable();
                animechangeplay.start();
            }
        });
    }

    /**
     * Restores the still icon on the UI thread; a null button is ignored.
     */
    public void stopDongHua(final ImageButton voiceButton) {
        if (voiceButton == null)
            return;
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voiceButton != null) {
                    voiceButton.clearAnimation();
                    if (mDefaultId == -1) {
                        voiceButton.setImageResource(R.drawable.voice_play_03);
                    } else {
                        voiceButton.setImageResource(mDefaultId);
                    }
                }
            }
        });
    }

    /**
     * Releases the player entirely; the next playMusic builds a fresh one with new listeners and
     * always plays.
     */
    public void stopMusic() {
        stopDongHua(lastPressVoiceButton);
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception e) {
                LogUtil.e("crash in AudioPlayUtil:stopMusic");
            }
            mMediaPlayer = null;

            // Returns the flags to their starting values, which the creation branch of
            // initMediaplayer relies on.
            playEnd = false;
            lastPath = "";

        }
    }
}
