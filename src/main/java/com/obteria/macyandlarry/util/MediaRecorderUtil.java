/*
 * Drives MediaRecordFunc's shared instance through one recording at a time, guarded by the
 * recording flag. startRecordAction creates a timestamped file, starts the recorder, and posts a
 * 200 ms tick and a stop timer on the main-thread handler. Every exit goes through finish(), which
 * clears the flag, removes both callbacks, stops the recorder and fires onRecorderStop.
 * stopRecorderAction then reports the file as an attachment, while cancelRecord deletes it.
 * Because finish() does nothing when not recording, stop, cancel and the timer can overlap without
 * reporting twice.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.audiorecord.AudioFileFunc;
import com.obteria.macyandlarry.util.audiorecord.MediaRecordFunc;

import java.io.File;

/**
 * Voice recording on top of MediaRecordFunc. With a button, holding it records and releasing it
 * stops; sliding up more than 150 px and releasing cancels. Without one, the caller starts and stops.
 * A finished recording is reported as an audio attachment with its length in seconds.
 */
public class MediaRecorderUtil {
    /**
     * Touch y is relative to the button's top edge, so -150 means the finger is more than 150 px
     * above the button.
     */
    private static final float CANCEL_OFFSET = -150f;
    private static final int VOICE_INTERVAL_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnMediaRecorderUtilListener listener;
    private OnRecordBtnListener btnListener;
    private int recordType = AudioFileFunc.AUDIO_RECORD_TYPE_ARM;
    private int sampleRate = 0;
    private int recordMaxTime = 60;
    private boolean recording = false;
    private long startTime;
    private File recordFile;

    public interface OnMediaRecorderUtilListener {
        void onRecorderStart();

        void onRecorderStop();

        void onRecorderError(int error);

        void onRecorderOver(AttachDescription attach);

        void onVoiceChanged();
    }

    public interface OnRecordBtnListener {
        void onActionUp();

        void onActionNormal();

        void onActionMove();
    }

    @SuppressLint("ClickableViewAccessibility")
    public MediaRecorderUtil(Context context, View recordButton) {
        if (recordButton != null) {
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startRecordAction();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (btnListener != null) {
                                // This only tells the button listener whether the finger is in the
                                // cancel zone; the keep-or-cancel decision is taken on release.
                                if (event.getY() < CANCEL_OFFSET) {
                                    btnListener.onActionMove();
                                } else {
                                    btnListener.onActionNormal();
                                }
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                        // ACTION_CANCEL, for example when a parent view takes over the gesture,
                        // always discards the recording.
                        case MotionEvent.ACTION_CANCEL:
                            if (btnListener != null) {
                                btnListener.onActionUp();
                            }
                            // A release at y = -100 stops and keeps the recording; a release at y
                            // = -200 cancels and deletes the file.
                            if (event.getAction() == MotionEvent.ACTION_UP && event.getY() >= CANCEL_OFFSET) {
                                stopRecorderAction();
                            } else {
                                cancelRecord();
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }
    }

    public boolean isRecordering() {
        return recording;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Seconds after which the recording stops by itself.
     */
    public void setRecordMaxTime(int seconds) {
        this.recordMaxTime = seconds;
    }

    public void setListener(OnMediaRecorderUtilListener listener) {
        this.listener = listener;
    }

    public void setRecordBtnLitener(OnRecordBtnListener btnListener) {
        this.btnListener = btnListener;
    }

    public void startRecordAction() {
        // A second press while recording is ignored, so the running file and timers stay
        // untouched.
        if (recording) {
            return;
        }
        // The AAC type gets an .mp3 name; every other type, including the default, gets .amr.
        String ext = recordType == AudioFileFunc.AUDIO_RECORD_TYPE_AAC ? ".mp3" : ".amr";
        recordFile = FileUtil.createFile(AppConstants.AUDIO_DIR, System.currentTimeMillis() + ext);
        MediaRecordFunc func = MediaRecordFunc.getInstance();
        func.setRecordType(recordType);
        func.setSampleRate(sampleRate);
        int code = func.startRecordAndFile(recordFile.getAbsolutePath());
        // Any return value other than 1000 is passed to the listener as the error code. Recording
        // stays false and no timers are posted.
        if (code != 1000) {
            if (listener != null) {
                listener.onRecorderError(code);
            }
            return;
        }
        recording = true;
        startTime = SystemClock.uptimeMillis();
        if (listener != null) {
            listener.onRecorderStart();
        }
        handler.postDelayed(voiceTask, VOICE_INTERVAL_MS);
        // Multiplying as long keeps large second counts from overflowing int. When the timer
        // fires, maxTimeTask runs the normal stop path, so the result is reported like a released
        // button.
        handler.postDelayed(maxTimeTask, recordMaxTime * 1000L);
    }

    public void stopRecorderAction() {
        // Returns early when nothing is recording, for example when the finger lifts after the
        // max-time timer has already stopped it.
        if (!finish()) {
            return;
        }
        // Rounds the uptime difference to the nearest second: 2400 ms gives 2 and 2600 ms gives 3.
        long seconds = (SystemClock.uptimeMillis() - startTime + 500) / 1000;
        // A missing or empty file is reported as error 1003 instead of an attachment.
        if (recordFile == null || recordFile.length() == 0) {
            if (listener != null) {
                listener.onRecorderError(1003);
            }
            return;
        }
        AttachDescription attach = new AttachDescription();
        attach.type = AttachDescription.TYPE_AUDIO;
        attach.source_url = recordFile.getAbsolutePath();
        // Both source_url and local_url point at the local file.
        attach.local_url = attach.source_url;
        attach.duration = String.valueOf(seconds);
        if (listener != null) {
            listener.onRecorderOver(attach);
        }
    }

    private void cancelRecord() {
        // The file is deleted only when this call actually stopped a recording.
        if (finish() && recordFile != null) {
            recordFile.delete();
        }
    }

    /**
     * Stops the recorder; false when nothing was recording.
     */
    private boolean finish() {
        if (!recording) {
            return false;
        }
        // The flag is cleared before the callbacks are removed, so a voiceTask that still runs
        // will not repost itself.
        recording = false;
        handler.removeCallbacks(voiceTask);
        handler.removeCallbacks(maxTimeTask);
        MediaRecordFunc.getInstance().stopRecordAndFile();
        if (listener != null) {
            listener.onRecorderStop();
        }
        return true;
    }

    private final Runnable voiceTask = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                if (listener != null) {
                    listener.onVoiceChanged();
                }
                // Reposts itself only while recording, giving the listener a tick every 200 ms.
                handler.postDelayed(this, VOICE_INTERVAL_MS);
            }
        }
    };

    private final Runnable maxTimeTask = new Runnable() {
        @Override
        public void run() {
            stopRecorderAction();
        }
    };
}
