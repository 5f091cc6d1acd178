package com.obteria.macyandlarry.webview.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.school.SchoolApi;
import com.obteria.macyandlarry.convert.UploadResultParser;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.UploadResultEntity;
import com.obteria.macyandlarry.pojo.ResFileEntity;
import com.obteria.macyandlarry.util.AudioPlayUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.MediaRecorderUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.audiorecord.RecordFileUtil;
import com.obteria.macyandlarry.util.cache.AudioCacheUtil;
import com.obteria.macyandlarry.util.cache.BaseStatusListener;
import com.obteria.macyandlarry.webview.entity.WidgetEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements BaseStatusListener so that AudioPlayUtil can call back onSuccess or onError when a
 * clip ends or fails. Both resetPlayer and playAudio register this object as the player's
 * listener.
 */
public class RecordPopupWindowUtil2 implements BaseStatusListener {

    /**
     * Minimum gap between two accepted taps on the recording start/stop button. A tap that comes
     * within 2000 ms of the last accepted one is ignored, so a double tap cannot start and then at
     * once stop the recorder.
     */
    private static final int CLICK_INTERVAL_MILLIS = 2000;

    private WidgetEventListener listener;
    private Context context;
    /**
     * Holds the main popup, which is type 0 or type 2. switchPopup sets it to null, and show2
     * creates it again.
     */
    private PopupWindow mainPopup;
    /**
     * Holds the type 14 chooser. The dismiss listener of that chooser can reopen the main popup.
     */
    private PopupWindow recordTypePopup;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs this object, and
     * that thread must have a Looper. recordTimerTask, progressTask and playNextTask are all
     * posted here, and removeCallbacks cancels them by identity.
     */
    Handler handler = new Handler();

    /**
     * True after refreshUi has shown the playback bar and false after it has shown the score
     * panel. In record mode the takes are merged and the counter keeps running across takes;
     * otherwise each take is uploaded at once and the counter starts again from zero.
     */
    private boolean recordMode = true;

    private TextView countBadgeText;
    private ImageButton playButton;

    private LinearLayout progressLayout;
    private TextView playTimeText;
    private SeekBar progressBar;

    /**
     * Seconds shown on the recording timer. resetRecordState, stopRecording and the close
     * confirmation set it back to zero.
     */
    private int elapsedSeconds = 0;
    /**
     * Whether the bar is playing. togglePlay flips it, and resetPlayer clears it.
     */
    private boolean playing = false;
    /**
     * Last positive playback position in milliseconds, taken from updateProgress. togglePlay
     * resumes only when this value is above zero.
     */
    private int playPosition = 0;

    /**
     * Clips parsed from audioSource. setupAudio replaces the list when the source is non-empty and
     * clears it when the source is empty.
     */
    private List<ResFileEntity> audioFiles = new ArrayList<ResFileEntity>();
    /**
     * Starts at 180 seconds. initRecorder raises it to 1800 in record mode.
     */
    private int maxRecordSeconds = 3 * 60;

    /**
     * Each run writes the current count as text through StringUtil, then adds one and posts itself
     * again one second later, but only while the count is at most maxRecordSeconds. With the 180
     * limit it shows 0 through 180, which is 181 ticks, and then stops posting itself. The
     * recorder's stop and over callbacks remove it earlier.
     */
    Runnable recordTimerTask = new Runnable() {
        @Override
        public void run() {
            if (elapsedSeconds <= maxRecordSeconds) {
                String timeValue = StringUtil.getHMSTime(elapsedSeconds);
                setTimeText(timeValue);
                elapsedSeconds++;
                handler.postDelayed(recordTimerTask, 1000);
            }
        }
    };

    /**
     * Kept so that restorePopup and the chooser's dismiss listener can reopen the bar with the
     * same clips.
     */
    private String audioSource;
    private boolean showProgress = false;
    /**
     * Mode 0 also sends WDGE_BEISONG with 1 when a take starts and with 2 when it stops or closes.
     */
    private int playMode = 0; // 0: 背诵, 1:朗读

    /**
     * Holds the record popup, which is type 11 or type 13. It is kept apart from mainPopup, so
     * show2 and restorePopup can tell whether a record panel is open.
     */
    private PopupWindow recordPopup;
    private ImageButton readWordButton;
    private MediaRecorderUtil recorder;
    private AudioPlayUtil audioPlayer;
    /**
     * Index in audioFiles of the clip the bar plays. onSuccess moves it forward, and resetPlayer
     * sets it back to 0.
     */
    private int playIndex = 0;
    /**
     * Shows which score-panel button started playback: 0 is the reference clip and 1 is the user's
     * own recording. onSuccess uses it to reset the right icon.
     */
    private int playingTarget = 0;
    /**
     * Type of the popup shown most recently. refreshUi, stopPlayback, onSuccess and
     * onRecorderError each branch on it.
     */
    private int currentType = 0;
    private ImageButton listenButton;
    private ImageButton myRecordButton;

    private TextView scoreText;

    private View triangleBackground;

    private RelativeLayout scoreLayout;

    private ImageButton recordActionButton;

    /**
     * In record mode it collects the take files. After each take it is cut back to the one merged
     * file, so the next take is appended to that file.
     */
    private List<String> recordPaths;
    private ImageButton recordPlayButton;

