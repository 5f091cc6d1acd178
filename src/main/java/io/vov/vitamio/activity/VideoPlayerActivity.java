/*
 * Plays one audio or video address in a landscape screen and, when playback ends or the user
 * leaves, returns a result with how long it played. onCreate reads the address and options from
 * the launching Intent and builds the player view. The VideoView reports completion, errors,
 * buffering and readiness back to this Activity. A one-second Timer posts to a main-thread Handler
 * that counts played seconds and can end playback at a limit. Swipes on the right or left edge
 * change the music volume or the window brightness. Every exit goes through endedEvent, which
 * stops the timer, sets result code 4096 and finishes.
 */
package io.vov.vitamio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.listener.OnCustomEventListener;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.utils.LogUtil;
import io.vov.vitamio.utils.StringUtils;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
    /**
     * Start position from the "seekTo" extra; onPrepared reads it as seconds, and 0 means play
     * from the start.
     */
    private long seekTime = 0L;                             // 指定跳转时间
    /**
     * Counts timer ticks, one per second while the timer runs; endedEvent reports it as "playTime"
     * after clamping it to the media length.
     */
    private long mPlayedDuration = 0L;                      // 当前播放的时长
    private VideoView mVideoView;
    private MediaController mMediaController;
    private AudioManager mAudioManager;
    /**
     * 最大声音
     */
    private int mMaxVolume;
    /**
     * 当前声音
     */
    private int mVolume = -1;
    /**
     * 当前亮度
     */
    private float mBrightness = -1f;
    /**
     * 当前缩放模式
     */
    private int mLayout = 1;
    private GestureDetector mGestureDetector;
    private View mVolumeBrightnessLayout;
    private ImageView mOperationBg;
    private ImageView mOperationPercent;
    private View mLoadingView;
    private LinearLayout mHeaderLayout;
    private TextView mTitleTV;
    private ImageView mPlayIV;

    private Context mCtx;

    private String mTitle;
    private String mPath;
    private LinearLayout mAudioHintImage;
    /**
     * When true, the controller's seek bar is disabled each time the controller is shown.
     */
    private boolean mSeekLimit = false;                     // 是否限制seek
    /**
     * Maximum played seconds from the "playbacklimit" extra; 0 turns the limit off.
     */
    private int mPlaybackLimit = 0;                         // 播放最长时间

    /**
     * Created in startTimer and discarded in stopTimer, so it exists only while the played-time
     * counter should advance.
     */
    private Timer mPlayerTimer = null;
    private TimerTask mPlayedTask = null;

    /**
     * Created on the Activity's thread, so it may touch views; any message hides the
     * volume/brightness overlay, and endGesture sends it with a 500 ms delay.
     */
    private Handler mDismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mVolumeBrightnessLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Receives the timer thread's messages on the main thread, so mPlayedDuration is only changed
     * there and the timer thread never touches views.
     */
    private Handler mPlayedTimerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Counted before the limit check, so the tick also counts when no limit is set.
            mPlayedDuration ++;
            if(mPlaybackLimit == 0){
                return;
            }
            // Uses a strict greater-than: with a limit of 60, the 61st tick ends playback.
            if(mPlayedDuration > mPlaybackLimit){
                endedEvent(false);
            }
        }
    };

    /**
     * 初始化播放组件
     */
    private void initMediaView() {
        // Layouts, ids, drawables and strings are looked up by name in the running app's package;
        // a missing name returns 0, and findViewById then returns null.
        setContentView(getResources().getIdentifier("mediaplayer_videoview","layout",mCtx.getPackageName()));
        mVideoView = (VideoView) findViewById(getResources().getIdentifier("surface_view","id",mCtx.getPackageName()));
        // 屏幕的亮度和音量
        mVolumeBrightnessLayout = findViewById(getResources().getIdentifier("operation_volume_brightness","id",mCtx.getPackageName()));
        mOperationBg = (ImageView) findViewById(getResources().getIdentifier("operation_bg","id",mCtx.getPackageName()));
        mOperationPercent = (ImageView) findViewById(getResources().getIdentifier("operation_percent","id",mCtx.getPackageName()));
        // 加载动画
        mLoadingView= findViewById(getResources().getIdentifier("video_loading","id",mCtx.getPackageName()));
        mHeaderLayout = (LinearLayout) findViewById(getResources().getIdentifier("ll_header","id",mCtx.getPackageName()));
        mTitleTV= (TextView) findViewById(getResources().getIdentifier("tv_title","id",mCtx.getPackageName()));
        mAudioHintImage= (LinearLayout) findViewById(getResources().getIdentifier("ll_mp3_hint","id",mCtx.getPackageName()));
        // mTitle was filled by loadIntent, which must run first; onCreate keeps that order.
        mTitleTV.setText(mTitle);
        mHeaderLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endedEvent(false);
            }
        });
        /** 播放按钮 */
        mPlayIV = (ImageView) findViewById(getResources().getIdentifier("iv_play","id",mCtx.getPackageName()));
        mPlayIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mVideoView != null && !mVideoView.isPlaying()) {
                    startPlayer();
                }
            }
        });
        // The audio hint panel is shown only when StringUtils classifies the path as "mp3".
        if (StringUtils.patternType(mPath).equals("mp3")) {
            mAudioHintImage.setVisibility(View.VISIBLE);
        }
        // 加入播放监听事件
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
        // 获取系统最大音量 AudioManager.STREAM_MUSIC：获取多媒体部分系统最大音量
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 设置播放地址
        if (mPath.startsWith("http:")) {
            // Addresses starting with "http:" go through a parsed Uri; everything else, including
            // "https:" addresses, is passed as a path string.
            mVideoView.setVideoURI(Uri.parse(mPath));
        } else {
            mVideoView.setVideoPath(mPath);
        }
        // The controller gets the same title as the header, so both show the same name.
        mMediaController = new MediaController(this);
        mMediaController.setFileName(mTitle);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();

        // controller显示和隐藏时的事件
        mMediaController.setOnShownListener(new MediaController.OnShownListener() {
            public void onShown() {
                mHeaderLayout.setVisibility(View.VISIBLE);
                // Applied again on every show, so the seek bar stays in the state that mSeekLimit
                // requires.
                mMediaController.setSeekBarStatus(!mSeekLimit);
            }
        });
        mMediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            public void onHidden() {
                mHeaderLayout.setVisibility(View.GONE);
            }
        });

        // Without this detector, mGestureDetector stays null and onTouchEvent skips the swipe
        // controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            mGestureDetector = new GestureDetector(this, new MyGestureListener());
        }

        mVideoView.setOnCustomEventListener(new OnCustomEventListener() {
            @Override
            public int screenModeChanged() {
                // 依次切换缩放模式，到模式2后回到模式0
                mLayout = mVideoView.getScreenMode();
                // Cycles from the view's current mode: 0 to 1, 1 to 2, 2 to 0. mLayout is kept so
                // onConfigurationChanged can apply the same mode again.
                if (mLayout == 2) {
                    mLayout = 0;
                } else {
                    mLayout++;
                }
                if (mVideoView != null) {
                    Log.i("video view mode: %n", mLayout);
                    mVideoView.setVideoLayout(mLayout, 0);
                }
                return mLayout;
            }

            @Override
            public void statusChanged(boolean paused) {
                // A true argument hides the play button. A false argument shows it unless the
                // loading view is on screen, so the button never covers the buffering indicator.
                if (paused) {
                    mPlayIV.setVisibility(View.GONE);
                } else {
                    if (mLoadingView.isShown()) {
                        return;
                    }
                    mPlayIV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean isPlaying() {
        return mVideoView != null && mVideoView.isPlaying();
    }
    /**
     * 是否已完成初始化MediaVitamio
     */
    private boolean isVitamioInited() {
        return Vitamio.isInitialized(this);
    }

    private void loadIntent() {
        Intent intent = getIntent();
        mPath = intent.getStringExtra("path");
        mTitle = intent.getStringExtra("title");
        // With an empty path, the title and options are left unread, and onCreate only shows a
        // toast.
        if (TextUtils.isEmpty(mPath)) {
            return;
        }
        if(TextUtils.isEmpty(mTitle)){
            // When no title is given, the file name of the path is used instead.
            mTitle = StringUtils.getFileNameNoFormat(mPath);
        }
        // 加载参数
        mSeekLimit = intent.getBooleanExtra("seeklimit", false);
        // 指定跳转时间
        seekTime = intent.getLongExtra("seekTo", 0L);
        // 播放最长时间
        mPlaybackLimit = intent.getIntExtra("playbacklimit", 0);
        LogUtil.i("url->" + mPath);
        LogUtil.i("seekTime->" + seekTime);
    }

    /**
     * Read at the end of buffering (702) to decide whether to start the player and timer again.
     */
    private boolean needResume = true;

    /**
     * 滑动改变声音大小
     * @param percent
     */
    private void onVolumeSlide(float percent) {
        // mVolume == -1 marks the first scroll event of a gesture: the volume is read once here,
        // so each later percent applies to that base and not to the previous step.
        if (mVolume == -1) {
            mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mVolume < 0)
                mVolume = 0;
            // 显示
            mOperationBg.setImageResource(getResources().getIdentifier("video_volumn_bg","drawable",mCtx.getPackageName()));
            mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
        }
        // Example: max 15, base 5, percent 0.2 gives (int)3.0 + 5 = 8, and the result is then
        // clamped to 0..max.
        int index = (int) (percent * mMaxVolume) + mVolume;
        if (index > mMaxVolume)
            index = mMaxVolume;
        else if (index < 0)
            index = 0;
        // 变更声音
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // 变更进度条
        ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
        // The bar width scales with the full-width view, so in the example a 300-pixel track gives
        // 300 * 8 / 15 = 160.
        lp.width = findViewById(getResources().getIdentifier("operation_full","id",mCtx.getPackageName())).getLayoutParams().width * index / mMaxVolume;

        mOperationPercent.setLayoutParams(lp);
    }

    /**
     * 滑动改变亮度
     * @param percent
     */
    private void onBrightnessSlide(float percent) {
        // A negative mBrightness marks the first event of a gesture. The window's value is read
        // once, and a value of zero or below (the system default) is treated as 0.5.
        if (mBrightness < 0) {
            mBrightness = getWindow().getAttributes().screenBrightness;
            if (mBrightness <= 0.00f)
                mBrightness = 0.50f;
            if (mBrightness < 0.01f)
                mBrightness = 0.01f;
            // 显示
            mOperationBg.setImageResource(getResources().getIdentifier("video_brightness_bg","drawable",mCtx.getPackageName()));
            mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        // Offsets from the gesture's base value, then clamps to 0.01..1.0. For example, 0.5 + 0.3
        // gives 0.8, and the bar is 80% of the full width.
        lpa.screenBrightness = mBrightness + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        getWindow().setAttributes(lpa);
        // 变更进度条
        ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
        lp.width = (int) (findViewById(getResources().getIdentifier("operation_full","id",mCtx.getPackageName())).getLayoutParams().width * lpa.screenBrightness);

        mOperationPercent.setLayoutParams(lp);
    }

    /**
     * 指定跳转时间,当该地址需跳转时间时调用
     * @param seektime
     */
    private void seekTo(long seektime) {
        // Only positive times are used, and seekTime is cleared afterwards so the same jump is not
        // repeated.
        if (mVideoView != null && seektime > 0) {
            mVideoView.seekTo(seektime);
            seekTime = 0;
        }
    }

    private void startPlayer() {
        if (mVideoView != null) {
            mVideoView.start();
            // The played-time counter starts only through here, so any path that resumes playback
            // must call startPlayer to keep counting.
            startTimer();
        }
    }

    private void startTimer(){
        if(mPlayerTimer == null) {
            mPlayerTimer = new Timer(true);
        }
        // Cancels the previous task, so a repeated start does not leave two tasks ticking on the
        // same timer.
        if(mPlayedTask != null){
            mPlayedTask.cancel();
        }
        mPlayedTask = new TimerTask() {
            @Override
            public void run() {
                mPlayedTimerHandler.sendEmptyMessage(0);
            }
        };
        // The first tick runs at once with no delay, so each start adds one second straight away.
        mPlayerTimer.schedule(mPlayedTask, 0, 1000);
    }

    private void stopPlayer() {
        if (mVideoView != null) {
            mVideoView.pause();
            stopTimer();
        }
    }

    private void stopTimer(){
        if(mPlayerTimer != null){
            // Cancelling the Timer also drops its scheduled task, and nulling it makes startTimer
            // create a new one.
            mPlayerTimer.cancel();
            mPlayerTimer = null;
        }
        if(mPlayedTask != null){
            mPlayedTask = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Natural completion is the only path that reports "ended" as true.
        endedEvent(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mVideoView != null) {
            // Applies the saved scaling mode again after a configuration change.
            mVideoView.setVideoLayout(mLayout, 0);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is fixed to landscape. The gesture regions and brightness math use the
        // current display size.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mCtx = this;
        loadIntent();
        if (TextUtils.isEmpty(mPath)) {
            Toast.makeText(this, getResources().getIdentifier("video_error_url_null","string",mCtx.getPackageName()), Toast.LENGTH_SHORT).show();
            return;
        } else if (isVitamioInited()) {
            // If Vitamio is not initialized, no view is built and mVideoView stays null, which is
            // why most methods check it before use.
            initMediaView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Stops playback when the Activity is destroyed, after the system's own teardown.
            mVideoView.stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int strId = 0;
        // 200: 不支持渐进式播放
        if (what == 200) {
            // Error code 200 gets the progressive-playback message; every other code gets the
            // generic one.
            strId = getResources().getIdentifier("vitamio_videoview_error_text_invalid_progressive_playback","string",mCtx.getPackageName());
        } else {
            strId = getResources().getIdentifier("vitamio_videoview_error_text_unknown","string",mCtx.getPackageName());
        }
        // The dialog cannot be cancelled, so its button, which calls endedEvent(false), is the
        // only way out of this state.
        new AlertDialog.Builder(mCtx)
                .setTitle(getResources().getIdentifier("vitamio_videoview_error_title","string",mCtx.getPackageName()))
                .setMessage(strId)
                .setPositiveButton(getResources().getIdentifier("vitamio_videoview_error_button","string",mCtx.getPackageName()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                endedEvent(false);
                            }
                        }).setCancelable(false).show();
        // Returning true marks the error as handled by this listener.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case 701: // 开始缓冲
                if(isPlaying()){
                    // Pauses the player and timer while buffering, so buffering time is not
                    // counted as played.
                    stopPlayer();
                    needResume = true;
                }
                if (mPlayIV.isShown()) {
                    mPlayIV.setVisibility(View.GONE);
                }
                mLoadingView.setVisibility(View.VISIBLE);
                break;
            case 702: // 缓冲结束
                // At the end of buffering the player and timer are started again, and the loading
                // view is hidden.
                if(needResume) {
                    startPlayer();
                }
                mLoadingView.setVisibility(View.GONE);
                break;
            case 901: // 下载速率变化
                LogUtil.d("download rate: " +  extra);
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled; key repeats fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            endedEvent(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing also stops the timer. onResume does not restart it, so counting waits for the
        // next startPlayer call.
        if (mVideoView != null) {
            stopPlayer();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 如果需要指定开始时间，则在此处设置
        if (seekTime > 0 && mVideoView.getDuration() > 0) {
            // Shown before the jump, so the user sees the controller at the moment it moves.
            mMediaController.show();
            // Computes duration / (duration / 1000) * seekTime. Example: 120000 * 30 / 120 =
            // 30000, so a seekTime of 30 jumps 30000 units in.
            long duration = mVideoView.getDuration() * seekTime / (mVideoView.getDuration() / 1000);
            mVideoView.seekTo(duration);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // Resumes the VideoView only; the timer stays off until startPlayer runs.
            mVideoView.resume();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 触屏事件
        if (mGestureDetector == null)
            return super.onTouchEvent(event);
        // Events the detector consumes stop here. Only an unconsumed ACTION_UP reaches endGesture.
        if (mGestureDetector.onTouchEvent(event))
            return true;
        // 滤除触屏时的抬起事件，以此避免当触屏滑动调节 亮度、音量后再显示MediaController
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // Resets the swipe state and schedules the overlay to hide.
            endGesture();
        }

        return super.onTouchEvent(event);
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are reported as handled and do nothing else.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 is the gesture's down event, so every scroll event measures from where the finger
            // first touched.
            float mOldX = e1.getX(), mOldY = e1.getY();
            int y = (int) e2.getRawY();
            Display disp = getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();

            // Only touches that start in the right fifth (volume) or the left fifth (brightness)
            // act. On a 1920-pixel width, that means x > 1536 or x < 384, and an upward swipe
            // gives a positive percent.
            if (mOldX > windowWidth * 4.0 / 5)// 右边滑动
                onVolumeSlide((mOldY - y) / windowHeight);
            else if (mOldX < windowWidth / 5.0)// 左边滑动
                onBrightnessSlide((mOldY - y) / windowHeight);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    private void endGesture() {
        // Restoring the -1 sentinels makes the next gesture read the current volume and brightness
        // again.
        mVolume = -1;
        mBrightness = -1f;
        // Removes any pending hide first, so the overlay always disappears 500 ms after the last
        // lift.
        mDismissHandler.removeMessages(0);
        mDismissHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * 播放结束，返回播放信息并关闭页面
     */
    private void endedEvent(boolean ended){
        // Stopped first, so no tick changes mPlayedDuration while the result is being built.
        stopTimer();
        Intent intent = new Intent();
        intent.putExtra("ended", ended);
        LogUtil.d("play duration: " + mPlayedDuration);
        // Length in player time divided by 1000; 0 when there is no view.
        long duration = mVideoView != null ? mVideoView.getDuration() /1000 : 0;
        // Clamping runs only when the length is known. For example, 125 played seconds against a
        // 120-second length are reported as 120.
        if(duration > 0){
            if(mPlayedDuration > duration){
                mPlayedDuration = duration;
            }
        }

        intent.putExtra("playTime", mPlayedDuration);

        intent.putExtra("currentTime", mVideoView != null ? mVideoView.getCurrentPosition() /1000 : 0);
        LogUtil.d("play currentTime: " + (mVideoView != null ? mVideoView.getCurrentPosition() / 1000 : 0));

        intent.putExtra("duration", mVideoView != null ? mVideoView.getDuration()/1000 : 0);
        LogUtil.d("duration: " + (mVideoView != null ? mVideoView.getDuration() / 1000 : 0));

        // Reports only whether a limit was set, not its value.
        intent.putExtra("playbackLimit", mPlaybackLimit!=0);
        // The caller tells this result apart by code 4096. finish() then closes the Activity,
        // which triggers onPause and onDestroy.
        setResult(4096, intent);
        finish();
    }

}
