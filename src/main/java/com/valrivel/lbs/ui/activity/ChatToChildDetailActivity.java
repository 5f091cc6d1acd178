/*
 * Runs a chat screen where the signed-in user exchanges text and voice messages with one student
 * card passed in the starting intent. Every outgoing message is first saved through MessageDao and
 * appended to the list shown by ChatToChildAdapter, then sent: text goes straight to
 * submitFeedback, while voice is recorded with MediaRecorder, uploaded, and its returned address
 * submitted through submitVoice. A main-thread Handler drives recording: a press schedules the
 * start after a short delay, volume is polled every 100 ms, and release or the three-minute cap
 * ends it. History loads from the database in pages of 10 on a background task, and a broadcast
 * plays a sound and reloads the list.
 */
package com.valrivel.lbs.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.entity.LBS_Message;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.MediaUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.db.MessageDao;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.adapter.ChatToChildAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

/**
 * 与孩子聊天
 *
 */
public class ChatToChildDetailActivity extends BaseActivity  implements
        PullToRefreshBase.OnRefreshListener<ListView> {
    /**
     * Log tag used by the receiver and the audio-length logging.
     */
    private static final String TAG = ChatToChildDetailActivity.class.getName();
    /**
     * Substring that uploadVoice replaces in the path returned by the upload call.
     */
    protected static final CharSequence LOCAL_AUDIO_PREFIX = "/uxin";
    /**
     * Replacement text for LOCAL_AUDIO_PREFIX when the uploaded audio address is rebuilt.
     */
    protected static final CharSequence SERVER_BASE_URL = "http://203.0.113.10";
    /** 上滑手势的速度/距离阈值 */
    protected static final float SWIPE_THRESHOLD = -150.0F;

    /**
     * Pull-to-refresh wrapper; listView below is the ListView it contains, and pulling it loads
     * the next older page.
     */
    private PullToRefreshListView pullRefreshList;
    private ListView listView;
    private ImageButton voiceToggleButton;
    private Button voiceButton;
    private ImageButton keyboardButton;
    private Button sendButton;
    private EditText messageInput;
    private ChatToChildAdapter messageAdapter;
    /**
     * Set true when a fling or touch scroll reaches the last row, or when a history page returns
     * fewer than 10 rows; set false whenever scrolling goes idle. Only the gesture listener reads
     * it.
     */
    protected boolean atListBottom;
    /**
     * Read from the intent extra "student" in onCreate and dereferenced right away, so the
     * activity needs that extra to start.
     */
    private PingAnTongUserTable studentUser;
    /**
     * cardId and userId come from the student and mobile from the logged-in user; all three go
     * into every text and voice request.
     */
    private String cardId, mobile, userId;
    private int cardType ;
    private Context activityContext ;
    private MessageDao messageDao ;
    /**
     * List handed to the adapter; this class adds, removes and prepends entries and then calls
     * notifyDataSetChanged so the view follows.
     */
    private List<LBS_Message> messages = new ArrayList<LBS_Message>();
    /**
     * 1 for text (set by the send button) and 3 for voice (set when a recorder stops);
     * buildMessage copies it, so it must be set before sendNewMessage runs.
     */
    private int messageType ;
    /**
     * Button of the message played last; stopPlaying and playVoice reset its icon before anything
     * new plays or records.
     */
    private ImageButton playingButton;
    /**
     * Direction flag of the message played last; 1 picks the incoming icon set, anything else the
     * outgoing one.
     */
    private int playingIsCome;
    /**发送开始的时间**/
    private long sendStartTime ;
    private String pendingAudioPath ;
    /**
     * message_id given to the most recently built message; saveMessage only writes an upload
     * result while a row with this id exists.
     */
    private int tempMessageId ;


    /** 禁止后续操作 **/
    protected boolean cancelSend = false;
    /**
     * Last value from MediaRecorder.getMaxAmplitude, read by updateVolumeIcon to choose the volume
     * frame.
     */
    private static double currentAmplitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chattochild_detail);
        activityContext = this;
        messageDao = new MessageDao(activityContext);
        // The intent extra must be a serialized PingAnTongUserTable; the next lines read its card
        // id, type and user id.
        studentUser = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
        cardId = studentUser.getCardid();
        cardType = studentUser.getCardtype();
        userId = studentUser.getUserId() ;
        // The sender's mobile number comes from the stored login, not from the student.
        mobile = ProcessUtil.getUser(getContext()).getMobile() ;
        initViews();

        // Registration failure is only logged, but onDestroy still unregisters the same receiver.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obteria.macyandlarry.activity.CHATTOCHILD");
            registerReceiver(dbChangedReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First page of history; messages is empty here, so the query starts at offset 0.
        loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the broadcast listener so reloads stop once the screen is gone.
        unregisterReceiver(dbChangedReceiver);
        // Clears pending start, poll and max-duration messages so no recording begins or continues
        // after destroy.
        recordHandler.removeCallbacksAndMessages(null);
        // A recorder still held here means the user left mid-recording; it is released without
        // being stopped.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Frees a voice clip or notification sound still held by the shared player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * 初始化界面
     */
    private void initViews() {

        //左面按钮
        ImageButton leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        // The back button hides the soft keyboard before finishing so it does not stay open over
        // the previous screen.
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        //初始化列表
        initListView();

        //标题栏
        TextView titleTextView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        // The title shows the student card's name.
        titleTextView.setText(studentUser.getCardname());

        //底部
        voiceButton = (Button) findViewById(R.id.img_btn_voice);

        // 初始化底部组件
        messageInput = (EditText) findViewById(R.id.et_msg);
        // Caps the typed text at 500 characters.
        messageInput.addTextChangedListener(inputLengthWatcher);

        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {//发送按钮

            @Override
            public void onClick(View v) {
                // Null input becomes an empty string and whitespace is trimmed, so a blank or
                // spaces-only message is refused with a toast.
                String messageText = StringUtil.getNotNullStr(messageInput.getText()).trim();
                if (messageText.equals("")) {
                    Toast.makeText(ChatToChildDetailActivity.this, "消息不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 文字消息
                messageType = 1;
                sendText(messageInput.getText().toString().trim());
            }
        });

        keyboardButton = (ImageButton) findViewById(R.id.btn_keyboard);

        voiceToggleButton = (ImageButton) findViewById(R.id.btn_voice);
        // Switches the bottom bar to voice mode: the text field and send button hide and the
        // hold-to-talk button shows.
        voiceToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                voiceToggleButton.setVisibility(View.GONE);
                keyboardButton.setVisibility(View.VISIBLE);

                messageInput.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);

            }
        });
        // Switches back to text mode and opens the keyboard on the input field.
        keyboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                keyboardButton.setVisibility(View.GONE);
                voiceToggleButton.setVisibility(View.VISIBLE);

                voiceButton.setVisibility(View.GONE);
                messageInput.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);

                messageInput.requestFocus();
                showKeyboard(messageInput);
            }
        });

        voiceButton = (Button) findViewById(R.id.img_btn_voice);
        // Every touch on the hold-to-talk button first checks the audio permissions, then runs the
        // record gesture.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {

            // Y position at the press, compared with later move events to detect an upward cancel
            // swipe.
            private float touchStartY = 0f;
            // Whether the finger is currently far enough up to cancel; sent with the release
            // message.
            private boolean cancelled = false;
            // Time of a down event that arrived without permission; isQuickTap measures from it.
            private long pressStartTime ;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }

            // Reset to false at the start of every touch event; only the permission request
            // callback sets it, and onTouch returns it.
            private boolean permissionGranted = false ;
            private  boolean handleTouch(MotionEvent event){
                permissionGranted = false ;
                String[] permissions = PermissionConfig.AUDIO_PERMISSIONS ;
                RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
                boolean hasRight = true ;
                // One missing permission from AUDIO_PERMISSIONS is enough to clear hasRight.
                for(String auth:permissions){
                    if(!rxPermissions.hasPermission_(auth)){
                        hasRight = false ;
                    }
                }
               // Without permission only a down event asks for it; every other case, including
               // move and up events, goes on to handleTouchAction.
               if(hasRight == false && event.getAction() == MotionEvent.ACTION_DOWN){//权限未准备好
                   pressStartTime = System.currentTimeMillis() ;
                   if(isQuickTap()){//快速点击
                       return permissionGranted ;
                   }
                   requestRecordPermissions() ;
               }else{
                   handleTouchAction(event) ;
               }
                return permissionGranted ;
            }
            // True only when the time since pressStartTime is strictly between 0 and 800 ms, for
            // example 300 ms gives true and 0 ms gives false.
            private boolean isQuickTap(){
                long currentTime = System.currentTimeMillis() ;
                long ts = currentTime - pressStartTime ;
                if(0 < ts && ts < 800){
                    return true ;
                }
                return false ;
            }
            // Asks the system for the audio permissions; a refusal shows a toast and the result is
            // stored in permissionGranted.
            private void requestRecordPermissions(){
                RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
                rxPermissions
                        .request(PermissionConfig.AUDIO_PERMISSIONS)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean allow) {
                                if (allow) {
                                    LogUtil.d("所有权限允许");
                                } else {
                                    // 未获取到权限
                                    LogUtil.e("部分权限拒绝");
                                    showResToast(R.string.permission_record_refuse_for_send);
                                }
                                permissionGranted = allow ;
                            }
                        });
            }
            // Turns the touch sequence into recording steps; its return value is not what onTouch
            // hands back.
            private  boolean handleTouchAction(MotionEvent event){
                boolean processed = false;
                switch (event.getAction()) {
                    // A press resets both cancel flags, switches the button to its pressed look
                    // and schedules the start 500 ms later. If the finger lifts earlier,
                    // finishRecording removes the pending start, so a 300 ms tap never opens the
                    // recorder.
                    case MotionEvent.ACTION_DOWN:
                        cancelled = false;
                        cancelSend = false;
                        touchStartY = event.getY();
                        voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
                        voiceButton.setText(R.string.release_to_cancle);
                        voiceButton.setTextColor(getContext().getResources()
                                .getColor(com.valrivel.common.R.color.white));

                        recordStartTime = System.currentTimeMillis();

                        recordHandler.sendEmptyMessageDelayed(MESSAGE_START_RECORDING, RECORD_START_DELAY);


                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Negative when the finger has moved up; starting at y 500 and moving to
                        // 430 gives -70, which reaches the -60 limit and marks the recording as
                        // cancelled.
                        float dy = event.getY() - touchStartY;
                        // voiceTipText exists only after showRecordDialog, so moves before the
                        // recording dialog appears change nothing.
                        if (dy <= -60.0f && voiceTipText!=null) {
                            voiceTipText.setTextColor(getContext().getResources()
                                    .getColor(R.color.red));
                            voiceTipText.setText("松开手指，取消发送");
                            cancelled = true;
                        } else if (null != voiceTipText) {
                            voiceTipText.setTextColor(getContext().getResources()
                                    .getColor(com.valrivel.common.R.color.white));
                            voiceTipText.setText("手指上滑，取消发送");
                            cancelled = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The cancel flag travels in msg.obj, and finishRecording runs on the
                        // handler after any messages already queued.
                        recordHandler.obtainMessage(MESSAGE_FINISH_RECORDING, cancelled).sendToTarget();
                        processed = false;
                        break;
                }
                return processed;
            }
        });
    }

    /**显示键盘*/
    private  void showKeyboard(View view){
        // Errors from the input method service are printed and ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(messageInput, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化列表
     */
    private void initListView() {
        pullRefreshList = (PullToRefreshListView) findViewById(R.id.chattochild_list);
        // Only pulling from the top is allowed, which triggers onRefresh to load older messages.
        pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 只能下拉
        pullRefreshList.setOnRefreshListener(this);
        listView = pullRefreshList.getRefreshableView();
        // Always-scroll keeps the view at the newest message whenever the adapter changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
            private int lastFirstVisibleItem = 0;
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                LogUtil.d("onScroll firstVisibleItem =" + firstVisibleItem
                        + " visibleItemCount=" + visibleItemCount + " totalItemCount=" + totalItemCount);
                // Scrolling is turned off while a refresh runs so prepending an older page does
                // not jump to the bottom.
                listView.setTranscriptMode(pullRefreshList.isRefreshing() ? ListView.TRANSCRIPT_MODE_DISABLED
                        : ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                lastFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LogUtil.d("onScrollStateChanged scrollState ="+scrollState);
                // atListBottom becomes true only during an active scroll or fling that shows the
                // last row.
                if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL){
                    if(view.getLastVisiblePosition() == (view.getCount() -1)){
                        atListBottom = true ;
                    }
                } else {
                    atListBottom = false ;
                }
            }
        };
        // 手势监听器（创建后未被使用）
        new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            float startX;
            float startY;
            /*
             * onDown(MotionEvent motionEvent)
             * 用户按下屏幕就会触发，参数motionEvent为down事件的封装，多为手指的坐标
             */
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            /*
             * onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY)
             *翻滚后手指抬起触发事件，velocityX为手指抬起时手指在x轴速度，正数向右，负数向左；
             * velocityY为手指抬起时手指在y轴速度，正数向下，负数向上。
             */
            @Override
            public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent,
                                   float velocityX, float velocityY) {
                // velocityY is negative for an upward fling; at or below -150 px/s the keyboard
                // opens if the list is at its bottom, otherwise it hides.
                float y = velocityY;
                if (y <= SWIPE_THRESHOLD) {
                    if(atListBottom){//在列表底部
                        messageInput.requestFocus();
                        showKeyboard(messageInput);
                    }else{
                        hideKeyboard();
                    }
                    return false;
                } else {
                    hideKeyboard();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent arg0) {
                //长按触屏，超过一定时长，就会触发这个事件
            }

            /*
             * onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY)
             * 手指在触屏上滑动，distanceX为手指在x轴上偏移的距离，distanceY为手指在y轴上偏移的距离
             *
             */
            @Override
            public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent,
                                    float distanceX, float distanceY) {
                // distanceY is the movement since the previous scroll event, so the -150 threshold
                // needs a large jump between two events.
                float y = distanceY;
                if (y <= SWIPE_THRESHOLD) {
                    if(atListBottom){//在列表底部
                        messageInput.requestFocus();
                        showKeyboard(messageInput);
                    }else{
                        hideKeyboard();
                    }
                    return false;
                } else {
                    hideKeyboard();
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent arg0) {


            }

            @Override
            public boolean onSingleTapUp(MotionEvent arg0) {
                return false;
            }
        });
        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // click.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                hideKeyboard();
                return false;
            }
        });
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Image loading is not paused during scroll or fling; the wrapper forwards each scroll
        // callback to onScroll above.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false,false, onScroll));
        // The adapter gets voicePlayListener so tapping a voice bubble reaches playVoice.
        messageAdapter = new ChatToChildAdapter(this, messages, voicePlayListener);
        listView.setAdapter(messageAdapter);
    }
    /******************** UI Widget Method End ****************************/

    /** 隐藏键盘 **/
    private void hideKeyboard() {
        // Any failure while hiding the keyboard is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * 点击发送
     *
     * @param msg
     */
    protected void sendText(String msg) {
        // A null audio path sends the text route in sendMessage.
        sendNewMessage(msg, null);
    }

    /**************录音*****************/
    private static final long RECORD_START_DELAY = 500;
    /**
     * Shortest accepted clip, compared with MediaUtil.getVoiceDuration; a result of 800 is refused
     * as too short.
     */
    private static final long MIN_VOICE_DURATION = 1000;
    protected long recordStartTime;
    /**最大录音时间:3分钟*/
    public static final long MAX_RECORD_DURATION = 3 * 60 * 1000;

    /**
     * Handler message codes; finishRecording removes all four so nothing stale fires after a
     * recording ends.
     */
    private final int MESSAGE_START_RECORDING = 0;//开始录音的消息
    private final int MESSAGE_UPDATE_VOLUME = 1;//更新音量
    private final int MESSAGE_FINISH_RECORDING = 2;//结束录音
    /**最大录音:即录音的结束时间*/
    private final int MESSAGE_MAX_RECORDING = 3;

    private MediaRecorder recorder;
    private Dialog recordDialog;

    private ImageView volumeImage;
    protected TextView voiceTipText;
    private File audioFile;

    /**
     * Playback stops first so a playing clip does not end up in the recording. With no external
     * storage it returns before creating the recorder or file, and the later release then reports
     * the clip as too short.
     */
    private void startRecording() {
        try {
            stopPlaying();
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showResToast(R.string.no_sdcard);
                return;
            }

            AttachmentOpener.vibrate2((Activity) getContext(), 300);
            // The file is named by the current millisecond time with an .amr extension, matching
            // the AMR-NB format set below.
            audioFile = FileUtil.createFile("/unxin/audio/", System.currentTimeMillis() + ".amr");

            recorder = new MediaRecorder();
            // MediaRecorder needs source, format, encoder and output file set in this order before
            // prepare and start, or it throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            showResToast(R.string.record_begin);
            // The max-duration stop is scheduled only after start succeeds, and the first volume
            // poll follows 100 ms later, once showRecordDialog has created volumeImage.
            recordHandler.sendEmptyMessageDelayed(MESSAGE_MAX_RECORDING, MAX_RECORD_DURATION);
            showRecordDialog();
            recordHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_VOLUME, 100);
        } catch (IOException e) {
            // Only IOException is caught; other failures from prepare or start reach the handler's
            // caller.
            e.printStackTrace();
        }
    }



    /**
     * Builds the full-screen, title-less recording overlay, which a touch outside cannot dismiss;
     * it sets voiceTipText for the cancel hint and volumeImage for the level frames.
     */
    private void showRecordDialog() {
        recordDialog = new Dialog(this, R.style.DialogStyle);
        recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题

        recordDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View view = View.inflate(getContext(), R.layout.my_dialog, null);
        voiceTipText = (TextView) view.findViewById(R.id.voicetip);
        // 通过style文件设置了对话框的样式
        recordDialog.setContentView(view);
        recordDialog.setCanceledOnTouchOutside(false);// touch屏幕不消失
        volumeImage = (ImageView) recordDialog.findViewById(R.id.dialog_img);
        recordDialog.show();
    }

    /**
     * Created on the main thread, so starting, polling and finishing all run there, one after
     * another in queue order.
     */
    @SuppressLint("HandlerLeak")
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached 500 ms after a press unless the release already removed it.
                case MESSAGE_START_RECORDING:
                    startRecording();
                    break;
                case MESSAGE_UPDATE_VOLUME:
                    updateAmplitude();
                    break;
                case MESSAGE_FINISH_RECORDING:
                    finishRecording(((Boolean) msg.obj), false);
                    break;

                // Finishing with send true delivers the clip without waiting for the finger to
                // lift.
                case MESSAGE_MAX_RECORDING://最大录音时间到
                    showTextToast("最大录音时间到");
                    finishRecording(false, true);
                    break;
            }
        }

        // Reads the peak since the previous call, updates the icon and reschedules itself until
        // finishRecording removes the poll.
        private void updateAmplitude() {
            currentAmplitude = recorder.getMaxAmplitude();
            updateVolumeIcon();
            recordHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_VOLUME, AMPLITUDE_POLL_INTERVAL);
        }

        // Cleans up in a fixed order: removes pending messages, restores the button, stops and
        // releases the recorder, and only then checks for cancel, so a cancelled recording is
        // still torn down.
        private void finishRecording(boolean cancel, boolean send) {
            try {
                recordHandler.removeMessages(MESSAGE_START_RECORDING);
                recordHandler.removeMessages(MESSAGE_UPDATE_VOLUME);
                recordHandler.removeMessages(MESSAGE_FINISH_RECORDING);
                recordHandler.removeMessages(MESSAGE_MAX_RECORDING);
                voiceButton.setBackgroundResource(R.drawable.bg_chatbottom_input);
                voiceButton.setText(R.string.press_to_talk);
                voiceButton.setTextColor(getContext().getResources().getColor(R.color.press_to_talk));
                if (recorder != null) {
                    recordDialog.dismiss();
                    // release runs in finally even when stop throws, for example on a clip too
                    // short to hold data; that exception then goes to the outer catch and shows a
                    // failure toast.
                    try {
                        recorder.stop();
                    } finally {
                        recorder.release();
                        recorder = null;
                    }
                    // 语音消息
                    messageType = 3;
                }
                // On cancel the file stays on disk but nothing is sent; the finally block still
                // clears audioFile.
                if (cancel)
                    return;

                if (null != audioFile) {
                    // A duration of 0 is treated as missing permission or a failed recording;
                    // anything under 1000 is too short.
                    int duration = MediaUtil.getVoiceDuration(getContext(), audioFile.getAbsolutePath());
                    boolean tooShort = duration < MIN_VOICE_DURATION;
                    if (0 == duration) {//没有权限,或其它原因
                    	showResToast(R.string.record_permission_prohibit);
                        return;
                    } else if (tooShort) {//录音时间太短
                        showResToast(R.string.record_time_too_short);
                        return;
                    }
                    // After an automatic send, cancelSend stays true and audioFile is cleared, so
                    // the release that follows sends nothing more.
                    if (send) {//超过最长录音时间,自动发送
                        cancelSend = true;
                        sendVoice(audioFile.getAbsolutePath());
                    } else if (!(cancel || cancelSend)) {//发送录音
                        cancelSend = false;
                        sendVoice(audioFile.getAbsolutePath());
                    }
                } else {//正常情况下,如果有文件,不可能[长度太短]
                    showResToast(R.string.record_time_too_short);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // With no free space the storage toast is shown; any other failure gets the
                // generic record-failure toast.
                if (FileUtil.getFreeDiskSpace() <= 0) {
                    showResToast(R.string.noFreeDiskSpace);
                } else {//未知异常
                	showResToast(R.string.record_failure);
                }
            } finally {
                // Clearing audioFile here means a second finish call finds no file and never sends
                // the same clip twice.
                audioFile = null;
            }
        }
    };

    /**
     * Delay between volume polls while recording.
     */
    private static final long AMPLITUDE_POLL_INTERVAL = 100;
    private static final long DIALOG_DELAY = 300;

    /**
     * Maps the amplitude to one of 14 frames by range; 3000 lies between 1600 and 3200 and shows
     * frame 05, while 30000 is above 28000 and shows frame 14.
     */
    void updateVolumeIcon() {
        if (currentAmplitude < 200.0) {
            volumeImage.setImageResource(R.drawable.record_animate_01);
        } else if (currentAmplitude > 200.0 && currentAmplitude < 400) {
            volumeImage.setImageResource(R.drawable.record_animate_02);
        } else if (currentAmplitude > 400.0 && currentAmplitude < 800) {
            volumeImage.setImageResource(R.drawable.record_animate_03);
        } else if (currentAmplitude > 800.0 && currentAmplitude < 1600) {
            volumeImage.setImageResource(R.drawable.record_animate_04);
        } else if (currentAmplitude > 1600.0 && currentAmplitude < 3200) {
            volumeImage.setImageResource(R.drawable.record_animate_05);
        } else if (currentAmplitude > 3200.0 && currentAmplitude < 5000) {
            volumeImage.setImageResource(R.drawable.record_animate_06);
        } else if (currentAmplitude > 5000.0 && currentAmplitude < 7000) {
            volumeImage.setImageResource(R.drawable.record_animate_07);
        } else if (currentAmplitude > 7000.0 && currentAmplitude < 10000.0) {
            volumeImage.setImageResource(R.drawable.record_animate_08);
        } else if (currentAmplitude > 10000.0 && currentAmplitude < 14000.0) {
            volumeImage.setImageResource(R.drawable.record_animate_09);
        } else if (currentAmplitude > 14000.0 && currentAmplitude < 17000.0) {
            volumeImage.setImageResource(R.drawable.record_animate_10);
        } else if (currentAmplitude > 17000.0 && currentAmplitude < 20000.0) {
            volumeImage.setImageResource(R.drawable.record_animate_11);
        } else if (currentAmplitude > 20000.0 && currentAmplitude < 24000.0) {
            volumeImage.setImageResource(R.drawable.record_animate_12);
        } else if (currentAmplitude > 24000.0 && currentAmplitude < 28000.0) {
            volumeImage.setImageResource(R.drawable.record_animate_13);
        } else if (currentAmplitude > 28000.0) {
            volumeImage.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**********************
     * 发送语音消息
     *************************/
    public void sendVoice(String audioPath) {
        // A null text with an audio path sends the voice route in sendMessage.
        sendNewMessage(null, audioPath);
    }



    /************ Media Method *********************/
    private MediaPlayer mediaPlayer = null;

    /** 播放通知提示音 */
    private void playNotificationSound() {
        // The sound is stored in the mediaPlayer field that voice playback and onDestroy also use;
        // a null from create ends the method quietly.
        mediaPlayer = MediaPlayer.create(this, getNotificationUri());
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setLooping(false);
        try {
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start();
    }

    private Uri getNotificationUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Resets the last bubble's icon first, then stops and releases the player only if it is
     * playing.
     */
    private void stopPlaying() {
        showVoiceIcon(playingButton, playingIsCome);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            LogUtil.i("stop play...");
        }
    }


    /**语音播放监听器*/
    protected ChatToChildAdapter.OnMessageActionListener voicePlayListener = new ChatToChildAdapter.OnMessageActionListener() {
        @Override
        public void onMessageAction(final LBS_Message msg, ImageButton voiceButton,ImageView unReadImageView) {
            LogUtil.i("start play music................");
            playVoice(msg,voiceButton,unReadImageView);
        }
    };

    /**
     * Called from the playback thread, so the drawable swap is posted to the UI thread; a
     * direction of 1 takes the left animation, anything else the right one.
     */
    protected void startPlayAnimation(final ImageButton button,final int isCome){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.getNotNullStr(isCome).equals("1")) {
                    button.setImageResource(R.drawable.voice_play_bg_left);
                } else {
                    button.setImageResource(R.drawable.voice_play_bg_right);
                }
                AnimationDrawable animationDrawable = (AnimationDrawable)button.getDrawable();
                animationDrawable.start();
            }
        });

    }

    /**
     * Returns at once when the message has no audio path. Otherwise it resets the previous icon,
     * hides the unread badge and starts a worker thread that stops old playback, builds a fresh
     * player, starts the animation, then prepares and plays the address synchronously off the UI
     * thread.
     */
    protected void playVoice(final LBS_Message msg,final ImageButton button,ImageView unReadImageView){
        try {
            final String url = msg.audio_path;
            if(TextUtils.isEmpty(url)){
                return;
            }
            showVoiceIcon(playingButton, playingIsCome);
            System.out.println("play voiceButton:" + button);
            if(unReadImageView != null){
                unReadImageView.setVisibility(View.GONE);
            }

            new Thread() {
                @Override
                public void run() {
                    try {
                        stopPlaying();
                        System.out.println("init Mediaplayer voiceButton:" + button);
                        preparePlayer(button,msg.is_come);
                        startPlayAnimation(button,playingIsCome) ;
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            LogUtil.i("url:" + url);
                            // audio_path may be a local file path or the URL set by uploadVoice;
                            // MediaPlayer accepts both.
                            mediaPlayer.setDataSource(url);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            mediaPlayer.setLooping(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure on the worker thread puts the bubble back to its still icon.
                        showVoiceIcon(button, msg.is_come);

                    }
                }
            }.start();

            // Recorded right after the worker thread starts so the next playback or recording
            // knows which icon to reset.
            playingButton = button;
            playingIsCome = msg.is_come;
        } catch (Exception e) {
            e.printStackTrace();
            showVoiceIcon(button, msg.is_come);
        }
    }
    /**
     * Posts the still speaker icon to the UI thread: 1 gives the black variant, anything else the
     * white one; a null button is skipped.
     */
    private void showVoiceIcon(final ImageButton button,final int isCome){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (button != null) {
                        button.clearAnimation();
                        if (StringUtil.getNotNullStr(isCome).equals("1")) {
                            button.setImageResource(R.drawable.sound_black3);
                        } else {
                            button.setImageResource(R.drawable.sound_white3);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (StringUtil.getNotNullStr(isCome).equals("1")) {
                        button.setImageResource(R.drawable.sound_black3);
                    } else {
                        button.setImageResource(R.drawable.sound_white3);
                    }
                }
            }
        });
    }
    /**
     * Releases any previous player before creating a new one, then installs listeners that put the
     * icon back when the clip ends or fails.
     */
    private void preparePlayer(final ImageButton button,final int isCome) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.i("mferror");
                showVoiceIcon(button, isCome);
                // Returning true marks the error handled, so the completion listener is not called
                // as well.
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                LogUtil.i("mfok");
                System.out.println("播放完成voiceButton：" + button);
                showVoiceIcon(button, isCome);
            }
        });
    }

    /**************Server Method*********************/
    private void loadHistory() {
        // Skipped when the card has no id, so an empty card never queries the database.
        if(!TextUtils.isEmpty(cardId)) {
            new LoadMessagesTask(cardId).execute();
        }
    }

    /**
     * Loads one page of stored messages off the UI thread and hands it back on the UI thread
     * through onHistoryLoaded.
     */
    protected  class LoadMessagesTask extends FixedAsyncTask {
        private String queryCardId ;
        public LoadMessagesTask(String cardId) {
           queryCardId = cardId ;
        }
        protected List<LBS_Message> queryMessages(String... params) {
            try {
                // Offset is the current size of messages and the limit is 10, so with 20 rows
                // loaded the next call asks for rows 20 to 29; an error returns null.
                return messageDao.getMessages(ChatToChildDetailActivity.this,queryCardId,messages.size(),10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null ;
        }
        protected void onMessagesLoaded(List<LBS_Message> data) {
            onHistoryLoaded(data);
        }
        @Override
        protected Object doInBackground(Object... params) {
            return queryMessages();
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            onMessagesLoaded((List<LBS_Message>) result);
        }
    }

    /**
     * Ends the refresh spinner, prepends the page and moves the selection by the page size; for a
     * page of 10 it selects position 10, the row that was on top before.
     */
    public void onHistoryLoaded(List<LBS_Message> data) {
        try {
            pullRefreshList.onRefreshComplete();
            if (data != null && data.size() != 0) {
                messages.addAll(0, data);
                messageAdapter.notifyDataSetChanged();

                listView.setSelection(data.size());
            }

            // A null page or one with fewer than 10 rows means no older messages remain.
            if(data == null || data.size() < 10){ //默认每页10条
                //没有更多记录
                atListBottom = true ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*****************************************************************/

    private void sendNewMessage( String content, String voice_path) {
        // Start time of the send, used by onSendResult to log how long it took.
        sendStartTime = System.currentTimeMillis() ;
        LogUtil.i("开始创建消息:"+ DateUtil.getCurDate(sendStartTime));
        LBS_Message msg = buildMessage(content, voice_path);
        // The local save comes first; if it fails the user sees a toast and nothing is shown or
        // sent.
        boolean ok = messageDao.saveMessage(ChatToChildDetailActivity.this, msg);//保存消息到数据库
        if (ok) {//保存到本地数据库success,就显示出来
            // The input is cleared only for text, so a failed voice save leaves typed text
            // untouched.
            if (!TextUtils.isEmpty(content)) {
                messageInput.setText("");
            }
            addMessageToList(msg);
            sendMessage(msg);
        } else {
            showTextToast("消息存储失败");
        }
    }

    /**
     * Builds an outgoing record: is_come 0 for the local user, read, state unsent, type taken from
     * messageType. Content and audio path are set only when non-empty. created_at uses the pattern
     * yyyy-MM-dd HH:mm:ss, and the id comes from the negated clock narrowed to int, which also
     * goes into tempMessageId.
     */
    private LBS_Message buildMessage(String content, String voice_path) {
        LBS_Message msg = new LBS_Message();
        msg.card_id = cardId ;
        msg.card_type = cardType +"" ;
        msg.message_type = messageType ;
        msg.is_come = 0 ;//本机用户
        msg.send_state = AppConfig.SEND_STATE_UNSENT ;//发送状态：未发送
        msg.is_read = 1 ;
        if (!TextUtils.isEmpty(content)) {
            msg.content = content;
        }
        if (!TextUtils.isEmpty(voice_path)) {
            msg.audio_path = voice_path;
            pendingAudioPath = voice_path;
        }
        tempMessageId = (int) (-System.currentTimeMillis());//临时数据库标识
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        msg.created_at = formatter.format(System.currentTimeMillis());
        msg.message_id = StringUtil.getNotNullStr(tempMessageId);
        return msg;
    }

    private void sendMessage(final LBS_Message message) {
        // A message with an audio path must be uploaded first; text goes straight to the server.
        if (!TextUtils.isEmpty(message.audio_path)) {
            uploadVoice(message, new Response.Listener<LBS_Message>() {
                public void onUploaded(final LBS_Message msg) {
                    onSendResult(message, msg);
                }
                @Override
                public void onResponse(LBS_Message result) {
                    onUploaded(result) ;
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMsg = getString(R.string.send_failure_tip) + ":"
                            + new ErrorMessageHelper().getErrorMessage(getContext(), error);
                    showTextToast(errorMsg);
                    // The failed message is removed and added again so it moves to the end of the
                    // list marked failed, and the failed state is written to the database.
                    if (message != null) {
                        if (messages != null) {
                            messages.remove(message);
                        }
                        message.send_state = AppConfig.SEND_STATE_FAILED;
                        addMessageToList(message);
                        messageDao.updateSendState(ChatToChildDetailActivity.this,message.message_id,"" + AppConfig.SEND_STATE_FAILED);
                    }
                }
            });
        } else {
            sendTextToServer(message) ;
        }
    }


    /***
     * 上传语音
     *
     * @param msg
     * @param listener
     * @param errorListener
     */
    private void uploadVoice(final LBS_Message msg, final Response.Listener<LBS_Message> listener,
                                 final Response.ErrorListener errorListener) {
        try {
            // On upload success audio_path is rewritten, the voice is submitted to the server, and
            // the caller's listener, which leads to onSendResult, receives the same msg object.
            Response.Listener<String> uploadListener = new Response.Listener<String>() {
                public void onUploaded(String audioURL) {
                    // Each occurrence of LOCAL_AUDIO_PREFIX in the returned path is replaced with
                    // SERVER_BASE_URL. The result becomes the audio address sent to the server and
                    // shown in the list; a path still relative is on the download host.
                    msg.audio_path = BaseApi.getFullUrl(activityContext, audioURL.replace(LOCAL_AUDIO_PREFIX, SERVER_BASE_URL));
                    Log.e("上传语音", "uploadAudio>>msg.audio_path=" + msg.audio_path);
                    sendVoiceToServer(msg);
                    listener.onResponse(msg);
                }

                @Override
                public void onResponse(String result) {
                    onUploaded(result) ;
                }
            };

            Response.ErrorListener ErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            };

            // A missing or empty file is turned into a VolleyError, which the catch below passes
            // to errorListener; when errorListener is null the upload is tried anyway.
            File audioFile = new File(msg.audio_path);
            if ((audioFile == null || !audioFile.exists() || audioFile.length() <= 0) && errorListener != null) {
                throw new VolleyError("音频文件不存在");
            }
            Map<String,File> fileMap = new ArrayMap<String, File>() ;
            // The audio goes into the file map under the key "picture" and is sent with the same
            // upload call used for pictures.
            fileMap.put("picture", audioFile) ;
            LbsApiClient.getInstance().uploadPictures(activityContext,null,fileMap,uploadListener,ErrorListener) ;
        } catch (Exception e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }


    /**
     * Submits the uploaded address with voiceType 1. Success marks the message sent in memory only
     * and refreshes the list; a failure re-adds it at the end as failed and stores that state.
     */
    private void sendVoiceToServer(final LBS_Message msg) {
        Map<String,String> queryMap = new ArrayMap<String, String>() ;
        queryMap.put("cardId",cardId) ;
        queryMap.put("userId",userId) ;
        queryMap.put("voiceUrl",msg.audio_path) ;
        queryMap.put("voiceType","1") ;
        queryMap.put("mobile",mobile) ;
        Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>() {
            public void onResult(ResultBean result) {
                msg.send_state = AppConfig.SEND_STATE_SENT;
                messageAdapter.notifyDataSetChanged() ;
                // The success toast appears only when the response body was parsed to a non-null
                // result.
                if(result != null){
                    showTextToast("发送成功") ;
                }
            }

            @Override
            public void onResponse(ResultBean response) {
                onResult(response) ;
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = getString(R.string.send_failure_tip) + ":"
                        + new ErrorMessageHelper().getErrorMessage(getContext(), error);
                showTextToast(errorMsg);
                if (msg != null) {
                    if (messages != null) {
                        messages.remove(msg);
                    }
                    msg.send_state = AppConfig.SEND_STATE_FAILED;
                    addMessageToList(msg);
                    messageDao.updateSendState(ChatToChildDetailActivity.this, msg.message_id, "" + AppConfig.SEND_STATE_FAILED);
                }

            }
        };
        LbsApiClient.getInstance().submitVoice(activityContext,queryMap,listener,errorListener) ;
    }

    /**
     * Submits the text content; success stores the sent state in the database as well as in
     * memory. Failure handling matches the voice path.
     */
    private void sendTextToServer(final LBS_Message msg) {
        Map<String,String> queryMap = new ArrayMap<String, String>() ;
        queryMap.put("cardId",cardId) ;
        queryMap.put("userId",userId) ;
        queryMap.put("content",msg.content) ;
        queryMap.put("mobile",mobile) ;
        Response.Listener<ResultBean> listener = new Response.Listener<ResultBean>() {
            public void onResult(ResultBean result) {
                msg.send_state = AppConfig.SEND_STATE_SENT;
                messageDao.updateSendState(ChatToChildDetailActivity.this, msg.message_id, "" + AppConfig.SEND_STATE_SENT);
                messageAdapter.notifyDataSetChanged() ;
                if(result != null){
                    showTextToast("发送成功") ;
                }
            }

            @Override
            public void onResponse(ResultBean response) {
                onResult(response) ;
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg = getString(R.string.send_failure_tip) + ":"
                        + new ErrorMessageHelper().getErrorMessage(getContext(), error);
                showTextToast(errorMsg);
                if (msg != null) {
                    if (messages != null) {
                        messages.remove(msg);
                    }
                    msg.send_state = AppConfig.SEND_STATE_FAILED;
                    addMessageToList(msg);
                    messageDao.updateSendState(ChatToChildDetailActivity.this, msg.message_id, "" + AppConfig.SEND_STATE_FAILED);
                }

            }
        };
        LbsApiClient.getInstance().submitFeedback(activityContext,queryMap,listener,errorListener) ;
    }

    private  boolean isSent(LBS_Message msg){
        if(AppConfig.SEND_STATE_FAILED.equals("send_state")){
            return true ;
        }
        return false ;
    }

    /**
     * 语音上传成功后处理消息
     * @param sent
     * @param receive
     */
    public void onSendResult(LBS_Message sent, LBS_Message receive) {

        String tipString = "发送失败" ;
        try {
            if (sent != null) {
                if (!isSent(sent)) {
                    if (messages != null) {
                        messages.remove(sent) ;
                    }
                }
            }
            resolveAudioLength(receive) ;
            receive.is_come = 0 ;
            receive.is_read = 1 ;
            receive.send_state = AppConfig.SEND_STATE_SENT ;

            saveMessage(receive) ;

            long endTime = System.currentTimeMillis() ;
            LogUtil.i("消息发送结束:"+DateUtil.getCurDate(endTime)+"[耗时："+(endTime-sendStartTime)+"豪秒]");
            // Returning here skips the failure toast below; only exceptions reach it, and a
            // NullPointerException shows its own message instead.
            return ;
        } catch (NullPointerException e) {
                tipString = e.getMessage();
        } catch (Exception e) {
	            
        }
        showTextToast(tipString);
    }

    private void resolveAudioLength(LBS_Message msg){
        if(!TextUtils.isEmpty(msg.audio_path)){
            // Length is read from the final audio_path, which after upload is the server address.
            String voiceLen = MediaUtil.getVoiceLength(this,msg.audio_path) ;
            Log.e(TAG, "dealMedia>>voiceLen= " + voiceLen + ",audio_path= " + msg.audio_path);
            msg.audio_length = voiceLen ;
        }
    }

    //保存消息
    private void saveMessage(LBS_Message msg) {
        if (msg == null) {
            return;
        }
        boolean exist = messageDao.messageExists(this, StringUtil.getNotNullStr(tempMessageId));
        if (exist) {
            messageDao.saveMessage(this, msg);
            addMessageToList(msg);

        }
    }

    /**
     * Appends and refreshes only when contains finds no equal entry, so repeated calls with the
     * same object do not duplicate rows.
     */
    private void addMessageToList(LBS_Message msg) {
        if (messages != null) {
            boolean exist = messages.contains(msg);
            if (!exist) {
                messages.add(msg);
                messageAdapter.notifyDataSetChanged() ;
            }
        }
    }




    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        messageAdapter.clear() ;
        loadHistory();
    }
    /*********** Text Watcher ****************/

    /** 控制输入框的输入长度 */
    private TextWatcher inputLengthWatcher = new TextWatcher() {
        /** 最多可以输入的字数 */
        private static final int MAX_INPUT_LENGTH = 500;

        // Sequence passed to beforeTextChanged; its length decides whether the edit went over the
        // limit.
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 只能输入固定数量的字数
            if ((temp.length()) > MAX_INPUT_LENGTH) {
                showTextToast("最多输入" + MAX_INPUT_LENGTH + "个字");

                s.delete(MAX_INPUT_LENGTH, temp.length());
            }
        }
    };

    /**
     * 收到聊天广播时播放提示音并重新加载界面数据
     */
    private BroadcastReceiver dbChangedReceiver = new BroadcastReceiver() {

        // Each matching broadcast plays the default notification sound, clears the adapter and
        // reloads history from the database.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "DBChangedReceiver:接收到广播");
            playNotificationSound();
            messageAdapter.clear();
            loadHistory();
        }
    };



}