    /**
     * True when audioFiles has zero or one entry. It chooses between a "current/total" time text
     * and a "clip i/N" counter.
     */
    private boolean singleAudio = true;
    private ImageButton recordConfirmButton;

    /**
     * Set before the chooser is dismissed by a choice or by dismissAll. This keeps the dismiss
     * listener from reopening the bar.
     */
    private boolean typeChosen = false;
    /**
     * True while the user drags the seek bar. updateProgress leaves the bar alone during that
     * time.
     */
    private boolean seeking = false;

    private AlertDialog closeDialog;

    /**
     * The context is cast to Activity and to BaseActivity in other methods, for window dimming,
     * runOnUiThread and progress dialogs, so it must be a BaseActivity.
     */
    public RecordPopupWindowUtil2(Context context, WidgetEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds a PopupWindow around the content view for the given type and shows it at once. When
     * attachView is null it returns null and shows nothing. Types 0, 2, 11 and 13 are full-width
     * bars at the bottom center that cannot take focus, so the page beneath them stays
     * interactive. Type 14 takes focus, closes on an outside touch, sits at bottom-left offset
     * (20, 300) and dims the window. Any other type is returned without being shown.
     */
    private PopupWindow createPopup(Context context, final View attachView, int type) {
        if (attachView != null) {
            PopupWindow popup = new PopupWindow();
            // createContentView runs before the popup is shown, and it overwrites the widget
            // fields, so those fields then point at this new popup's views.
            popup.setContentView(createContentView(context, attachView, type));
            popup.setTouchable(true);
            popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            switch (type) {
                case 0:
                case 2:
                    popup.setWidth(WindowManager.LayoutParams.FILL_PARENT);
                    popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    popup.setFocusable(false);
                    popup.setOutsideTouchable(false);
                    popup.showAtLocation(attachView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case 14:
                    popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                    popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    popup.setFocusable(true);
                    popup.setOutsideTouchable(true);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            setWindowAlpha(1.0f);
                            // Both choice buttons and dismissAll set typeChosen before dismissing.
                            // A dismissal without a choice, such as an outside touch or back,
                            // brings the playback bar back with the previous audio settings.
                            if (!typeChosen) {
                                // Turns the boolean back into the numeric flag that show2 expects,
                                // where any nonzero value means the progress row is shown.
                                int showFlag = 0;
                                if (showProgress) showFlag = 1;
                                show2(attachView, 0, showFlag, audioSource, countBadge);
                            }

                            // Cleared after each dismissal, so the next opening of the chooser
                            // starts with no choice made.
                            typeChosen = false;
                        }

                    });
                    // Dims the host window to half alpha. The dismiss listener above sets it back
                    // to 1.0.
                    setWindowAlpha(0.5f);
                    popup.showAtLocation(attachView, Gravity.BOTTOM | Gravity.LEFT, 20, 300);
                    break;
                case 13:
                case 11:
                    popup.setWidth(WindowManager.LayoutParams.FILL_PARENT);
                    popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    popup.setFocusable(false);
                    popup.setOutsideTouchable(false);
                    popup.showAtLocation(attachView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                default:
                    break;
            }

            return popup;
        }
        return null;
    }

    /**
     * Stores the settings passed to show2. A non-empty source replaces audioFiles with the parsed
     * list and starts again at clip 0, and an empty or null source clears the list. For example, a
     * source that parses to three entries gives singleAudio false, and the bar later shows "1/3".
     * One entry or none gives singleAudio true.
     */
    private void setupAudio(int type, int showFlag, String audioSource, int countBadge) {
        currentType = type;
        showProgress = (showFlag == 0) ? false : true;
        if (!TextUtils.isEmpty(audioSource)) {
            this.audioSource = audioSource;
            audioFiles = new AudioCacheUtil().audioUrlParser(audioSource);
            playIndex = 0;
        } else {
            this.audioSource = null;
            audioFiles.clear();
        }
        singleAudio = audioFiles.size() > 1 ? false : true;
        this.countBadge = countBadge;
    }

    /**
     * recordTimeText belongs to the recording or score panel built most recently, and it is null
     * before either one exists.
     */
    private void setTimeText(String time) {
        if (recordTimeText != null) {
            recordTimeText.setText(time);
        }
    }

    private interface ConfirmCallback {
        void confirm();
    }

