/*
 * Shows a bottom dialog for voice recording and passes the results from MediaRecorderUtil to an
 * OnItemListener. showActionWindow builds the dialog window and binds its views, then initRecord
 * sets up a MediaRecorderUtil with this object as its listener. In pause mode the dialog is
 * skipped and recording starts at once. Recorder callbacks start and stop a once-per-second
 * Handler counter shown in tv_recordTime, and store the finished AttachDescription in
 * recordResult, which confirm hands to saveRecord. In pause mode each finished segment is added to
 * mAudioList and merged with the earlier ones, so count and the list carry over between segments
 * until reset.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.audiorecord.MediaRecordFunc;
import com.obteria.macyandlarry.util.audiorecord.RecordFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click handler for the dialog buttons and as both recorder callbacks, so all state
 * changes happen through the overrides below.
 */
public class RecordPopupWindowUtil implements View.OnClickListener, MediaRecorderUtil.OnMediaRecorderUtilListener, MediaRecorderUtil.OnRecordBtnListener {
    private TextView tv_recordCancel;
    private TextView tv_recordTime;
    private ImageButton ib_voice_record;
    private TextView tv_record_tip;
    private TextView tv_record_bottom_tip;
    /**
     * Elapsed seconds, advanced by countTime; stop and finish set it back to 0 except in pause
     * mode, where it keeps adding up across segments.
     */
    private int count = 0;
    private int recordType = 0;
    private MediaRecorderUtil mediaRecorderUtil;
    private OnItemListener mListener;
    private AlertDialog DIALOG;
    private Context ctx;
    private AudioPlayUtil audioplayUtil;
    private AttachDescription recordResult;
    private boolean mPauseEnable = false;//暂停功能是否打开
    private int mSampleRate = 0;
    /**
     * Limit above which countTime stops rescheduling; 180 by default, raised to 1800 by initRecord
     * in pause mode and never lowered again on this instance.
     */
    private int MAX_RECORD_TIME = 180;
    /**
     * Created only in pause mode; holds segment file paths, and after a successful merge holds
     * only the merged file.
     */
    private List<String> mAudioList;

    /**
     * Leaves ctx, DIALOG and the listener unset; dismiss and isShowing allow for a null DIALOG.
     */
    public RecordPopupWindowUtil() {
    }

    public RecordPopupWindowUtil(Context ctx) {
        this.ctx = ctx;
        // One dialog per instance, reused by every showActionWindow because closing only hides it.
        DIALOG = new AlertDialog.Builder(ctx).create();
    }

    public RecordPopupWindowUtil(Context ctx, OnItemListener mListener) {
        this.ctx = ctx;
        this.mListener = mListener;
        DIALOG = new AlertDialog.Builder(ctx).create();
    }

    /**
     * Builds a fresh MediaRecorderUtil on each call, bound to the current ib_voice_record, and
     * copies in type, sample rate and pause settings.
     */
    private void initRecord() {
        mediaRecorderUtil = new MediaRecorderUtil(ctx, ib_voice_record);
        // 初始化音频录制的类型,以及录制的大小
        if (mediaRecorderUtil.isRecordering()) {
            // Recording still in progress is stopped through the MediaRecordFunc singleton before
            // the new util is configured.
            MediaRecordFunc.getInstance().stopRecordAndFile();
        }
        mediaRecorderUtil.setRecordType(recordType);
        mediaRecorderUtil.setListener(this);
        mediaRecorderUtil.setRecordBtnLitener(this);


        // A sample rate is passed only when set above 0; otherwise the recorder keeps its own
        // default.
        if (mSampleRate > 0) {
            mediaRecorderUtil.setSampleRate(mSampleRate);
        }
        if (mPauseEnable) {//可暂停录音时，最长录制1800秒
            MAX_RECORD_TIME = 1800;
            mediaRecorderUtil.setRecordMaxTime(MAX_RECORD_TIME);
            if (mAudioList == null) {
                mAudioList = new ArrayList<>();
            }
            // Returning before reset keeps count and mAudioList, so the next segment continues the
            // running total and merge list.
            return;
        }
        // Outside pause mode every opening starts with count 0 and no previous result.
        reset();
    }

    private void initView(Window window) {
        tv_recordCancel = window.findViewById(R.id.tv_record_cancel);
        // The confirm view is kept only locally because it needs nothing but its click listener.
        TextView tv_recordConfirm = window.findViewById(R.id.tv_record_confirm);
        tv_recordTime = window.findViewById(R.id.tv_record_time);
        tv_record_tip = window.findViewById(R.id.tv_record_tip);
        tv_record_bottom_tip = window.findViewById(R.id.tv_record_bottom_tip);
        ib_voice_record = window.findViewById(R.id.ib_voice_record);
        // This listener is replaced by showActionWindow right after initView runs.
        tv_recordCancel.setOnClickListener(this);
        tv_recordConfirm.setOnClickListener(this);
    }

    private void startRecord() {
        if (mediaRecorderUtil != null) {
            mediaRecorderUtil.startRecordAction();
        }
    }

    /**
     * Hides rather than dismisses, so the same dialog can be shown again; recording is not stopped
     * here.
     */
    public void dismiss() {
        if (DIALOG != null && DIALOG.isShowing()) {
            DIALOG.hide();
        }
    }

    /**
     * Null before any recording finishes and after confirm, cancel or reset clear recordResult.
     */
    public String getRecordPath() {
        if (recordResult != null)
            return recordResult.source_url;
        return null;
    }

    public boolean isShowing() {
        if (DIALOG != null && DIALOG.isShowing())
            return true;
        return false;
    }


