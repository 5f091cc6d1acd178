/*
 * Screen for writing a notice with text, up to three attachments and a chosen set of receivers,
 * then either sending it or keeping it as a local draft. Intent extras seed the shared message,
 * selectInfo and attachments fields, and the attachment grid's adapter is built over that
 * attachments list, which the limit checks and message fields also read. Voice clips come from a
 * press-and-hold button: its touch listener posts delayed messages to recordHandler, which starts
 * the MediaRecorder, polls its level and turns the finished clip into an attachment. Camera or
 * gallery photos are resampled by a background task before being added. Sending fills the message
 * and hands it to the message API with callbacks that drop the draft and store the sent copy,
 * while leaving by back or the left button stores a draft with a negative id.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.AttachmentAdapter;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.MessageApi;
import com.obteria.macyandlarry.business.ShareDialogHelper;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.DensityUtil;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.MediaUtil;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.obteria.macyandlarry.widget.KeyboardLayout;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.utils.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

/**
 * 发布通知（带模板）
 */
@SuppressLint("NewApi")
public class SendNoticeActivity extends BaseActivity implements View.OnClickListener,
        BaseListAdapter.OnInternalClickListener, BaseListAdapter.OnInternalLongClickListener {
    private static final long KEYBOARD_HIDE_DELAY = 300L;
    /**
     * Gap between ACTION_DOWN and the code-0 message that starts recording; a release inside this
     * gap removes that message before any recorder exists.
     */
    private static final long LONG_PRESS_DELAY = 500; // 长按检测500ms
    private static final long MIN_RECORD_DURATION = 1000L; // 录音最小时长1秒
    private static final long POLL_INTERVAL = 100L;        // 录音音量轮询间隔
    private static final long MIN_VOICE_DURATION = 1000L;  // 语音最小时长
    /**
     * Message codes handled by recordHandler; code 0, used without a constant, starts a recording.
     */
    private static final int MSG_POLL_AMPLITUDE = 1;
    private static final int MSG_STOP_RECORD = 2;
    private static final int MSG_MAX_DURATION = 3;
    private static final int MSG_MAX_ATTACHMENTS = 4;
    /**
     * MAX_ATTACHMENTS caps every entry in attachments, and MAX_IMAGES caps only entries of type
     * 1001; both are checked before the camera or gallery opens, not when the picture comes back.
     */
    private static final int MAX_ATTACHMENTS = 3;
    private static final int MAX_IMAGES = 2;
    /**
     * 60 * 1000 = 60,000 ms; posted as MSG_MAX_DURATION when recording starts, so a clip held that
     * long is finished and added automatically.
     */
    public static final long MAX_RECORD_DURATION = 60 * 1000; // 最大录音时长1分钟
    /**
     * 10 * 2 * 1024 * 1024 = 20,971,520 bytes; isFileSizeValid accepts files up to and including
     * this size.
     */
    public static final long MAX_FILE_SIZE = 10 * 2 * 1024 * 1024L;  // 最大文件上传大小
    /**
     * Last reading from recorder.getMaxAmplitude, rewritten on each poll and bucketed by
     * updateVolumeIcon; being static, it is shared by all instances of this screen.
     */
    private static double maxAmplitude = 0D;
    protected String groupId;
    protected String receiverName;
    protected String subjectText;
    private String pendingAudioPath;
    /**
     * Set to true only for check-in related message types and passed to the send API as its group
     * flag.
     */
    private boolean isGroupNotice;
    /**
     * Returned from the touch listener as the consumed flag; reset to false on every touch, and
     * otherwise set only by the record permission callback to its grant result.
     */
    private boolean recordCancelled;
    private long recordStartTime;
    /**
     * Taken from the forwarded message or the message_type extra; it picks the template layout,
     * hint text, subject title and the type stored with the message.
     */
    private int messageType;
    private String title;
    private LinearLayout templateLayout;
    private LinearLayout selectLayout;
    private ScrollView editScrollView;
    private ImageButton leftButton;
    protected EditText messageEdit;
    private TextView receiverCountView;
    private TextView selectedNameView;
    private Button voiceButton;
    private TextView voiceTipView;
    private Button cameraButton;
    private Button photoButton;
    private Button selectContactsButton;
    private Button selectTemplateButton;
    private TextView templateInfoView;
    private ImageView dialogImage;
    private FixedGridView mediaGrid;
    private MediaRecorder recorder;
    private File audioFile;
    private File imageFile;
    private MediaPlayer mediaPlayer;
    private ImageButton playingButton;
    // Guards mediaPlayer, playingButton and playGeneration across the playback threads.
    private final Object playerLock = new Object();
    /**
     * Every playAudio call and every stopPlaying bumps this counter; a playAudio call installs its
     * player only if the counter still holds the value it took, so a later request always wins.
     */
    private int playGeneration;
    private Dialog recordDialog;
    private AttachmentAdapter attachmentAdapter;
    /**
     * The message being composed; loadMessageFromIntent replaces it with a forwarded message or a
     * fresh draft, and fillMessageFields writes the editor contents into it.
     */
    private Message message = new Message();
    /**
     * Image entries have type 1001 and voice entries type 1002; replaced by the incoming message's
     * list when that list is non-empty.
     */
    private List<AttachDescription> attachments = new ArrayList<>();
    protected Message forwardMessage;
    protected Message draftMessage;
    /**
     * Receiver selection; replaced from the incoming message and again from the application cache
     * after contact selection, and a null or empty selection blocks sending.
     */
    private SelectInfo selectInfo = new SelectInfo();
    final MediaRecorder defaultRecorder = new MediaRecorder();
    private Handler mainHandler = new Handler();
    /**
     * Caps the editor at 500 characters by trimming the text after each change.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private CharSequence lastText;
        private static final int MAX_LENGTH = 500;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lastText = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: a paste that makes lastText 520 long shows the toast and deletes indexes
            // 500 to 520, leaving exactly 500 characters.
            if (lastText.length() > MAX_LENGTH) {
                showToast("最多输入" + MAX_LENGTH + "个字");
                s.delete(MAX_LENGTH, lastText.length());
            }
        }
    };

    /**
     * Drives press-and-hold recording on voiceButton: checks audio permissions, then turns down,
     * move and up events into recordHandler messages.
     */
    private class VoiceTouchListener implements View.OnTouchListener {
        private float startY;
        private long pressTime;
        private boolean cancelPending;

        private boolean handleTouch(MotionEvent event) {
            // Cleared first so a value left from an earlier permission callback never leaks into
            // this event's return.
            recordCancelled = false;
            RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
            boolean hasAllPermissions = true;
            for (String permission : PermissionConfig.AUDIO_PERMISSIONS) {
                if (!rxPermissions.isGranted(permission)) {
                    hasAllPermissions = false;
                }
            }

            int action = event.getAction();

            // With permissions missing, only ACTION_DOWN takes this branch: it stamps pressTime
            // and asks for permission unless isShortPress reports true; every other event, granted
            // or not, goes to handleRecordEvent.
            if (!hasAllPermissions && action == MotionEvent.ACTION_DOWN) {
                pressTime = System.currentTimeMillis();
                if (!isShortPress()) {
                    requestRecordPermission();
                }
            } else {
                handleRecordEvent(event);
            }

            // The touch counts as consumed only if recordCancelled was set to true by the time
            // this line runs.
            return recordCancelled;
        }

        /**
         * Asks for every audio permission; a refusal shows a toast, and the grant result is stored
         * in recordCancelled.
         */
        private void requestRecordPermission() {
            RxPermissions.getInstance(getContext()).request(PermissionConfig.AUDIO_PERMISSIONS)
                    .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean granted) {
                                    if (granted) {
                                        LogUtil.d("所有权限允许");
                                    } else {
                                        LogUtil.e("部分权限拒绝");
                                        showToast(R.string.permission_record_refuse_for_send);
                                    }
                                    recordCancelled = granted;
                                }
                            }
                    );
        }


        /**
         * Translates touch actions into recording steps; recording itself starts only when the
         * delayed code-0 message fires, so a quick tap never opens the recorder.
         */
        private boolean handleRecordEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press resets the slide-to-cancel flag and the auto-finish guard used
                    // by finishRecording.
                    cancelPending = false;
                    voiceSent = false;
                    startY = event.getY();
                    voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
                    voiceButton.setText(R.string.release_to_cancle);     // 松开取消
                    voiceButton.setTextColor(getContext().getResources().getColor(com.valrivel.common.R.color.white)); // 白色
                    recordStartTime = System.currentTimeMillis();
                    // If ACTION_UP arrives first, finishRecording removes this pending message;
                    // with no recorder and no audio file it then only shows the too-short toast.
                    recordHandler.sendEmptyMessageDelayed(0, LONG_PRESS_DELAY);
                    break;

                case MotionEvent.ACTION_UP:
                    // Sent at once, carrying whether the finger ended in the cancel zone, so the
                    // stop is handled in order after any pending poll messages.
                    recordHandler.obtainMessage(MSG_STOP_RECORD, Boolean.valueOf(cancelPending)).sendToTarget();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Y grows downward, so a drop of 60 px or more means an upward slide; example:
                    // startY 300 and y 230 give -70, which arms cancelling. voiceTipView exists
                    // only after the record dialog has been shown once.
                    if (event.getY() - startY <= -60 && voiceTipView != null) {
                        voiceTipView.setTextColor(getContext().getResources().getColor(R.color.red));
                        voiceTipView.setText("松开手指，取消发送");
                        cancelPending = true;
                    } else if (voiceTipView != null) {
                        voiceTipView.setTextColor(getContext().getResources().getColor(com.valrivel.common.R.color.white));
                        voiceTipView.setText("手指上滑，取消发送");
                        cancelPending = false;
                    }
                    break;
            }

            return false;
        }

        /**
         * True when between 0 and 800 ms, both bounds excluded, have passed since pressTime.
         */
        public boolean isShortPress() {
            long duration = System.currentTimeMillis() - pressTime;
            return 0L < duration && duration < 800;  // 0.8秒
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }
    }

    /**
     * Applies the layout params built by adjustScrollHeight to the editor's scroll view from the
     * message queue rather than inside the caller's callback.
     */
    private Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) msg.obj;
            editScrollView.setLayoutParams(layoutParams);
        }
    };
    private final int STATE_TOP = 0;
    private final int STATE_HIDDEN_1 = 1;
    private final int STATE_HIDDEN_2 = 2;
    private final int STATE_HIDDEN_3 = 3;
    private final int STATE_HIDDEN_4 = 4;
    private final int STATE_HIDDEN_5 = 5;
    private boolean voiceSent = false;
    /**
     * Runs the recording life cycle on the main thread, so the start, each poll, the stop and the
     * time limit are handled one at a time in queue order.
     */
    private Handler recordHandler = new Handler() {
        // Reads the peak since the previous poll, updates the dialog icon and schedules the next
        // poll, so the loop runs every 100 ms until finishRecording removes MSG_POLL_AMPLITUDE.
        void updateAmplitude() {
            maxAmplitude = recorder.getMaxAmplitude();
            updateVolumeIcon();
            recordHandler.sendEmptyMessageDelayed(MSG_POLL_AMPLITUDE, POLL_INTERVAL);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    startRecord();
                    break;

                case MSG_POLL_AMPLITUDE:
                    updateAmplitude();
                    break;

                // Drops queued copies of this message so a burst of them shows the toast at most
                // once; obj must be a Boolean.
                case MSG_MAX_ATTACHMENTS:
                    recordHandler.removeMessages(MSG_MAX_ATTACHMENTS);    // 去除 消息队列中重复的该消息
                    boolean isLimit = (boolean) msg.obj;
                    if (isLimit) {
                        LogUtil.d("最大附件数量");
                        showToast("最多" + MAX_ATTACHMENTS + "个附件");
                    }
                    break;

                // obj is the cancelPending value captured at ACTION_UP.
                case MSG_STOP_RECORD:
                    boolean cancel = (boolean) msg.obj;
                    finishRecording(cancel, false);
                    break;

                // Time limit reached: the clip is kept and added even though the finger may still
                // be down.
                case MSG_MAX_DURATION:
                    showToast("最大录音时间到");
                    finishRecording(false, true);
                    break;

                case STATE_HIDDEN_5:
                    break;
            }
        }

        // Stops any recording, resets the button and, unless cancelled, adds the clip as a type
        // 1002 attachment if it lasts at least MIN_VOICE_DURATION; any exception shows the failure
        // toast, and audioFile is always cleared.
        private void finishRecording(boolean cancel, boolean autoFinish) {
            try {
                // Removing every recording message first ensures no start, poll or limit fires for
                // a recorder that is about to be released.
                recordHandler.removeMessages(0);
                recordHandler.removeMessages(MSG_POLL_AMPLITUDE);
                recordHandler.removeMessages(MSG_STOP_RECORD);
                recordHandler.removeMessages(MSG_MAX_DURATION);

                voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
                voiceButton.setText(R.string.press_to_talk);            // 按住说话
                voiceButton.setTextColor(getContext().getResources().getColor(R.color.press_to_talk));
                // recorder is null if the press ended before the start message fired or if
                // startRecord returned early, so there is nothing to stop.
                if (recorder != null) {
                    recordDialog.dismiss();
                    // release and null run even when stop throws; that exception then reaches the
                    // outer catch and shows the failure toast.
                    try {
                        recorder.stop();
                    } finally {
                        recorder.release();
                        recorder = null;
                    }
                }

                // A cancelled clip is dropped silently; the file stays on disk and only the
                // reference is cleared in finally.
                if (cancel) {
                } else if (audioFile != null) {
                    // A duration of 0 is read as the microphone being blocked, and anything under
                    // 1000 is rejected as too short; example: 800 shows the too-short toast and
                    // adds nothing.
                    int duration = MediaUtil.getVoiceDuration(getContext(), audioFile.getAbsolutePath());
                    boolean tooShort = duration < MIN_VOICE_DURATION;
                    if (duration == 0) {
                        showToast(R.string.record_permission_prohibit);
                        return;
                    } else if (tooShort) {
                        showToast(R.string.record_time_too_short);
                        return;
                    }
                    // Auto-finish sets voiceSent so a later finish within the same press does not
                    // add this clip a second time.
                    if (autoFinish) {
                        AttachDescription attach = new AttachDescription();
                        voiceSent = true;
                        attach.type = "1002";
                        attach.source_url = audioFile.getAbsolutePath();
                        attach.duration = MediaUtil.calculateDuration(duration);
                        attachmentAdapter.addAttachment(attach);
                    } else if (!cancel) {
                        if (voiceSent) {
                            return;
                        }
                        voiceSent = false;
                        AttachDescription attach = new AttachDescription();
                        attach.type = "1002";
                        attach.source_url = audioFile.getAbsolutePath();
                        attach.duration = MediaUtil.calculateDuration(duration);
                        attachmentAdapter.addAttachment(attach);
                    }
                } else {
                    showToast(R.string.record_time_too_short);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.record_failure);
            } finally {
                // Clearing the file here means each recording can become an attachment at most
                // once, even after errors.
                audioFile = null;
            }
        }
    };

    /**
     * initViews must run before initListeners, since the latter reads the views and creates the
     * adapter through loadMessageFromIntent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_notice);
        initViews();
        initListeners();
    }

    /**
     * A first back press saves a draft before the default handling closes the screen;
     * auto-repeated key events skip the save.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下的如果是BACK，同时没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resamples a picked or captured photo off the main thread into a thumbnail and a reduced
     * original, then adds both paths as one image attachment.
     */
    private class ImageCompressTask extends FixedAsyncTask<File, Void, String[]> {
        @Override
        protected String[] doInBackground(File... params) {
            LogUtil.i("开始图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));
            String[] resultImgs = null;
            try {
                File realImg = params[0];
                File thumbPicFile = PictureUtil.getThumbnail(realImg.getAbsolutePath());
                File sourcePicFile = PictureUtil.getSampOriginalPic(realImg.getAbsolutePath());
                resultImgs = new String[]{thumbPicFile.getAbsolutePath(), sourcePicFile.getAbsolutePath()};
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("图片重采样失败");
                return null;
            }

            return resultImgs;
        }

        @Override
        protected void onPostExecute(String[] uris) {
            onCompressed(uris);
        }

        /**
         * Dismisses the progress dialog opened in onPreExecute whatever the outcome, and adds the
         * attachment only when both paths are present.
         */
        protected void onCompressed(String[] uris) {
            super.onPostExecute(uris);
            SendNoticeActivity.this.dismissProgressDialog();
            LogUtil.i("完成图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));
            // Only a two-element result with two non-empty paths counts; null or partial results
            // show the failure toast.
            if (uris != null && uris.length == 2 && !TextUtils.isEmpty(uris[0]) && !TextUtils.isEmpty(uris[1])) {
                AttachDescription attach = new AttachDescription();
                attach.type = "1001";
                attach.setThumbImgUrl(uris[0]);
                attach.setSourseImgUrl(uris[1]);
                attachmentAdapter.addAttachment(attach);
            } else {
                SendNoticeActivity.this.showToast("图片重采样失败");
            }
        }

        /**
         * The progress dialog stays up until onCompressed runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SendNoticeActivity.this.showProgress(R.string.waiting);
        }
    }

    /**
     * Opens the camera only once every camera permission is granted; a refusal shows a toast.
     */
    private void checkCameraPermission() {
        RxPermissions.getInstance(getContext()).request(PermissionConfig.CAMERA_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            openCamera();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_camara_refuse_for_send);
                        }
                    }
                });
    }

    /**
     * Checks both attachment limits, creates the target file and starts the camera with request
     * code 4; the result is read from imageFile, not from the returned intent.
     */
    private void openCamera() {
        if (!canAddImage()) {
            showToast("最多" + MAX_IMAGES + "个图片");
            return;
        }
        if (!canAddAttachment()) {
            showToast("最多" + MAX_ATTACHMENTS + "个附件");
            return;
        }
        // 启动相机app
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds, so each capture gets its own file.
        imageFile = FileUtil.createFile("/unxin/images/origina/", System.currentTimeMillis() + ".jpg");
        Uri uriForFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(this, getPackageName() + ".provider", imageFile) : Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        startActivityForResult(intent, 4);
    }

    /**
     * Counts every entry in attachments, images and voice alike.
     */
    private boolean canAddAttachment() {
        return attachments.size() < MAX_ATTACHMENTS;
    }

    /**
     * Counts only type 1001 entries; example: one image and one voice clip give 1, which is below
     * 2, so another image is allowed.
     */
    private boolean canAddImage() {
        int i = 0;
        for (AttachDescription at : attachments) {
            if ("1001".equals(at.type)) {
                i++;
            }
        }
        return i < MAX_IMAGES;
    }

    /**
     * Request code 2; onActivityResult copies the chosen template text into the editor.
     */
    private void openTemplateSelect() {
        startActivityForResult(new Intent(getContext(), TemplateGroupActivity.class), 2);
    }

    /**
     * Request code 1; passes the message type to the picker, and the chosen receivers come back
     * through the application cache.
     */
    private void openContactSelect() {
        Intent intent = new Intent(getContext(), GroupTreeActivity.class);
        intent.putExtra("message_type", messageType);
        startActivityForResult(intent, 1);
    }

    /**
     * Bumps the generation first so a playAudio call still preparing on a worker thread discards
     * its player, then resets the icon and releases the current player.
     */
    private void stopPlaying() {
        synchronized (playerLock) {
            playGeneration++;
            resetPlayIcon(playingButton);
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                LogUtil.i("stop play...");
            }
        }
    }

    /**
     * Switches the button to the playing drawable and starts it, which requires voice_play_notice
     * to be an AnimationDrawable.
     */
    private void showPlayingIcon(final ImageButton button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setImageResource(R.drawable.voice_play_notice);
                ((AnimationDrawable) button.getDrawable()).start();
            }
        });
    }

    /**
     * Runs on a worker thread from playVoice: under the lock it claims a new generation and
     * releases the old player, prepares the new one outside the lock, then installs it only if no
     * newer call or stopPlaying came in meanwhile.
     */
    private void playAudio(final ImageButton button, String url) {
        final int generation;
        synchronized (playerLock) {
            // Example: taps on clip A then clip B give generations 1 and 2; if A finishes
            // preparing after B started, it sees 2 and releases its own player.
            generation = ++playGeneration;
            resetPlayIcon(playingButton);
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        MediaPlayer player = new MediaPlayer();
        LogUtil.i("url:" + url);
        try {
            player.reset();
            player.setDataSource(url);
            // prepare blocks while the source, possibly a remote URL, is read, which is why this
            // runs outside the lock and off the main thread; a failure is only logged.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both listeners only reset this button's icon; the player itself is released by the next
        // playAudio or stopPlaying.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                resetPlayIcon(button);
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayIcon(button);
            }
        });
        synchronized (playerLock) {
            // A newer request or stopPlaying since this one began supersedes it.
            if (generation != playGeneration) {
                player.release();
                return;
            }
            mediaPlayer = player;
            try {
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Remembered so the next playAudio or stopPlaying can reset this button's icon.
            playingButton = button;
            showPlayingIcon(button);
        }
    }

    /**
     * Completes a message with local-only fields and inserts it through MessageDao; any failure,
     * including one while setting fields, is rethrown as DBError.
     */
    private void saveMessageToDb(Message message) throws DBError {
        try {
            message.setAttach_list(attachments);
            // 设置来源
            message.message_source = message.group_id == null ? "1" : "2";
            message.is_come = 0;
            // 发送设置为已经读了
            message.is_read = 1;
            // receiver_type comes from the activity's message field, not from the parameter, which
            // in the send path is the server's copy.
            message.receiver_type = this.message.receiver_type;
            message.message_type = messageType;
            // 保存至本地专用
            message.select_info = GsonUtil.toJson(selectInfo, SelectInfo.class);
            // 保存到数据库中
            new MessageDao().insertMessage(getContext(), message);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBError(e);
        }
    }

    /**
     * 播放语音
     */
    private void playVoice(Message msg, final ImageButton button) {
        // Paths starting with /cache are server paths and get the download base URL prefixed; any
        // other path is played as given. The work goes to a new thread because playAudio blocks
        // while preparing.
        try {
            resetPlayIcon(button);
            String audioPath = msg.audio_path;
            if (audioPath.startsWith("/cache")) {
                audioPath = Init.getInstance().getDownLoadBaseUrl() + audioPath;
            }
            final String url = audioPath;
            new Thread() {
                @Override
                public void run() {
                    try {
                        playAudio(button, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure on the worker thread or here restores the static icon so the
                        // button never stays animated.
                        resetPlayIcon(button);
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            resetPlayIcon(button);
        }
    }

    /**
     * Null, missing and over-size files all fail; example: a 25 MB photo exceeds 20,971,520 bytes
     * and is rejected.
     */
    private boolean isFileSizeValid(File file) {
        return file != null && file.exists() && file.length() <= MAX_FILE_SIZE;
    }

    /**
     * Posted to the UI thread because callers include worker threads and player callbacks; a null
     * button is ignored.
     */
    private void resetPlayIcon(final ImageButton button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (button != null) {
                    button.clearAnimation();
                    button.setImageResource(R.drawable.voice_play_03);
                }
            }
        });
    }

    /**
     * Sizes the editor's scroll view to fill the gap between the visible top section and the
     * bottom bar, minus 8 dp on each side.
     */
    private void adjustScrollHeight() {
        int margin = DensityUtil.dip2px(getContext(), 8);
        // Example: bottom bar top at 1200 px, section bottom at 300 px and 8 dp = 16 px give 1200
        // - 300 - 32 = 868 px; check-in types measure from the template section, others from the
        // receiver section.
        int height = findViewById(R.id.ll_bottom_layout).getTop()
                - (MessageTypeUtil.isCheckinRelated(messageType) ? templateLayout : selectLayout).getBottom() - margin * 2;
        ViewGroup.LayoutParams params = editScrollView.getLayoutParams();
        params.height = height;
        LogUtil.d("scrollview height=" + height);
        // Sent with zero delay so the new height is applied from the queue, after the keyboard
        // callback that triggered it returns.
        android.os.Message msg = layoutHandler.obtainMessage(0, params);
        layoutHandler.sendMessageDelayed(msg, 0L);
    }

    /**
     * Started by the code-0 message once the press has lasted LONG_PRESS_DELAY; opens a new AMR
     * file, starts the recorder, then schedules the time limit and the first level poll.
     */
    private void startRecord() {
        try {
            // Any clip still playing is released before the microphone is taken.
            stopPlaying();
            // Without mounted external storage it returns before recorder is set, so
            // finishRecording later skips the stop step.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showToast(R.string.no_sdcard);
                return;
            }
            AttachmentOpener.vibrate2((Activity) getContext(), 300L);
            audioFile = FileUtil.createFile("/unxin/audio/", System.currentTimeMillis() + ".amr");
            // MediaRecorder needs this order: source, then output format, then encoder and output
            // file, then prepare, then start.
            recorder = new MediaRecorder();
            // 设置音频的来源
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置音频输出的格式
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 设置音频文件的编码
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            showToast(R.string.record_begin);

            recordHandler.sendEmptyMessageDelayed(MSG_MAX_DURATION, MAX_RECORD_DURATION);    // 录音时长
            // The dialog must exist before the first poll fires, since updateVolumeIcon writes
            // into its image view.
            showRecordDialog();
            recordHandler.sendEmptyMessageDelayed(MSG_POLL_AMPLITUDE, POLL_INTERVAL);    // 录音声量轮询
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Taps inside attachment items: an image opens full screen from its reduced original, and a
     * voice button plays its clip; both wrap the attachment in a throwaway Message.
     */
    @Override
    public void OnInternalClick(View view, View v, Integer position, Object o) {
        AttachDescription attachDescription = (AttachDescription) o;
        switch (v.getId()) {
            case R.id.iv_send_notice_img:
                Message message = new Message();
                message.source_image_url = attachDescription.getSourseImgUrl();
                startActivity(new Intent(getContext(), BigImageActivity.class).putExtra("msg", message));
                break;
            case R.id.ib_send_notice_audio:
                Message message2 = new Message();
                message2.audio_path = attachDescription.source_url;
                playVoice(message2, (ImageButton) v);
                break;
        }
    }

    /**
     * 初始化界面
     */
    private void initListeners() {
        // Does all setup only when the intent has extras, since loadMessageFromIntent reads them
        // and creates attachmentAdapter.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            loadMessageFromIntent();
            // Check-in related types show the template picker, use the notice hint and send with
            // the group flag set.
            if (MessageTypeUtil.isCheckinRelated(messageType)) {
                templateLayout.setVisibility(View.VISIBLE);
                messageEdit.setHint(R.string.hint_notice_send);
                isGroupNotice = true;
            } else {
                messageEdit.setHint(R.string.hint_home_work_send);
            }
            (((TextView) findViewById(com.valrivel.qrcode.R.id.title))).setText(title);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);
            // Taps and long presses on the audio button and the image inside each grid item are
            // routed to this activity.
            attachmentAdapter.setOnInViewClickListener(R.id.ib_send_notice_audio, SendNoticeActivity.this);
            attachmentAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, SendNoticeActivity.this);
            attachmentAdapter.setOnInViewLongClickListener(R.id.ib_send_notice_audio, SendNoticeActivity.this);
            attachmentAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, SendNoticeActivity.this);
            mediaGrid.setAdapter(attachmentAdapter);
        }
    }

    /**
     * Chooses the message to edit: a forwarded message if one is supplied, otherwise a new one
     * with the type from the extras, then loads its receivers, text and attachments into the
     * screen.
     */
    private void loadMessageFromIntent() {
        Bundle bundle = getIntent().getExtras();
        Message forwardMessage = (Message) bundle.getSerializable("forward_message");
        // A forwarded message replaces the composed one outright and brings its own type.
        if (forwardMessage != null) {
            // 如果是转发就覆盖消息
            message = forwardMessage;
            // 消息附带的类型
            messageType = message.message_type;
        } else {
            messageType = getIntent().getExtras().getInt("message_type");
            message = new Message();
            message.setSelect_info(GsonUtil.toJson(selectInfo));
            // 还没有ID的消息默认设置为草稿箱
            String draftId = -System.currentTimeMillis() + "";
            // New messages get a negative id built from the current time in milliseconds; example:
            // 1234 ms gives "-1234", which deleteDraft later recognises as a draft.
            message.message_id = StringUtil.getNotNullStr(draftId);
        }
        title = bundle.getString("title");
        // A positive id belongs to a sent message, so editing it gets a new negative id and saving
        // creates a draft instead of overwriting the original.
        if (StringUtil.parseLong(message.message_id) > 0) {
            String draftId = -System.currentTimeMillis() + "";
            message.message_id = StringUtil.getNotNullStr(draftId);
        }
        // The receiver name and count are shown only when a selected name is present.
        selectInfo = message.getSelect_info();
        String selectName = selectInfo.getSelectedName();
        String content = message.parseContent();
        List<AttachDescription> attach_list = message.getAttach_list();
        if (selectInfo != null && !TextUtils.isEmpty(selectName)) {
            selectedNameView.setText(selectName);
            refreshReceiverCount();
        }

        if (!TextUtils.isEmpty(content)) {
            messageEdit.setText(content);
        }
        // An empty or missing list keeps the field's own empty list, so the adapter and the limit
        // checks always have a non-null list.
        if (attach_list != null && attach_list.size() > 0) {
            attachments = attach_list;
        }
        attachmentAdapter = new AttachmentAdapter(getContext(), attachments, editScrollView);
        mediaGrid.setAdapter(attachmentAdapter);
    }

    /**
     * Shows the receiver count with the number in red; example: 12 gives "共12个", black over [0,1),
     * red over [1,3), black over [3,4). A count of 0 leaves the previous text.
     */
    private void refreshReceiverCount() {
        if (selectInfo.getReceiverNum() > 0) {
            String prefix = "共" + selectInfo.getReceiverNum() + "个";
            SpannableString ss = new SpannableString(prefix);
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.RED), 1, prefix.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), prefix.length() - 1, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiverCountView.setText(ss);
        }
    }

    /**
     * 发送消息
     */
    private void sendMessage() {
        // Receivers are checked before content, so with both missing only the contact toast shows.
        boolean isContentEmpty = isContentEmpty();
        boolean isReceiverEmpty = isReceiverEmpty();
        if (isReceiverEmpty) {
            showToast("请选择联系人");
            return;
        }
        if (isContentEmpty) {
            showToast("内容不能为空");
            return;
        }
        showProgress("正在发送...");
        // The message is completed before the request is built, so the API and the local save both
        // see the current text, attachments and receivers.
        fillMessageFields();
        //异步回调，发送成功
        Response.Listener responseListener = new Response.Listener<Message>() {
            @Override
            public void onResponse(Message newMsg) {
                sendSuccess(newMsg);
            }

            private void sendSuccess(Message msg) {
                dismissProgressDialog();
                showToast(R.string.send_success_tip);
                finish();
            }
        };
        // The progress dialog is closed and the failure reason shown; the screen stays open and no
        // draft is deleted.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError er) {
                dismissProgressDialog();
                String errorMsg = getContext().getString(R.string.send_failure_tip)
                        + ":" + (new ErrorMessageHelper()).getErrorMessage(getContext(), er);
                showToast(errorMsg);
            }
        };
        // The local save deletes the draft first, then stores the sent message, so the draft and
        // the sent copy are not both kept.
        LocalProcessor<Message> localProcessor = new LocalProcessor<Message>() {
            @Override
            public void save2Local(Context c, Message message) throws DBError {
                deleteDraft();
                saveMessageToDb(message);
            }
        };
        // 向服务器发送信息
        MessageApi.MessageReadReporter.sendMessage(getContext(), isGroupNotice, message, responseListener, errorListener, localProcessor);
    }

    /**
     * Also true when selectInfo is null, which happens before any receiver is loaded or chosen.
     */
    private boolean isReceiverEmpty() {
        return selectInfo == null || selectInfo.isNoSelected();
    }

    /**
     * Empty only when the trimmed text is blank and there are no attachments, so an
     * attachment-only notice can be sent.
     */
    private boolean isContentEmpty() {
        return TextUtils.isEmpty(messageEdit.getText().toString().trim()) && (attachments == null || attachments.size() == 0);
    }

    /**
     * 设置字段来组成一个完整的消息
     */
    private void fillMessageFields() {
        // Builds the content JSON from subject, trimmed text and the attachment list under "url",
        // and stamps the creation time.
        Map<String, Object> contentMap = new ArrayMap<>();
        contentMap.put("subject", MessageTypeUtil.getTypeTitle(messageType));
        contentMap.put("content", messageEdit.getText().toString().trim());
        contentMap.put("url", attachments);
        message.content = GsonUtil.toJson(contentMap);
        // Formatted in the device's default time zone as "yyyy-MM-dd HH:mm:ss".
        String createTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(System.currentTimeMillis());
        message.created_at = createTime;
        message.content = GsonUtil.toJson(contentMap);
        // 序列化联系人以便于在保存的时候使用
        message.select_info = GsonUtil.toJson(selectInfo);
        message.message_type = messageType;
        // The receiver type comes from the current selection, so selectInfo must be non-null here.
        message.receiver_type = selectInfo.getReceiveType();
        message.is_come = 0;
        // 设置已经读取
        message.is_read = 1;
    }

    /**
     * Opens the gallery only once every read-storage permission is granted; a refusal shows a
     * toast.
     */
    private void checkGalleryPermission() {
        RxPermissions.getInstance(getContext()).request(PermissionConfig.READ_STORAGE_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            openGallery();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_store_refuse_for_send);
                        }
                    }
                });
    }

    /**
     * Checks the image limit before the overall one, so with two images and three attachments only
     * the image toast shows.
     */
    private void openGallery() {
        if (!canAddImage()) {
            showToast("最多" + MAX_IMAGES + "个图片", Toast.LENGTH_SHORT);
            return;
        }
        if (!canAddAttachment()) {
            showToast("最多" + MAX_ATTACHMENTS + "个附件", Toast.LENGTH_SHORT);
            return;
        }
        // Request code 3; onActivityResult turns the returned URI into a file path.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 3);
    }

    /**
     * 初始化控件
     */
    @SuppressLint("NewApi")
    protected void initViews() {
        // Binds views and their listeners; the attachment adapter is not created here but later in
        // loadMessageFromIntent.
        leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        messageEdit = (EditText) findViewById(R.id.et_edit_message);
        messageEdit.addTextChangedListener(textWatcher);
        Button rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setText(R.string.send);
        rightButton.setBackgroundResource(R.drawable.selector_send);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
        selectedNameView = (TextView) findViewById(R.id.tv_select_contacts_name);
        receiverCountView = (TextView) findViewById(R.id.tv_select_contacts_num);
        selectContactsButton = (Button) findViewById(R.id.btn_select_contacts);
        selectContactsButton.setOnClickListener(this);
        templateInfoView = (TextView) findViewById(R.id.tv_select_template_info);
        selectTemplateButton = (Button) findViewById(R.id.btn_select_template);
        selectTemplateButton.setOnClickListener(this);
        mediaGrid = (FixedGridView) findViewById(R.id.lv_media);
        voiceButton = (Button) findViewById(R.id.btn_voice);
        voiceButton.setVisibility(View.VISIBLE);
        // Press-and-hold recording is handled entirely by this touch listener, not by a click
        // listener.
        voiceButton.setOnTouchListener(new VoiceTouchListener());

        templateLayout = (LinearLayout) findViewById(R.id.ll_select_template);
        selectLayout = (LinearLayout) findViewById(R.id.ll_select);
        photoButton = (Button) findViewById(R.id.ib_photo);
        cameraButton = (Button) findViewById(R.id.ib_camera);
        photoButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        // State -3 hides the bottom bar, -2 and -1 show it and recompute the editor height, and
        // any other value changes nothing.
        final KeyboardLayout keyboardLayout = (KeyboardLayout) findViewById(R.id.ll_bottom_layout);
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKbdStateListener() {
            @Override
            public void onKbdStateChanged(int keyboardState) {
                // 根据键盘状态显示或隐藏底部布局
                switch (keyboardState) {
                    case -3:
                        keyboardLayout.setVisibility(View.INVISIBLE);
                        break;
                    case -2:
                    case -1:
                        keyboardLayout.setVisibility(View.VISIBLE);
                        adjustScrollHeight();
                        break;
                }
            }
        });
        editScrollView = (ScrollView) findViewById(R.id.sv_edit);
    }

    /**
     * Builds a fresh full-screen recording dialog on each recording and binds the tip text and
     * level image that the move handler and the poll loop update.
     */
    void showRecordDialog() {
        recordDialog = new Dialog(SendNoticeActivity.this, R.style.DialogStyle);
        recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View view = View.inflate(getContext(), R.layout.my_dialog, null);
        voiceTipView = (TextView) view.findViewById(R.id.voicetip);
        recordDialog.setContentView(view);
        // Touches outside must not dismiss it, since the dialog shows while the finger is still
        // held on the button.
        recordDialog.setCanceledOnTouchOutside(false);
        dialogImage = (ImageView) recordDialog.findViewById(R.id.dialog_img);
        recordDialog.show();
    }

    /**
     * 根据分贝支持值设置图标
     */
    void updateVolumeIcon() {
        // Maps the latest peak to one of 14 level images in roughly doubling steps; example: 1000
        // lies between 800 and 1600 and shows record_animate_04.
        int id;
        // 根据最大振幅大小分级
        if (maxAmplitude < 200.0) {
            id = R.drawable.record_animate_01;
        } else if (maxAmplitude > 200.0 && maxAmplitude < 400) {
            id = R.drawable.record_animate_02;
        } else if (maxAmplitude > 400.0 && maxAmplitude < 800) {
            id = R.drawable.record_animate_03;
        } else if (maxAmplitude > 800.0 && maxAmplitude < 1600) {
            id = R.drawable.record_animate_04;
        } else if (maxAmplitude > 1600.0 && maxAmplitude < 3200.0) {
            id = R.drawable.record_animate_05;
        } else if (maxAmplitude > 3200.0 && maxAmplitude < 5000) {
            id = R.drawable.record_animate_06;
        } else if (maxAmplitude > 5000.0 && maxAmplitude < 7000) {
            id = R.drawable.record_animate_07;
        } else if (maxAmplitude > 7000.0 && maxAmplitude < 10000.0) {
            id = R.drawable.record_animate_08;
        } else if (maxAmplitude > 10000.0 && maxAmplitude < 14000) {
            id = R.drawable.record_animate_09;

        } else if (maxAmplitude > 14000.0 && maxAmplitude < 17000) {
            id = R.drawable.record_animate_10;
        } else if (maxAmplitude > 17000.0 && maxAmplitude < 20000) {
            id = R.drawable.record_animate_11;
        } else if (maxAmplitude > 20000.0 && maxAmplitude < 24000) {
            id = R.drawable.record_animate_12;
        } else if (maxAmplitude > 24000.0 && maxAmplitude < 28000.0) {
            id = R.drawable.record_animate_13;
        } else if (maxAmplitude > 28000.0) {
            id = R.drawable.record_animate_14;
        } else {
            // A value exactly on a boundary such as 200 or 400 matches no branch, so the image
            // from the previous poll stays.
            return;
        }
        dialogImage.setImageResource(id);
    }

    /**
     * 保存草稿
     */
    protected void saveDraft() {
        // Saves only when there is text or at least one attachment; the message keeps its negative
        // id, so the stored row counts as a draft.
        if (!isContentEmpty()) {
            fillMessageFields();
            try {
                // Failures are logged only, so the screen still closes after a failed draft save.
                saveMessageToDb(message);
                showToast("已保存草稿到已发" + MessageTypeUtil.getTypeTitle(messageType));
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.i("保存到草稿");
        }
    }

    /**
     * 删除草稿（草稿消息的ID为负数）
     */
    protected void deleteDraft() {
        // Only negative ids are drafts; a positive id belongs to a sent message and is never
        // deleted here.
        if (StringUtil.parseLong(message.message_id) < 0) {
            try {
                new MessageDao().deleteByMessageId(getContext(), message.message_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 1 is contact selection, 2 templates, 3 gallery and 4 camera.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
            if (intent.getExtras() != null) {
                // 从全局变量中选择出联系人
                selectInfo = (SelectInfo) ((UxinApplication) getApplication()).getCache().get("select_info");
                // The chosen receivers are read from the application cache under "select_info",
                // not from the returned intent, which only has to carry extras.
                selectedNameView.setText(selectInfo.getSelectedName());
                refreshReceiverCount();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && intent != null) {
            // The template replaces the whole editor text and is also shown in the template info
            // view.
            String template = intent.getExtras().getString("template_content");
            messageEdit.setText(template);
            templateInfoView.setText(template);
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            // 如果 data 为null, 说明直接去拍摄了.
            // 使用存在默认路径的拍摄时, 在imageFile 之中
            if (imageFile != null && imageFile.length() > 0) {
                // An empty or missing file means the camera saved nothing; otherwise the size
                // limit is checked before resampling.
                if (!isFileSizeValid(imageFile)) {
                    showToast(R.string.toast_img_max);
                } else {
                    new ImageCompressTask().execute(imageFile);
                }
            } else {
                showToast("照片保存失败");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK && intent != null) {
            // Resolves the picked URI to a file path through the media store's DATA column.
            Uri uri = PictureUtil.getIntentUri(intent);
            if (uri == null) {
                showToast(R.string.toast_error_take_photo);
                return;
            }
            String[] proj = {MediaStore.Images.Media.DATA};
            // A query that yields no row means the source cannot be turned into a file path, so a
            // dialog shows instead.
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (!cursor.moveToNext()) {
                DialogUtil.showDialog(getContext(), "暂不支持!");
            } else {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(proj[0]);
                String picturePath = cursor.getString(column_index);
                cursor.close();
                // 验证文件的合法性
                LogUtil.i("picturePath:" + picturePath);
                if (!TextUtils.isEmpty(picturePath)) {
                    File file = new File(picturePath);
                    if (file != null) {
                        if (!isFileSizeValid(file)) {
                            showToast(R.string.toast_img_max);
                        } else {
                            new ImageCompressTask().execute(file);
                        }
                    }
                } else {
                    showToast("照片保存失败");
                }
            }
        }
    }

    /**
     * Hides the keyboard before every action so it never stays open over the next screen or
     * dialog.
     */
    @Override
    public void onClick(View view) {
        // 所有的点击事件, 都把输入法隐藏掉...
        AttachmentOpener.hideSoftInput(getContext(), messageEdit);
        switch (view.getId()) {
            case R.id.btn_select_contacts:
                openContactSelect();
                break;

            case R.id.btn_select_template:
                openTemplateSelect();
                break;

            // The left button saves a draft and closes, matching the back key.
            case R.id.image_btn_left:
                saveDraft();
                finish();
                break;

            case R.id.btn_right:
                sendMessage();
                break;

            case R.id.ib_camera:
                checkCameraPermission();
                break;

            case R.id.ib_photo:
                checkGalleryPermission();
                break;
        }
    }

    /**
     * Detaches the adapter from the grid once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaGrid.setAdapter(null);
        attachmentAdapter = null;
        LogUtil.d("send notice onDestroy");
    }

    /**
     * Stops playback and hides the recording dialog when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlaying();
        if (recordDialog != null && recordDialog.isShowing()) {
            recordDialog.dismiss();
        }
        LogUtil.d("send notice onStop");
    }

    @Override
    public void onInternalLongClick(View itemView, View v, Integer position, Object obj) {
        // The position is copied so the delete listener removes the item that was long-pressed.
        final int pos = position;  // 转成final类型
        ShareDialogHelper helper = DialogUtil.getInstance().shareNoticeInfo(this, v, com.valrivel.common.R.layout.share_dialog, "");
        final Dialog dialog = helper.getDialog();
        // 菜单
        helper.getShareView().setVisibility(View.GONE);
        helper.getCancelView().setText("取消");
        helper.getDeleteView().setBackgroundResource(com.valrivel.common.R.drawable.popup_side_l);
        helper.getCancelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        helper.getDeleteView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entry through the adapter, which was built over the attachments
                // list.
                attachmentAdapter.remove(pos);
                dialog.dismiss();
            }
        });
    }

    /**
     * On regaining focus with a recorder still open and its dialog showing, it dismisses the
     * dialog and queues a non-cancelled stop, so the clip is still finished through
     * finishRecording and its length checks.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
        } else {
            if (recorder == null) {
            } else {
                if (recordDialog != null && recordDialog.isShowing()) {
                    recordDialog.dismiss();
                    recordHandler.obtainMessage(MSG_STOP_RECORD, Boolean.valueOf(false)).sendToTarget();
                }
            }

        }
    }
}