    /**
     * Shows a two-button dialog. The positive button runs the callback, and the negative button
     * only closes the dialog. The dialog is kept in closeDialog so that dismissAll can close it
     * too.
     */
    private void showCloseConfirm(Context context, final ConfirmCallback callback) {
        closeDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("关闭后录音文件将被删除，请确认是否关闭？")
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.confirm();
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialog.dismiss();
                    }
                }).create();
        closeDialog.show();
    }

    /**
     * Reports the measured height of the popup content to the listener as WDGE_GET_DIALOGSIZE. It
     * waits for the next pre-draw pass, because just after showAtLocation the view may not be
     * measured yet. The listener removes itself, so each call reports only once, and returning
     * true lets that frame draw.
     */
    private void notifyDialogSize(final View contentView) {
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = contentView.getMeasuredHeight();
                LogUtil.v("Dialog height: " + height);
                notifyEvent(WidgetEvent.WDGE_GET_DIALOGSIZE, height);
                return true;
            }
        });
    }

    /**
     * Used only for the type 14 chooser. Any earlier chooser is closed first, so only one is open
     * at a time.
     */
    private void showPopup(View attachView, int type) {
        if (recordTypePopup != null) {
            recordTypePopup.dismiss();
            recordTypePopup = null;
        }
        recordTypePopup = createPopup(context, attachView, type);
    }

    /**
     * Creates a new MediaRecorderUtil and wires its callbacks to the shared timer, the buttons and
     * recordDescription. The recording panel passes a null recordView, and the score panel passes
     * its read-word button. The value of recordMode at the time of the call decides between the
     * 30-minute limit with an empty recordPaths and a full reset of the record state.
     */
    private void initRecorder(final View attachView, View recordView) {
        recorder = new MediaRecorderUtil(context, recordView);
        recorder.setRecordType(0);
        recorder.setListener(new MediaRecorderUtil.OnMediaRecorderUtilListener() {
            @Override
            public void onRecorderStart() {
                // Stops any playing clip and resets the listen icon before the timer starts.
                if (audioPlayer != null) {
                    audioPlayer.stopMusic();
                }
                if (listenButton != null) {
                    listenButton.setImageResource(R.drawable.selecter_listen_action);
                }

                // post with no delay makes the first tick show the current count at once. In
                // record mode that count carries on from the earlier takes.
                handler.post(recordTimerTask);
            }

            @Override
            public void onRecorderStop() {
                // In record mode the count is kept, so the next take goes on from the running
                // total.
                if (!recordMode) {
                    elapsedSeconds = 0;
                }
                handler.removeCallbacks(recordTimerTask);
                if (recordConfirmButton != null) {
                    recordConfirmButton.setEnabled(true);
                }
            }

            @Override
            public void onRecorderError(int what) {
                // Only the recording panel (type 11) has a start/stop button and a confirm button
                // to restore after an error.
                if (11 == currentType) {
                    if (recordActionButton != null && recordConfirmButton != null) {
                        recordActionButton.setImageResource(R.drawable.selecter_record_big_action);
                        recordConfirmButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onRecorderOver(AttachDescription recordDescription) {
                handler.removeCallbacks(recordTimerTask);
                if (!recordMode) {
                    elapsedSeconds = 0;
                }
                if (recordDescription != null) {
                    RecordPopupWindowUtil2.this.recordDescription = recordDescription;
                    Log.e("RecordPopupWindowUtil", recordDescription.getDuration());
                    if (recordMode) {
                        recordPaths.add(RecordPopupWindowUtil2.this.recordDescription.source_url);
                        File mergeFile = RecordFileUtil.mergeARMFiles(context, recordPaths);
                        if (mergeFile != null && mergeFile.exists()) {
                            RecordPopupWindowUtil2.this.recordDescription.source_url = mergeFile.getAbsolutePath();
                            RecordPopupWindowUtil2.this.recordDescription.duration = Long.toString(elapsedSeconds);

                            recordPaths.clear();
                            recordPaths.add(mergeFile.getAbsolutePath());
                        }
                    } else {
                        uploadFile(attachView, RecordPopupWindowUtil2.this.recordDescription.source_url);
                    }
                    // A take now exists, so the own-recording play button on the score panel
                    // becomes usable.
                    if (myRecordButton != null) {
                        myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
                        myRecordButton.setEnabled(true);
                    }
                    if (recordConfirmButton != null) {
                        recordConfirmButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onVoiceChanged() {
            }
        });
        recorder.setRecordBtnLitener(new MediaRecorderUtil.OnRecordBtnListener() {

            @Override
            public void onActionUp() {
            }

            @Override
            public void onActionNormal() {
            }

            @Override
            public void onActionMove() {
            }

        });

        // Record mode allows 30 minutes and starts with an empty segment list. Score mode clears
        // the counter, the description and the segments.
        if (recordMode) {
            maxRecordSeconds = 30 * 60;
            recorder.setRecordMaxTime(maxRecordSeconds);
            if (recordPaths == null) {
                recordPaths = new ArrayList<String>();
            } else {
                recordPaths.clear();
            }
        } else {
            resetRecordState();
        }
    }

    /**
     * Shows a progress dialog, then posts the file as the multipart field "filename" through
     * SchoolApi. A reply whose parsed issuc is 1 sends the server file name to the listener as
     * WDGE_UPLOAD_OK and calls restorePopup, which returns to the bar only when a record popup is
     * open. Any other reply shows its message, or a fixed text when it cannot be parsed. The
     * progress dialog is closed on every outcome, including an exception thrown while the request
     * is being built.
     */
    private void uploadFile(final View attachView, String filePath) {
        ((BaseActivity) context).showProgressDialog6(null, "正在上传...", null);

        try {
            File file = new File(filePath);
            Map<String, File> filesMap = new ArrayMap<String, File>();
            filesMap.put("filename", file);

            SchoolApi.uploadEnglishRecord(null, null, filesMap, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    ((BaseActivity) context).dismissProgressDialog2();
                    UploadResultParser parser = new UploadResultParser();
                    UploadResultEntity result = parser.parse(response);
                    if (result != null && result.issuc == 1) {
                        notifyEvent(WidgetEvent.WDGE_UPLOAD_OK, result.filename);
                        restorePopup(attachView, 0);
                    } else {
                        String tips = (result != null) ? result.getMsg() : "上传失败";
                        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ((BaseActivity) context).dismissProgressDialog2();
                    Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ((BaseActivity) context).dismissProgressDialog2();
            // The exception is wrapped in a VolleyError only to reuse its message for the toast.
            Toast.makeText(context, new VolleyError(e).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null listener makes every event a no-op.
     */
    private void notifyEvent(WidgetEvent event, Object result) {
        if (listener != null) {
            listener.onWidgetEvent(event, result);
        }
    }

    /**
     * Does nothing until resetPlayer has created audioPlayer. Each call posts progressTask, which
     * keeps posting itself, so only removeTasks stops that loop.
     */
    private void playAudio(String url, ImageButton playButton) {
        if (audioPlayer != null) {
            audioPlayer.playMusic(url, playButton);
            audioPlayer.setStatusListener(this);
            if (handler != null) {
                handler.post(progressTask);
            }
        }
    }

    /**
     * Stops playback, or creates the player on first use, and then moves the bar back to the first
     * clip at position 0. It cancels the progress and next-clip tasks and empties the seek bar.
     * Passing true rewrites the time text from scratch, and passing false keeps a single clip's
     * total duration (see resetProgressText).
     */
    private void resetPlayer(boolean isUpdateUI) {
        if (audioPlayer != null) {
            audioPlayer.stopMusic();
        } else {
            audioPlayer = new AudioPlayUtil(context);
            audioPlayer.setStatusListener(this);
        }
        playing = false;
        playPosition = 0;
        playIndex = 0;

        try {
            if (playButton != null) {
                playButton.setImageResource(R.drawable.selecter_play_action);
            }
            removeTasks();
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setMax(0);
            }
            resetProgressText(isUpdateUI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout for the type, binds its listeners and stores widget references in fields
     * that other methods share. Each call overwrites the fields for its type, so they refer to the
     * panel of that kind built most recently. Types 11 and 13 inflate the same layout and switch
     * sections on or off. Types 11 and 2 each build a new recorder, and unknown types return null.
     */
    private View createContentView(final Context context, final View attachView, final int type) {
        View contentView = null;

        switch (type) {
            case 0: // playback bar
                contentView = LayoutInflater.from(context).inflate(R.layout.widget_record_play_layout, null);
                contentView.findViewById(R.id.ib_record_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopup(attachView, 14);
                    }
                });
                contentView.findViewById(R.id.ib_list_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Stops and resets playback before it reports WDGE_PAIHANGBANG to the
                        // listener.
                        resetPlayer(false);
                        notifyEvent(WidgetEvent.WDGE_PAIHANGBANG, null);
                    }
                });
                countBadgeText = (TextView) contentView.findViewById(R.id.tv_list_number);
                playButton = (ImageButton) contentView.findViewById(R.id.ib_play_action);
                playButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passes the state from before the tap. togglePlay pauses when it was
                        // playing and starts or resumes when it was not.
                        togglePlay(playing);
                    }
                });
                progressLayout = (LinearLayout) contentView.findViewById(R.id.rl_progress_style2);
                playTimeText = (TextView) contentView.findViewById(R.id.tv_progress_text);
                progressBar = (SeekBar) contentView.findViewById(R.id.pb_progress_time);
                break;
            case 11: // recording
                contentView = LayoutInflater.from(context).inflate(R.layout.widget_recording_layout, null);
                contentView.findViewById(R.id.ll_record_ok).setVisibility(View.GONE);
                contentView.findViewById(R.id.rl_progress_style1).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.ll_record_action).setVisibility(View.VISIBLE);
                recordActionButton = (ImageButton) contentView.findViewById(R.id.ib_record_action);
                recordActionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Example: a tap at 10000 ms is accepted. A tap at 11500 ms is only 1500
                        // ms later, which is under 2000, so it is dropped. A tap at 12000 ms is
                        // accepted.
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastClickTime < CLICK_INTERVAL_MILLIS) {
                            return;
                        }
                        lastClickTime = currentTime;
                        if (recorder != null) {
                            // Confirm is enabled only while no take is running, so the user cannot
                            // move to the finished panel in the middle of a take.
                            if (recorder.isRecordering()) {
                                recordActionButton.setImageResource(R.drawable.selecter_record_big_action);
                                recorder.stopRecorderAction();
                                if (0 == playMode) {
                                    notifyEvent(WidgetEvent.WDGE_BEISONG, 2);
                                }
                                recordConfirmButton.setEnabled(true);
                            } else {
                                recordActionButton.setImageResource(R.drawable.selecter_pause_action);
                                recorder.startRecordAction();
                                if (0 == playMode) {
                                    notifyEvent(WidgetEvent.WDGE_BEISONG, 1);
                                }
                                recordConfirmButton.setEnabled(false);
                            }
                        } else {
                            LogUtil.e("record isn't prepared!");
                        }
                    }
                });
                contentView.findViewById(R.id.ib_close_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showCloseConfirm(context, new ConfirmCallback() {

                            @Override
                            public void confirm() {
                                // Confirming the close stops any take, clears the timer and the
                                // description, and goes back to the bar.
                                if (recorder != null) {
                                    recorder.stopRecorderAction();
                                }
                                handler.removeCallbacks(recordTimerTask);
                                elapsedSeconds = 0;
                                recordDescription = null;
                                restorePopup(attachView, 0);
                                if (0 == playMode) {
                                    notifyEvent(WidgetEvent.WDGE_BEISONG, 2);
                                }
                            }
                        });
                    }
                });
                recordConfirmButton = (ImageButton) contentView.findViewById(R.id.ib_record_confirm);
                recordConfirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A path exists only after onRecorderOver has delivered a take, so confirm
                        // is refused until at least one take has finished.
                        if (!TextUtils.isEmpty(getRecordPath())) {
                            if (0 == playMode) {
                                notifyEvent(WidgetEvent.WDGE_BEISONG, 2);
                            }
                            switchPopup(attachView, 13);
                        } else {
                            Toast.makeText(context, "缺少录音文件", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                recordConfirmButton.setEnabled(false);
                recordTimeText = (TextView) contentView.findViewById(R.id.tv_progress_text);
                initRecorder(attachView, null);
                break;
            case 2: // score
                contentView = LayoutInflater.from(context).inflate(R.layout.widget_score_layout, null);
                readWordButton = (ImageButton) contentView.findViewById(R.id.ib_read_word);
                recordTimeText = (TextView) contentView.findViewById(R.id.tv_progress_style1);
                // The same view as readWordButton. It is passed to the recorder as its recordView.
                View readWordView = (View) contentView.findViewById(R.id.ib_read_word);
                listenButton = (ImageButton) contentView.findViewById(R.id.ib_listen_record);
                listenButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // When the player holds a different URL and is playing, the own recording
                        // is stopped first and its icon reset, which leaves isPlaying false. The
                        // same player then toggles: a playing clip is stopped; otherwise the first
                        // clip starts, and playingTarget 0 marks it for onSuccess.
                        final String resourceUrl = getAudioUrl(type);
                        if (!TextUtils.isEmpty(resourceUrl)) {
                            if (!resourceUrl.equals(audioPlayer.getPlayUrl())) {
                                if (audioPlayer.isPlaying()) {
                                    audioPlayer.stopMusic();
                                    myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
                                }
                            }
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.stopMusic();
                                listenButton.setImageResource(R.drawable.selecter_listen_action);
                            } else {
                                playAudio(getAudioUrl(type), null);
                                listenButton.setImageResource(R.drawable.selecter_pause_small_action);
                                playingTarget = 0;
                            }
                        } else {
                            Toast.makeText(RecordPopupWindowUtil2.this.context, "未找到音频文件", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                myRecordButton = (ImageButton) contentView.findViewById(R.id.ib_my_record);
                myRecordButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Mirrors the listen button. It stops the reference clip if that clip is
                        // playing, then toggles the user's own take and sets playingTarget to 1.
                        final String recordPath = getRecordPath();
                        if (!TextUtils.isEmpty(recordPath)) {
                            if (!recordPath.equals(audioPlayer.getPlayUrl())) {
                                if (audioPlayer.isPlaying()) {
                                    audioPlayer.stopMusic();
                                    listenButton.setImageResource(R.drawable.selecter_listen_action);
                                }
                            }
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.stopMusic();
                                myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
                            } else {
                                playAudio(getRecordPath(), null);
                                myRecordButton.setImageResource(R.drawable.selecter_pause_small_action);
                                playingTarget = 1;
                            }
                        } else {
                            Toast.makeText(RecordPopupWindowUtil2.this.context, "未找到录音文件", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                initRecorder(attachView, readWordView);
                scoreLayout = (RelativeLayout) contentView.findViewById(R.id.rl_score_layout);
                triangleBackground = (View) contentView.findViewById(R.id.v_bg_triangle);
                scoreText = (TextView) contentView.findViewById(R.id.tv_score_content);
                break;
            case 13: // recording finished, upload or replay
                contentView = LayoutInflater.from(context).inflate(R.layout.widget_recording_layout, null);
                contentView.findViewById(R.id.ll_record_ok).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.rl_progress_style1).setVisibility(View.GONE);
                contentView.findViewById(R.id.ll_record_action).setVisibility(View.GONE);
                contentView.findViewById(R.id.btn_upload_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uploads the take path that confirm checked to be non-empty.
                        uploadFile(attachView, getRecordPath());
                    }
                });
                recordPlayButton = (ImageButton) contentView.findViewById(R.id.ib_record_play_action);
                recordPlayButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles replay of the take. The player exists because switchPopup called
                        // resetPlayer before it built this panel.
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.stopMusic();
                            recordPlayButton.setImageResource(R.drawable.selecter_play_action);
                        } else {
                            playAudio(getRecordPath(), null);
                            recordPlayButton.setImageResource(R.drawable.selecter_pause_action);
                        }
                    }
                });
                contentView.findViewById(R.id.tv_close_widget).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        restorePopup(attachView, 0);
                    }
                });
                break;
            case 14: // record type choice
                contentView = LayoutInflater.from(context).inflate(R.layout.widget_recordtype_layout, null);
                // Cleared each time the chooser is built, so a dismissal without a choice reopens
                // the bar.
                typeChosen = false;
                contentView.findViewById(R.id.tv_beisong_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Set before dismiss, so the dismiss listener sees that a choice was made
                        // and does not reopen the bar.
                        typeChosen = true;
                        recordTypePopup.dismiss();

                        playMode = 0;
                        // Each new recording session starts with no takes and a zero counter.
                        resetRecordState();
                        notifyEvent(WidgetEvent.WDGE_BEISONG, 2);
                        switchPopup(attachView, 11);
                    }
                });
                contentView.findViewById(R.id.tv_langdu_action).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        typeChosen = true;
                        recordTypePopup.dismiss();

                        playMode = 1;
                        resetRecordState();
                        notifyEvent(WidgetEvent.WDGE_LANGDU, 2);
                        switchPopup(attachView, 11);
                    }
                });
                break;
            default:
                break;
        }

        return contentView;
    }

    /**
     * Only the score panel has a reference clip, and that clip is the first entry of audioFiles.
     * Other types, or an empty list, give null.
     */
    private String getAudioUrl(final int type) {
        if (2 == type) {
            if (audioFiles != null && audioFiles.size() > 0) {
                return audioFiles.get(0).url;
            }
        }
        return null;
    }

    /**
     * Sets the alpha on the window attributes of the host Activity. A value of 0.5 dims the
     * window, and 1.0 restores it.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(lp);
    }

    /**
     * Moves to a record popup type (11 or 13). It closes the previous record popup and the main
     * popup and stops playback, then shows the new popup in recordPopup. currentType is set first,
     * so callbacks during creation already see the new type.
     */
    private void switchPopup(View attachView, int type) {
        currentType = type;
        if (recordPopup != null) {
            recordPopup.dismiss();
            recordPopup = null;
        }
        if (mainPopup != null) {
            mainPopup.dismiss();
            mainPopup = null;
        }
        // Also makes sure audioPlayer exists before the replay button of type 13 uses it.
        resetPlayer(true);

        recordPopup = createPopup(context, attachView, type);
    }

    private void setSeekEnabled(boolean enabled) {
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
    }

    /**
     * Formats a millisecond count with the "mm:ss" pattern through a Date, in the default time
     * zone. If formatting throws, it falls back to whole seconds, so 83000 becomes "83".
     */
    private String formatTime(final int milSec) {
        String time = "";
        try {
            Date date = new Date(milSec);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
            time = simpleDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            time = String.valueOf((int)(milSec / 1000));
        }
        return time;
    }

    /**
     * Acts only when a record popup is open. It closes that popup and reopens the main popup
     * through show2 with the saved audioSource, showProgress and countBadge.
     */
    private void restorePopup(View attachView, int type) {
        if (recordPopup != null) {
            recordPopup.dismiss();
            recordPopup = null;
            currentType = type;
            int showFlag = (showProgress) ? 1 : 0;
            show2(attachView, currentType, showFlag, audioSource, countBadge);
        }
    }

    /**
     * isPlaying is the state before the tap. The seek bar is enabled only while playback runs.
     * Resume is used only when the player is prepared and playPosition is positive; otherwise clip
     * playIndex starts from the beginning. The flag then flips to the new state.
     */
    private void togglePlay(boolean isPlaying) {
        removeTasks();
        setSeekEnabled(!isPlaying);
        if (playButton != null && playButton.isShown()) {
            int imageId = isPlaying ? R.drawable.selecter_play_action : R.drawable.selecter_pause_action;
            playButton.setImageResource(imageId);
        }

        if (isPlaying) {
            if (audioPlayer != null) {
                audioPlayer.pauseMusic();
            }
        } else {
            if (audioPlayer != null && audioPlayer.isPrepared() && playPosition > 0) {
                audioPlayer.resumeMusic();
                handler.post(progressTask);
            } else {
                // The bar's play button is enabled only when audioFiles is non-empty. That keeps
                // playIndex in range when the button reaches this line.
                playAudio(audioFiles.get(playIndex).url, null);
            }
        }

        playing = !isPlaying;
    }

    /**
     * Returns early when the bar widgets are missing. For one clip, passing true gives
     * "00:00/00:00", and passing false keeps the text after "/", so "02:15/03:40" becomes
     * "00:00/03:40". For several clips both give "1/N".
     */
    private void resetProgressText(boolean isUpdateUI) {
        if (progressBar == null || playTimeText == null) return;
        playPosition = 0;
        progressBar.setProgress(0);
        String text = "00:00/00:00";

        if (isUpdateUI) {
            if (singleAudio) {
                text = "00:00/00:00";
            } else {
                if (audioFiles == null) return;
                text = "1/" + audioFiles.size();
            }
        } else {
            if (singleAudio) {
                // When the text has no "/", indexOf returns -1, so the substring is the whole text
                // and is appended after "00:00/".
                text = "00:00/" + playTimeText.getText().toString().substring(playTimeText.getText().toString().indexOf("/") + 1);
            } else {
                if (audioFiles == null) return;
                text = "1/" + audioFiles.size();
            }
        }

        if (playTimeText != null) {
            playTimeText.setText(text);
        }
    }

    /**
     * Applies the settings from setupAudio to the widgets of the main popup, based on currentType.
     * The bar enters record mode, shows the badge only for positive counts and enables play only
     * when clips exist. When showProgress is false it hides the progress row and returns before
     * the seek listener is attached. The score panel leaves record mode, resets its buttons and
     * ends any recording.
     */
    private void refreshUi() {
        switch (currentType) {
            case 0:
                recordMode = true;
                if (countBadge > 0) {
                    countBadgeText.setText(String.valueOf(countBadge));
                    countBadgeText.setVisibility(View.VISIBLE);
                } else {
                    countBadgeText.setVisibility(View.INVISIBLE);
                }
                playButton.setEnabled((audioFiles != null && audioFiles.size() > 0) ? true : false);
                if (!showProgress) {
                    progressLayout.setVisibility(View.GONE);
                    return;
                }
                if (!singleAudio) {
                    // A list shows a clip counter instead of a time, and updateProgress leaves
                    // that counter as it is.
                    playTimeText.setText("1/" + audioFiles.size());
                }
                setSeekEnabled(false);
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Seeks only when the finger is lifted. The seeking flag kept
                        // updateProgress from moving the bar during the drag.
                        audioPlayer.seekTo(seekBar.getProgress());
                        seeking = false;
                    }

                });
                break;
            case 2:
                if (myRecordButton != null) {
                    myRecordButton.setEnabled((!TextUtils.isEmpty(getRecordPath())));
                }
                recordMode = false;
                listenButton.setImageResource(R.drawable.selecter_listen_action);
                recordTimeText.setText(R.string.wgt_press_record);
                myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
                myRecordButton.setEnabled(false);
                stopRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Stops a take in progress, then clears the description, the counter, the timer and the merged
     * segments, so no earlier take can be confirmed or uploaded.
     */
    private void stopRecording() {
        if (recorder != null && recorder.isRecordering()) {
            recorder.stopRecorderAction();
        }

        recordDescription = null;
        elapsedSeconds = 0;

        if (handler != null) {
            handler.removeCallbacks(recordTimerTask);
        }

        if (recordPaths != null) {
            recordPaths.clear();
        }
    }

    /**
     * Number shown in the bar's badge. Zero or negative values hide the badge.
     */
    private int countBadge = 0;

    /**
     * Posts to the UI thread, so it can be called from any thread. It does nothing until a score
     * panel has been built. Scores of 90 or more are green, 80 to below 90 blue, 70 to below 80
     * light yellow and 60 to below 70 yellow; anything else, including NaN, is red. For example,
     * 85.7 is blue and shows "85", because the cast cuts off the fraction.
     */
    public void showScore(final float value) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (scoreLayout == null || scoreText == null) return;
                try {
                    scoreLayout.setVisibility(View.VISIBLE);
                    int resourceValue = R.drawable.triangle_shape_red;
                    if (value >= 90) {
                        resourceValue = R.drawable.triangle_shape_green;
                    } else if (value >= 80 && value < 90) {
                        resourceValue = R.drawable.triangle_shape_blue;
                    } else if (value >= 70 && value < 80) {
                        resourceValue = R.drawable.triangle_shape_shallow_yellow;
                    } else if (value >= 60 && value < 70) {
                        resourceValue = R.drawable.triangle_shape_yellow;
                    }
                    triangleBackground.setBackgroundResource(resourceValue);
                    scoreText.setText(Integer.toString((int) (value)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Polls the player every second and keeps posting itself until removeTasks cancels it.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(progressTask, 1000);
        }
    };

    /**
     * Pause between clips, set through setDelay. Zero or a negative value starts the next clip at
     * once.
     */
    private long delayMillis = 0l;

    /**
     * Closes everything whatever the type.
     */
    public void onClosed(int type) {
        dismissAll();
    }

    private long lastClickTime = 0l;

    /**
     * Starts clip playIndex after the delay, but only when the bar is still marked as playing.
     */
    Runnable playNextTask = new Runnable() {

        @Override
        public void run() {
            if (playing) {
                playAudio(audioFiles.get(playIndex).url, null);
            }
        }
    };

    public void setDelay(long delay) {
        delayMillis = delay;
    }

    /**
     * The main public entry point. It first closes any open record popup. An existing main popup
     * is rebuilt only when the type changes and currentType is below 10, meaning the last type was
     * a main type; otherwise it is reused. Example: the bar is showing with currentType 0, and
     * show2 with type 2 closes it and builds the score panel. After that it resets playback and
     * recording, stores the settings, refreshes the widgets and reports the height.
     */
    public void show2(final View attachView, final int type, final int show, String audioSource, final int countBadge) {
        if (recordPopup != null && recordPopup.isShowing()) {
            recordPopup.dismiss();
            recordPopup = null;
        }

        if (mainPopup != null) {
            if (type != currentType && currentType < 10) {
                mainPopup.dismiss();
                mainPopup = createPopup(context, attachView, type);
            }
        } else {
            mainPopup = createPopup(context, attachView, type);
        }
        resetPlayer(true);
        stopRecording();

        setupAudio(type, show, audioSource, countBadge);

        refreshUi();
        notifyDialogSize(mainPopup.getContentView());
    }

    /**
     * Runs on the UI thread. It closes the popups and the close dialog and resets the player.
     * typeChosen is set before the chooser closes, so its dismiss listener does not reopen the
     * bar.
     */
    public void dismissAll() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mainPopup != null && mainPopup.isShowing()) {
                    mainPopup.dismiss();
                    mainPopup = null;
                }

                if (recordPopup != null && recordPopup.isShowing()) {
                    recordPopup.dismiss();
                    mainPopup = null;
                }

                if (recordTypePopup != null && recordTypePopup.isShowing()) {
                    typeChosen = true;
                    recordTypePopup.dismiss();
                    recordTypePopup = null;
                }

                resetPlayer(true);

                if (closeDialog != null && closeDialog.isShowing()) {
                    closeDialog.dismiss();
                    closeDialog = null;
                }
            }
        });
    }

    /**
     * Leaves typeChosen unchanged. An open chooser is normally closed with typeChosen false, so
     * its dismiss listener reopens the bar with the saved settings.
     */
    public void dismissTypePopup() {
        if (recordTypePopup != null && recordTypePopup.isShowing()) {
            recordTypePopup.dismiss();
            recordTypePopup = null;
        }
    }

    /**
     * The bar pauses through togglePlay and keeps its position for a later resume. The score and
     * finished panels stop playback and reset their play icons.
     */
    public void stopPlayback() {
        switch (currentType) {
            case 0:
                togglePlay(true);
                break;
            case 2:
                if (audioPlayer != null) {
                    audioPlayer.stopMusic();
                }
                if (listenButton != null) {
                    listenButton.setImageResource(R.drawable.selecter_listen_action);
                }
                if (myRecordButton != null) {
                    myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
                }
                break;
            case 13:
                if (audioPlayer != null) {
                    audioPlayer.stopMusic();
                }
                if (recordPlayButton != null) {
                    recordPlayButton.setImageResource(R.drawable.selecter_play_action);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the player's current position and counts only positive values, so a position of 0
     * leaves the bar and playPosition unchanged. The seek bar is updated only when the duration is
     * known and the user is not dragging. The text becomes "current/duration" only for a single
     * clip. Exceptions are caught here, so progressTask still posts itself again.
     */
    private void updateProgress() {
        try {
            if (audioPlayer != null) {
                int curentTime = audioPlayer.getCurrentTime();
                LogUtil.v("curentTime: " + curentTime);
                if (curentTime > 0) {
                    playPosition = curentTime;
                    if (progressBar != null && !seeking) {
                        if (audioPlayer.getDuration() > 0) {
                            progressBar.setMax(audioPlayer.getDuration());
                            progressBar.setProgress(curentTime);
                        }
                    }
                    if (playTimeText != null) {
                        if (singleAudio) {
                            String time = formatTime(audioPlayer.getCurrentTime()) + "/" + formatTime(audioPlayer.getDuration());
                            playTimeText.setText(time);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeTasks() {
        if (handler != null) {
            handler.removeCallbacks(progressTask);
            handler.removeCallbacks(playNextTask);
        }
    }

    /**
     * Uses playNextTask when a delay is set, so that removeTasks can cancel the pending start;
     * otherwise it plays the next clip at once.
     */
    private void scheduleNext() {
        if (delayMillis > 0l) {
            handler.postDelayed(playNextTask, delayMillis);
        } else {
            playAudio(audioFiles.get(playIndex).url, null);
        }
    }

    /**
     * Time label of the recording or score panel built most recently. setTimeText writes to it.
     */
    private TextView recordTimeText;

    /**
     * The take delivered most recently. Its source_url is the path that confirm, upload and replay
     * use.
     */
    private AttachDescription recordDescription;

    /**
     * Clears the state of the current take so that a new session starts empty. It leaves the
     * recorder and the popups as they are.
     */
    public void resetRecordState() {
        elapsedSeconds = 0;
        recordDescription = null;
        if (recordPaths != null) {
            recordPaths.clear();
        }
    }

    /**
     * Returns null until onRecorderOver has delivered a take, and again after any reset.
     */
    public String getRecordPath() {
        String path = null;
        if (recordDescription != null) {
            path = recordDescription.source_url;
        }
        return path;
    }

    @Override
    public void onError(int what) {
        // Only shows the player's error code. The play state and the icons stay as they were.
        Toast.makeText(context, "播放失败: " + what, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when a clip finishes. On the bar, when more clips remain, playIndex moves forward and
     * the next clip is scheduled. For example, with 3 clips, finishing index 0 gives playIndex 1
     * and the text "2/3", and finishing index 2 resets to the first clip. The score panel resets
     * the icon that playingTarget points to, and the finished panel resets its replay icon.
     */
    @Override
    public void onSuccess() {
        if (0 == currentType) {
            int testResId = R.drawable.selecter_play_action;
            if (audioFiles.size() > 1 && playIndex < audioFiles.size() - 1) {
                // Writes "1/N" and clears the position first. updateTimeText then replaces that
                // text with the real clip number.
                resetProgressText(true);
                playIndex++;
                updateTimeText(currentType, (playIndex + 1) + "/" + audioFiles.size());
                scheduleNext();
            } else {
                resetPlayer(false);
            }
            // Also resets the replay icon of the finished-recording panel built most recently, if
            // any.
            if (recordPlayButton != null) {
                recordPlayButton.setImageResource(testResId);
            }
        } else if (2 == currentType) {
            if (playingTarget == 0) {
                listenButton.setImageResource(R.drawable.selecter_listen_action);
            } else if (1 == playingTarget) {
                myRecordButton.setImageResource(R.drawable.selecter_play_small_action);
            }
        } else if (13 == currentType) {
            if (recordPlayButton != null) {
                recordPlayButton.setImageResource(R.drawable.selecter_play_action);
            }
        }
    }

    /**
     * Only the bar (type 0) has a label for this text. It logs and returns when that label has not
     * been built.
     */
    private void updateTimeText(int popupType, String text) {
        switch (popupType) {
            case 0:
                if (playTimeText == null) {
                    LogUtil.e("ui components is null.");
                    return;
                }
                playTimeText.setText(text);
                break;
            default:
                break;
        }
    }

}