    private Handler countHandler = new Handler();
    /**
     * Shows count as elapsed time and re-posts itself every 1000 ms while count is at most
     * MAX_RECORD_TIME, so it runs until removeCallbacks or the limit.
     */
    private Runnable countTime = new Runnable() {
        @Override
        @SuppressLint("SetTextI18n")
        public void run() {
            if (count <= MAX_RECORD_TIME) {
                if (tv_recordTime != null)
                    tv_recordTime.setText("00:0" + count / 60 + ":" + (count % 60 >= 10 ? "" : "0") + count % 60);
                count++;
                countHandler.postDelayed(countTime, 1000);
            }
        }
    };

    @Override
    public void onActionMove() {
    }

    @Override
    public void onActionNormal() {
    }

    @Override
    public void onActionUp() {
        // Puts the button image and tip text back to the idle state after the finger is lifted.
        ib_voice_record.setBackgroundResource(R.drawable.record_over);
        tv_record_tip.setText("按住说话");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_record_cancel:
                mediaRecorderUtil.stopRecorderAction();
                countHandler.removeCallbacks(countTime);
                count = 0;
                recordResult = null;
                break;
            case R.id.tv_record_confirm:
                // recordResult may still be null if no recording has finished; it is passed on
                // unchanged, and mListener must be set.
                mListener.saveRecord(recordResult);
                recordResult = null;
                break;
        }
        // Both buttons end by hiding the dialog.
        DIALOG.hide();
    }

    @Override
    public void onRecorderError(int error) {
        // Recorder error codes are forwarded unchanged.
        mListener.onRecordStatus(error);
    }

    @Override
    public void onRecorderOver(AttachDescription attach) {
        // The ticker stops first, so in pause mode count holds the total seconds used as the
        // merged duration.
        countHandler.removeCallbacks(countTime);
        if (!mPauseEnable) {
            count = 0;
        }
        if (attach != null) {
            recordResult = attach;
            Log.e("RecordPopupWindowUtil", recordResult.getDuration());
            if (mPauseEnable) {
                mAudioList.add(recordResult.source_url);
                // Every segment path so far is merged into one file.
                File file = RecordFileUtil.mergeARMFiles(ctx, mAudioList);
                if (file != null && file.exists()) {
                    // After a successful merge the result points at the merged file with duration
                    // set to count, and the list shrinks to that file so the next segment merges
                    // onto it; if the merge fails the list keeps all segments and the result keeps
                    // the last segment's path.
                    recordResult.source_url = file.getAbsolutePath();
                    recordResult.duration = Long.toString(count);
                    mAudioList.clear();
                    mAudioList.add(file.getAbsolutePath());
                }
                // Status 0 is reported only in pause mode, after each finished segment.
                mListener.onRecordStatus(0);
            }
        }
    }

    @Override
    public void onRecorderStart() {
        if (audioplayUtil == null)
            audioplayUtil = new AudioPlayUtil(ctx);
        // The player is created on first use and any playback is stopped before the recording
        // starts.
        audioplayUtil.stopMusic();
        if (!mPauseEnable) {
            ib_voice_record.setBackgroundResource(R.drawable.record_press);
            tv_record_bottom_tip.setVisibility(View.VISIBLE);
            tv_record_bottom_tip.setText("松开结束");
            countHandler.post(countTime);
        } else {
            // In pause mode count was not reset, so the ticker resumes from the earlier total.
            countHandler.post(countTime);
        }
    }

    @Override
    public void onRecorderStop() {
        // Only outside pause mode is the counter cleared; pause mode just stops ticking and keeps
        // the total.
        if (!mPauseEnable) {
            tv_record_bottom_tip.setVisibility(View.INVISIBLE);
            countHandler.removeCallbacks(countTime);
            count = 0;
        } else {
            countHandler.removeCallbacks(countTime);
        }
    }

    @Override
    public void onVoiceChanged() {
    }

    /**
     * Clears the counter, the result and the segment list, so the next pause-mode session starts a
     * new merge.
     */
    public void reset() {
        count = 0;
        recordResult = null;
        if (mAudioList != null) {
            mAudioList.clear();
        }
    }

    public void setAudioRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setAudioSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
    }

    public void setListener(OnItemListener onItemListener) {
        this.mListener = onItemListener;
    }

    /**
     * Must be called before showActionWindow, because initRecord and showActionWindow read this
     * flag.
     */
    public void setPauseEnable(Boolean pauseEnable) {
        mPauseEnable = pauseEnable;
    }


    /**
     * In pause mode no UI is shown and recording starts at once; otherwise the dialog is shown and
     * recording is driven from the button through MediaRecorderUtil.
     */
    public void showActionWindow() {
        if (mPauseEnable) {
            DIALOG.hide();
            initRecord();
            startRecord();
            return;
        }
        // ctx is cast to Activity, so it must be one; nothing is shown for an activity that is
        // finishing.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            DIALOG.show();
            Window window = DIALOG.getWindow();
            if (window != null) {
                // Content and window attributes are applied after show, replacing the dialog's own
                // layout.
                window.setContentView(R.layout.bottom_record_popwindow);
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.DialogStyle);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 设置宽度
                // Assigning flags replaces any existing window flags with only FLAG_DIM_BEHIND.
                lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                lp.dimAmount = 0.5f; // 黑暗度
                window.setAttributes(lp);

                initView(window);
                initRecord();
                // Replaces the listener from initView, so cancel here only hides the dialog and
                // does not pass through onClick.
                tv_recordCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }

    }

    public void stopRecord() {
        if (mediaRecorderUtil != null)
            mediaRecorderUtil.stopRecorderAction();
    }

    /**
     * saveRecord receives the result on confirm; onRecordStatus receives recorder error codes,
     * plus 0 after each pause-mode segment.
     */
    public interface OnItemListener {
        void saveRecord(AttachDescription attach);

        void onRecordStatus(int errorType);
    }
}
