/*
 * Shows one notice, passed in the launching intent under "notice": its text, its recipients, its
 * attachments, and read and sign statistics fetched from the server. onCreate calls findViews,
 * setupViews and refreshStatus in that order. setupViews calls bindNotice, which fills the views
 * and creates the attachment adapter. The status response rebuilds unreadList and unsignedList;
 * updateReadStatus shows them and the open*List methods turn them into receiver-id sets for
 * MessageStatic. Audio attachments share one MediaPlayer, guarded by playToken, so a newer play or
 * stopAudio discards a player that is still preparing.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.AttachmentAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.MessageApi.MessageReadReporter;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageStaticBean;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 通知详情界面
 */
public class NoticeDetailXiActivity extends BaseActivity implements View.OnClickListener,
        BaseListAdapter.OnInternalClickListener {
    /**
     * Notice taken from the intent extras; while it is null, refreshStatus requests nothing.
     */
    private Message notice;
    private AttachmentAdapter attachmentAdapter;
    private EditText contentEdit;
    private TextView selectContactsName;
    private TextView selectContactsNum;
    private Button selectContactsButton;
    private ImageButton leftButton;
    /**
     * Starts as an empty Message, and bindNotice replaces it with the notice. Forwarding and the
     * receiver lists read it, so they still work when no notice was passed.
     */
    private Message message = new Message();
    /**
     * Empty default that the adapter receives when the notice has no attachments.
     */
    private List<AttachDescription> attachList = new ArrayList<AttachDescription>();
    private RelativeLayout sendInfoLayout;
    private RelativeLayout readInfoLayout;
    private TextView staticInfoText;
    private TextView sendNumText;
    private TextView readNumText;
    /**
     * The single active player; playAudio and stopAudio only read or replace it while holding this
     * object's lock.
     */
    private MediaPlayer player;
    /**
     * Bumped by every playAudio and stopAudio call. A prepare that finishes holding an older value
     * releases its own player instead of starting it.
     */
    private int playToken;
    /**
     * Button of the last playAudio call, reset to its idle icon when the next clip starts.
     */
    private ImageButton currentPlayButton;
    /**
     * Receivers whose is_read flag was false in the last status response; cleared and refilled on
     * each response.
     */
    protected List<MessageStaticBean> unreadList = new ArrayList<MessageStaticBean>();
    private String typeName;
    private FixedGridView mediaGrid;
    private RelativeLayout staticInfoLayout;
    private TextView signedNumText;
    private RelativeLayout signedHintLayout;
    private TextView unsignedNumText;
    private RelativeLayout unsignedHintLayout;
    /**
     * Receivers whose is_signed flag was false in the last status response. One receiver can be in
     * both lists.
     */
    protected List<MessageStaticBean> unsignedList = new ArrayList<MessageStaticBean>();
    private int messageType;
    /**
     * Error text from the last failed status request, shown in red by updateReadStatus(null).
     */
    private String loadError;

    /**
     * 启动播放动画
     *
     * @param playButton
     */
    private void startPlayAnimation(final ImageButton playButton) {
        // Posted to the UI thread because playMessageAudio calls this from a worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                playButton.setImageResource(R.drawable.voice_play_notice);
                // The cast relies on voice_play_notice being an animation drawable.
                AnimationDrawable animationDrawable = (AnimationDrawable) playButton.getDrawable();
                animationDrawable.start();
            }
        });
    }

    /**
     * 播放音频
     *
     * @param path
     */
    private void playAudio(final ImageButton button, String path) {
        // 切换的时候，先把上一个停掉
        resetPlayButton(currentPlayButton);

        // Token claimed for this call. Whichever later call bumps playToken makes this playback
        // stale.
        final int token;
        // Under the lock the previous player is stopped and released and a new token is taken, so
        // an earlier call still inside prepare sees a mismatch.
        synchronized (this) {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            token = ++playToken;
        }

        final MediaPlayer mp = new MediaPlayer();
        LogUtil.i("url:" + path);
        try {
            mp.reset();
            mp.setDataSource(path);
            // prepare blocks until the source is ready, which is why playMessageAudio runs this on
            // its own thread.
            mp.prepare();
            synchronized (this) {
                // Example: tapping clip A takes token 1; tapping clip B while A prepares takes
                // token 2. When A's prepare returns, 1 != 2, so A's player is released and only B
                // plays.
                if (token != playToken) {
                    mp.release();
                    return;
                }
                player = mp;
                mp.start();
                mp.setLooping(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (this) {
                if (player != mp) {
                    mp.release();
                }
            }
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; the button is reset either way.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                resetPlayButton(button);
                return true;
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                resetPlayButton(button);
            }
        });

        // Remembered so the next playAudio can restore this button's idle icon.
        currentPlayButton = button;
    }

    /**
     * 播放消息里的音频
     *
     * @param message
     * @param playButton
     */
    private void playMessageAudio(final Message message, final ImageButton playButton) {
        try {
            resetPlayButton(playButton);

            // A null path throws on startsWith, and the outer catch resets the button.
            String audioUrl1 = message.audio_path;
            // Paths starting with "/cache" are relative and get the download base URL prepended,
            // e.g. "/cache/a.amr" becomes base + "/cache/a.amr". Other paths are used unchanged.
            if (audioUrl1.startsWith("/cache")) {
                audioUrl1 = Init.getInstance().getDownLoadBaseUrl() + audioUrl1;
            }
            final String audioUrl = audioUrl1;

            // Playback is set up off the UI thread because playAudio blocks in prepare.
            new Thread() {
                public void run() {
                    try {
                        playAudio(playButton, audioUrl);
                        // Runs after playAudio returns, whether it started the player or returned
                        // early.
                        startPlayAnimation(playButton);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resetPlayButton(playButton);
                    }
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
            resetPlayButton(playButton);
        }
    }

    /**
     * With zero receivers the label keeps its layout text.
     */
    private void showReceiverCount(SelectInfo selectInfo) {
        if (selectInfo.getReceiverNum() > 0) {

            // For 12 receivers the text is "共12个" (length 4). The spans color [0,1) black, the
            // digits [1,3) red and [3,4) black, so any digit count is covered.
            String selectNumber = "共" + selectInfo.getReceiverNum() + "个";
            SpannableString sp1 = new SpannableString(selectNumber);
            sp1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp1.setSpan(new ForegroundColorSpan(Color.RED), 1, selectNumber.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp1.setSpan(new ForegroundColorSpan(Color.BLACK), selectNumber.length() - 1,
                    selectNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            selectContactsNum.setText(sp1);
        }
    }

    /**
     * A null list means the request failed. An empty list means every receiver has read it.
     * Otherwise the counts come from unreadList and unsignedList, which the caller fills
     * beforehand.
     */
    private void updateReadStatus(List<MessageStaticBean> staticBean) {
        if (staticBean == null) {

            // Failure text is the label's current text plus a failure prefix in black, followed by
            // loadError in red.
            String temp = staticInfoText.getText().toString() + "读取失败:";
            SpannableString sp2 = new SpannableString(temp);
            SpannableStringBuilder builder = new SpannableStringBuilder(sp2);
            int start = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, start,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.append(loadError);
            int end = start + loadError.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            readNumText.setText(builder);

            // Disabling the rows and hiding their arrows stops clicks from opening lists that were
            // never loaded.
            readInfoLayout.setEnabled(false);
            findViewById(R.id.iv_read_info).setVisibility(View.GONE);

            String temp1 = staticInfoText.getText().toString() + "读取失败:";
            SpannableString sp3 = new SpannableString(temp1);
            SpannableStringBuilder builder1 = new SpannableStringBuilder(sp3);
            start = builder1.length();
            builder1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, start,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder1.append(loadError);
            end = start + loadError.length();
            builder1.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            signedNumText.setText(builder1);
            // The same failure text is shown for both the signed and the unsigned count.
            unsignedNumText.setText(builder1);

            signedHintLayout.setEnabled(false);
            unsignedHintLayout.setEnabled(false);
            findViewById(R.id.iv_signed_detail).setVisibility(View.GONE);
        } else {
            // 设置已读读取无法点击
            if (staticBean.size() == 0) {
                // An empty response is shown as all read. Every receiver counts as signed and none
                // as unsigned.
                String temp = getContext().getString(R.string.all_read);
                SpannableString sp2 = new SpannableString(temp);
                sp2.setSpan(new ForegroundColorSpan(Color.GREEN), 0, temp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                readNumText.setText(sp2);
                readInfoLayout.setEnabled(false);
                findViewById(R.id.iv_read_info).setVisibility(View.GONE);

                int signedNum = 0;
                if (message.getSelect_info() != null) {
                    signedNum = message.getSelect_info().getReceiverNum();
                }
                // Counts are appended to the label text set in the layout, not replacing it.
                temp = signedNumText.getText().toString() + signedNum;
                signedNumText.setText(temp);
                temp = unsignedNumText.getText().toString() + 0;
                unsignedNumText.setText(temp);
            } else {
                // A response can list receivers who have all read but not all signed, so the read
                // row is checked on its own.
                if (unreadList.size() == 0) {
                    String temp = getContext().getString(R.string.all_read);
                    SpannableString sp2 = new SpannableString(temp);
                    sp2.setSpan(new ForegroundColorSpan(Color.GREEN), 0, temp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    readNumText.setText(sp2);
                    readInfoLayout.setEnabled(false);
                    findViewById(R.id.iv_read_info).setVisibility(View.GONE);
                } else {
                    String temp = readNumText.getText().toString() + unreadList.size();
                    readNumText.setText(temp);
                }

                int signedNum = 0;
                if (message.getSelect_info() != null) {
                    // Signed equals all receivers minus unsigned, e.g. 30 receivers with 4
                    // unsigned shows 26.
                    signedNum = message.getSelect_info().getReceiverNum()
                            - unsignedList.size();
                }
                String temp = signedNumText.getText().toString() + signedNum;
                signedNumText.setText(temp);

                temp = unsignedNumText.getText().toString() + unsignedList.size();
                unsignedNumText.setText(temp);
                // Returning here keeps the unsigned-detail arrow visible, because this branch can
                // have unsigned receivers to list.
                return;
            }
        }
        // Reached only in the failure and empty-response branches, where no unsigned list exists
        // to open.
        findViewById(R.id.iv_nosigned_detail).setVisibility(View.GONE);
    }

    private void refreshStatus() {
        if (notice != null) {
            // messageId小于0不获取通知阅读状态
            if (StringUtil.parseLong(notice.message_id) < 0) {
                staticInfoLayout.setVisibility(View.GONE);
                readInfoLayout.setVisibility(View.GONE);

                sendInfoLayout.setVisibility(View.GONE);
            } else {
                loadStaticInfo(notice.message_id, notice.message_source);
            }
        }
    }

    /**
     * Posted to the UI thread because worker threads and MediaPlayer callbacks call this. A null
     * button, as on the first play, is ignored.
     */
    private void resetPlayButton(final ImageButton button) {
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

    private void setupViews() {
        Bundle extras = getIntent().getExtras();
        // Without extras no notice is bound and the grid gets no adapter.
        if (extras != null) {
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("内容");
            // Must run before the listener calls below because it creates attachmentAdapter.
            bindNotice();
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);

            // Clicks on the audio and image views inside grid items go to OnInternalClick.
            attachmentAdapter.setOnInViewClickListener(R.id.ib_send_notice_audio, this);
            attachmentAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);
            mediaGrid.setAdapter(attachmentAdapter);
        }
    }

    private void loadStaticInfo(String messageId, String messageSource) {
        // Clears and rebuilds both lists from the response before updateReadStatus reads them.
        Response.Listener<List<MessageStaticBean>> listener = new Response.Listener<List<MessageStaticBean>>() {
            @Override
            public void onResponse(List<MessageStaticBean> staticBean) {
                if (unreadList != null) {
                    unreadList.clear();
                }
                if (unsignedList != null) {
                    unsignedList.clear();
                }
                for (MessageStaticBean bean : staticBean) {
                    if (!bean.isIs_read()) {
                        unreadList.add(bean);
                    }
                    if (!bean.isIs_signed()) {
                        unsignedList.add(bean);
                    }
                }
                updateReadStatus(staticBean);
                // When nobody is unread, the notice's statistics are marked read in the local
                // database through MessageDao.
                if (unreadList.size() == 0) {
                    MessageDao dao = new MessageDao();
                    dao.markStaticRead(getContext(), notice.message_id);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorMessageHelper helper = new ErrorMessageHelper();
                // The error is stored before updateReadStatus(null), which reads loadError.
                loadError = helper.getErrorMessage(getContext(), error);
                updateReadStatus(null);
            }
        };
        // Both callbacks arrive through Volley, which delivers responses on the main thread, so
        // they can touch the views directly.
        MessageReadReporter.requestStatic(getContext(), messageId, messageSource, listener, errorListener);
    }

    private void bindNotice() {
        // The "notice" extra is read as a serialized Message.
        notice = (Message) getIntent().getExtras().get("notice");
        if (notice != null) {
            message = notice;

            messageType = message.message_type;
            typeName = MessageTypeUtil.getTypeTitle(messageType);
            // The type title is prefixed to the label's layout text, and updateReadStatus later
            // builds its failure text from that result.
            staticInfoText.setText(typeName + staticInfoText.getText().toString());

            SelectInfo selectInfo = message.getSelect_info();
            String content = message.parseContent();
            List<AttachDescription> attachList_tmp = message.getAttach_list();
            if (selectInfo != null) {
                String selectName = selectInfo.getSelectedName();
                selectContactsName.setText(selectName);
                showReceiverCount(selectInfo);
                // The receiver total is appended to the send label's existing text.
                sendNumText.setText(sendNumText.getText().toString() + selectInfo.getReceiverNum());
            }
            if (!TextUtils.isEmpty(content)) {// 通知有内容
                contentEdit.setText(content);
            }
            // Only a non-empty attachment list replaces the empty default.
            if (attachList_tmp != null && attachList_tmp.size() > 0) {
                attachList = attachList_tmp;
            }
            // The adapter is created here, so setupViews can only register item click listeners
            // after this method.
            attachmentAdapter = new AttachmentAdapter(getContext(), attachList, null);
            mediaGrid.setAdapter(attachmentAdapter);

            // 需要签收的通知类型显示签收列表
            if (messageType == 7 || messageType == 18) {
                findViewById(R.id.ll_sign_list).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands the message, its type and a title of "发" plus the type title to SendNoticeActivity.
     */
    private void forwardNotice() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("forward_message", message);
        bundle.putInt("message_type", messageType);
        bundle.putSerializable("title", "发" + MessageTypeUtil.getTypeTitle(messageType));
        openActivity(SendNoticeActivity.class, bundle);
    }

    private void openReadList() {
        // Nothing opens while no unread receivers are known. Receiver ids are collected into a
        // set, so duplicates collapse before they are sent as JSON under "read_info".
        if (unreadList != null && unreadList.size() > 0) {
            Set<String> set = new HashSet<String>();
            for (MessageStaticBean bean : unreadList) {
                set.add(bean.getReceiver_id());
            }
            Bundle bundle = new Bundle();
            bundle.putString("read_info", GsonUtil.toJson(set));
            // The "type" extra tells MessageStatic which list it gets: 0 all, 1 unread, 2 signed,
            // 3 unsigned, as the four openers set it.
            bundle.putInt("type", 1);
            openActivity(MessageStatic.class, bundle);
        }
    }

    private void openSendList() {
        SelectInfo selectInfo = message.getSelect_info();
        // select_info is non-null only when the notice carried it.
        if (selectInfo != null && selectInfo.all_receiver_set != null && selectInfo.all_receiver_set.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            bundle.putString("read_info", GsonUtil.toJson(selectInfo.all_receiver_set));
            openActivity(MessageStatic.class, bundle);
        }
    }

    private void openSignedList() {
        SelectInfo selectInfo = message.getSelect_info();
        if (selectInfo != null && selectInfo.all_receiver_set != null && selectInfo.all_receiver_set.size() > 0) {
            // Copied into a new set so removing unsigned ids does not change the message's own
            // receiver set.
            Set<String> set = new HashSet<String>();
            set.addAll(selectInfo.all_receiver_set);
            if (unsignedList != null) {
                for (MessageStaticBean bean : unsignedList) {
                    // Signed ids are all receivers minus the unsigned ones, e.g. {a,b,c} minus {b}
                    // gives {a,c}.
                    set.remove(bean.getReceiver_id());
                }
            }
            // If every receiver is unsigned, nothing opens.
            if (set.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString("read_info", GsonUtil.toJson(set));
                bundle.putInt("type", 2);
                openActivity(MessageStatic.class, bundle);
            }
        }
    }

    private void openUnsignedList() {

        // Opens only when the last response listed unsigned receivers.
        if (unsignedList != null && unsignedList.size() > 0) {
            Set<String> set = new HashSet<String>();
            for (MessageStaticBean bean : unsignedList) {
                set.add(bean.getReceiver_id());
            }
            Bundle bundle = new Bundle();
            bundle.putString("read_info", GsonUtil.toJson(set));
            bundle.putInt("type", 3);
            openActivity(MessageStatic.class, bundle);
        }
    }

    /**
     * Must run first in onCreate because every later step uses these view fields.
     */
    protected void findViews() {
        leftButton = (ImageButton) findViewById(R.id.image_btn_left);

        contentEdit = (EditText) findViewById(R.id.et_edit_message);

        Button rightBtn = (Button) findViewById(R.id.btn_right);
        // The edit button is handled in onClick under btn_right.
        rightBtn.setText("编 辑");
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);

        selectContactsName = (TextView) findViewById(R.id.tv_select_contacts_name);
        selectContactsNum = (TextView) findViewById(R.id.tv_select_contacts_num);
        selectContactsButton = (Button) findViewById(R.id.btn_select_contacts);
        // The contact picker is disabled because recipients are only shown here, not changed.
        selectContactsButton.setEnabled(false);
        selectContactsButton.setOnClickListener(this);
        mediaGrid = (FixedGridView) findViewById(R.id.lv_media);
        sendInfoLayout = (RelativeLayout) findViewById(R.id.rl_send_info);
        readInfoLayout = (RelativeLayout) findViewById(R.id.rl_read_info);

        staticInfoLayout = (RelativeLayout) findViewById(R.id.rl_static_info);
        staticInfoText = (TextView) findViewById(R.id.tv_static_info);
        sendNumText = (TextView) findViewById(R.id.tv_send_num);
        readNumText = (TextView) findViewById(R.id.tv_read_num);
        sendInfoLayout.setOnClickListener(this);
        readInfoLayout.setOnClickListener(this);

        signedNumText = (TextView) findViewById(R.id.tv_signed_num);
        unsignedNumText = (TextView) findViewById(R.id.tv_nosigned_num);
        signedHintLayout = (RelativeLayout) findViewById(R.id.rl_signed_hint);
        unsignedHintLayout = (RelativeLayout) findViewById(R.id.rl_nosigned_hint);
        signedHintLayout.setOnClickListener(this);
        unsignedHintLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                // finish only schedules closing, so forwardNotice still runs and opens the send
                // screen as this one closes.
                finish();
                forwardNotice();
                break;
            case R.id.image_btn_left:
                finish();
                break;
            case R.id.rl_send_info:
                openSendList();
                break;
            case R.id.rl_read_info:
                openReadList();
                break;
            case R.id.rl_signed_hint:
                openSignedList();
                break;
            case R.id.rl_nosigned_hint:
                openUnsignedList();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_detail);
        // Order matters: views are looked up, then the notice is bound, then the status request
        // uses the bound notice.
        findViews();
        setupViews();
        refreshStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Audio stops whenever the screen leaves the foreground.
        stopAudio();
    }

    /**
     * 停止音频
     */
    private synchronized void stopAudio() {
        // Bumping the token makes a prepare still in progress release its player instead of
        // starting after the screen has stopped. The method holds the same lock as playAudio's
        // blocks.
        playToken++;
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
            LogUtil.i("stop play...");
        }

    }

    @Override
    public void OnInternalClick(View itemView, View clickedView, Integer position, Object value) {
        Message tmp;
        // The adapter passes the clicked item's AttachDescription as value.
        AttachDescription attach = (AttachDescription) value;
        switch (clickedView.getId()) {
            case R.id.iv_send_notice_img:
                tmp = new Message();
                // The image URL is wrapped in a temporary Message because BigImageActivity reads
                // it from the "msg" extra.
                tmp.source_image_url = attach.getSourseImgUrl();
                startActivity(new Intent(getContext(), BigImageActivity.class).putExtra("msg", tmp));
                break;
            case R.id.ib_send_notice_audio:
                tmp = new Message();
                // The audio source URL goes into a temporary Message so playMessageAudio can
                // resolve relative "/cache" paths.
                tmp.audio_path = attach.source_url;
                playMessageAudio(tmp, (ImageButton) clickedView);
                break;
            default:
                break;
        }
    }
}
