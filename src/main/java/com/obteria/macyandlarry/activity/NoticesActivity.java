/*
 * Shows a paged list of notification messages of one type, read from the local message database,
 * and lets the user open, delete or play the attachments of each row. onCreate builds the views,
 * reads message_type from the intent and starts LoadNoticesTask. That task queries ten rows off
 * the UI thread, starting at an offset equal to the current list size, then appends them to the
 * shared messages list that backs the adapter. Each non-empty page is then marked read locally and
 * reported to the server. Voice attachments play on a background thread, and playerLock with
 * playGeneration keeps only the newest request playing.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.NoticeListAdapter;
import com.obteria.macyandlarry.adapter.listener.AttachClickListener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.homework.HWCircleActivity;
import com.obteria.macyandlarry.activity.homework.HWHistoryActivity;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity2;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.MessageApi.MessageReadReporter;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知消息聚合页面
 */
public class NoticesActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
    private TextView titleView;
    private ClipboardManager clipboard;

    /**
     * 消息数据库查询实例
     */
    private MessageDao messageDao;

    private FriendDao friendDao;

    private RelativeLayout emptyLayout;
    private ListView listView;
    private PullToRefreshListView refreshListView;

    /**
     * Taken from the "message_type" intent extra, or left at 0 when the intent has no extras;
     * every page query and the bulk mark-read use it.
     */
    private int messageType;
    /**
     * Shared with the adapter and mutated in place: pages are appended, deleted rows removed, and
     * reloadData clears it. Its size is the offset of the next page query.
     */
    private Group<Message> messages = new Group<Message>();
    private NoticeListAdapter adapter;

    /**
     * The one player currently owned by this screen; it is replaced or released only while
     * playerLock is held.
     */
    private MediaPlayer mediaPlayer;
    // Guards mediaPlayer, playingButton and playGeneration across the playback threads.
    private final Object playerLock = new Object();
    /**
     * Bumped by every playback request and by stopPlaying. A playback whose captured value no
     * longer matches has been superseded and discards its player.
     */
    private int playGeneration;

    /**
     * Button whose animation belongs to the current playback, so the next request or stopPlaying
     * can reset it; null before the first playback.
     */
    private ImageButton playingButton;


    public Group<Message> pendingMessages = new Group<Message>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before readIntent, which writes to titleView, and readIntent before
        // loadData, which queries with messageType.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_xitongtuijian);
        this.initViews();
        this.readIntent();
        this.loadData();
    }

    /**
     * Runs resetMessageState with the type still held from the current intent, then replaces this
     * instance. Finishing and starting the new intent makes onCreate read the new extras from
     * scratch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        this.resetMessageState(messageType);
        finish();
        startActivity(intent);

    }


    /**
     * Routes clicks on attachment views inside list rows. Each handler reads the data the adapter
     * stored as view tags.
     */
    private AttachClickListener attachClickListener = new AttachClickListener() {

        @Override
        public void onImageClick(View v) {
            // The attachment description is tagged under the clicked view's own id.
            AttachDescription attachInfo = (AttachDescription) v.getTag(v.getId());
            // Only the source image URL is carried over, wrapped in an otherwise empty Message for
            // the viewer.
            Message msg = new Message();
            msg.source_image_url = attachInfo.getSourseImgUrl();
            Intent intent = new Intent(NoticesActivity.this.getActivity(), BigImageActivity.class);
            intent.putExtra("msg", msg);
            startActivity(intent);
        }

        @Override
        public void onDocumentClick(View v) {
        }

        @Override
        public void onVoiceClick(View v) {
            AttachDescription attachInfo = (AttachDescription) v.getTag(v.getId());
            // Wraps the attachment URL as an audio path so playVoice can apply its path-to-URL
            // rule.
            Message msg = new Message();
            msg.audio_path = attachInfo.source_url;
            playVoice(msg, (ImageButton) v);
        }

        @Override
        public void onDeleteClick(View v) {
            // The row's message is tagged under the gv_media key; without it there is nothing to
            // delete, so no dialog is shown.
            final Message message = (Message) v.getTag(R.id.gv_media);
            if (message == null) {
                return;
            }
            confirmDelete(v, message);
        }

        @Override
        public void onOtherClick(View v) {
        }
    };

    private void confirmDelete(View v, final Message message) {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("是否删除该记录？")
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    private void deleteMessage(Message message) {
                        // The database row is removed by message id and sender id before the
                        // in-memory copy, and the adapter is refreshed only after both are gone.
                        messageDao.deleteMessageBySenderAndId(getActivity(), message.message_id, message.sender_id);
                        messages.remove(message);
                        adapter.notifyDataSetChanged();
                    }

                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteMessage(message);
                        Toast.makeText(NoticesActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves both the database and the list untouched.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();


    }

    private void startPlayAnimation(final ImageButton imageView) {

        // Posted to the UI thread because playAudio calls this from a background thread.
        runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageResource(R.drawable.voice_play_notice);
                // The cast requires voice_play_notice to be an animation drawable; it starts as
                // soon as the resource is set.
                AnimationDrawable ad = (AnimationDrawable) imageView.getDrawable();
                ad.start();
            }
        });
    }


    /**
     * Runs on a worker thread from playVoice. The first locked block claims a new generation and
     * tears down any previous player. Preparation then happens outside the lock, because prepare
     * blocks while buffering the URL. The second locked block installs the player only if nothing
     * newer has claimed a generation meanwhile.
     */
    private void playAudio(final ImageButton imageView, String uri) {
        final int generation;
        synchronized (playerLock) {
            generation = ++playGeneration;
            // Resets the previous button's icon so at most one row shows the playing animation.
            stopPlayAnimation(playingButton);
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
        LogUtil.i("url:" + uri);
        try {
            player.reset();
            player.setDataSource(uri);
            player.prepare();//缓冲

        } catch (Exception e) {
            e.printStackTrace();
        }
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, which keeps the player from also calling
                // the completion listener.
                stopPlayAnimation(imageView);
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayAnimation(imageView);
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
                mediaPlayer.start();//开始播放
                mediaPlayer.setLooping(false);//不循环播放
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Recorded while still under the lock so stopPlaying or the next request resets
            // exactly this button.
            playingButton = imageView;
            startPlayAnimation(imageView);
        }
    }

    private void playVoice(final Message message, ImageButton imageView) {
        try {
            // Resets the tapped button first, so a replay restarts the animation from its idle
            // frame.
            stopPlayAnimation(imageView);

            final ImageButton button = imageView;
            String audio_path = message.audio_path;
            String temp = audio_path;
            // Server-relative paths are made absolute: "/cache/a.amr" becomes the download base
            // URL followed by "/cache/a.amr". Any other value is used unchanged as a URL.
            if (audio_path.startsWith("/cache")) {
                temp = Init.getInstance().getDownLoadBaseUrl() + audio_path;
            }

            final String audioUrl = temp;
            // Playback runs off the UI thread because playAudio prepares the stream synchronously.
            new Thread() {
                @Override
                public void run() {
                    try {
                        playAudio(button, audioUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopPlayAnimation(button);
                    }
                }
            }.start();

        } catch (Exception e) {
            // A null audio path ends up here, and the button is reset to its idle icon.
            e.printStackTrace();
            stopPlayAnimation(imageView);
        }
    }

    private void appendMessages(List<Message> temp) {
        refreshListView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        // The old size is the index of the first appended row. With 10 rows shown and 10 more
        // loaded, the selection moves to row 10, so the list scrolls to the new page.
        int position = messages.size();
        messages.addAll(temp);

        adapter.notifyDataSetChanged();
        listView.setSelection(position);
    }


    private void loadData() {
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The parameters are type, offset and page size; LoadNoticesTask.load reads them in that
        // order.
        new LoadNoticesTask().execute(this.messageType, messages.size(), 10);
    }

    private void stopPlayAnimation(final ImageButton imageBtn) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Null is accepted because playingButton is null until the first playback.
                if (imageBtn != null) {
                    imageBtn.clearAnimation();
                    imageBtn.setImageResource(R.drawable.voice_play_03);
                }
            }
        });
    }


    private void initViews() {
        ImageButton leftButton = (ImageButton) this.findViewById(R.id.image_btn_left);
        if (leftButton != null) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // The DAOs are created before setupList, because the adapter's click handlers and the load
        // task use messageDao.
        this.messageDao = new MessageDao();
        this.friendDao = new FriendDao();
        titleView = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
        emptyLayout = (RelativeLayout) this.findViewById(R.id.rl_content);
        refreshListView = (PullToRefreshListView) this.findViewById(R.id.msg_list);
        refreshListView.setVisibility(View.VISIBLE);
        setupList();
    }

    private void setupList() {
        // Pulling at the bottom of the list calls onRefresh, which loads the next page rather than
        // reloading.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        refreshListView.setOnRefreshListener(this);
        listView = refreshListView.getRefreshableView();
        adapter = new NoticeListAdapter(this, messages, attachClickListener);
        listView.setAdapter(adapter);
        // The jinru button routes by type. When the content JSON has a json_text field, that field
        // is itself a JSON string, and its sub_type is used. Otherwise the message's own type is
        // used. Parents and teachers get different targets. A sub_type that is absent (-1) or
        // unmatched opens nothing. Content that is not JSON throws, and the click is swallowed.
        adapter.setOnInViewClickListener(
                R.id.jinru,
                new BaseListAdapter.OnInternalClickListener() {
                    @Override
                    public void OnInternalClick(View v, View parentV, Integer position, Object values) {
                        try {
                            Message msg = (Message) values;
                            String content = msg.getContent();
                            JSONObject json_object = new JSONObject(content);
                            // content 中带 json_text 时按其中的 sub_type 分发，否则按消息类型分发
                            if (json_object.has("json_text")) {
                               String json_text_ = json_object.getString("json_text");
                                JSONObject json_text = new JSONObject(json_text_);
                                int sub_type_para = -1;
                                if (json_text.has("sub_type")) {
                                    sub_type_para = json_text.getInt("sub_type");
                                }
                                if (!ProcessUtil.getUser(NoticesActivity.this).isTeacher()) {
                                    //家长
                                    if (sub_type_para == 9) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("message_type", 9);
                                        bundle.putString("title", "离线作业");
                                        openActivity(HWHistoryActivity.class, bundle);
                                    } else if (sub_type_para == 209) {
                                        Bundle bundle = new Bundle();
                                        // Sub-type 209 opens the homework history with message
                                        // type 18, not 209.
                                        bundle.putInt("message_type", 18);
                                        bundle.putString("title", "网上作业");
                                        openActivity(HWHistoryActivity.class, bundle);
                                    } else if (sub_type_para == 10) {
                                        startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                                .putExtra("message_type", 10)
                                                .putExtra("title", "通知"));
                                    } else if (sub_type_para == 16) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("message_type", 16);
                                        bundle.putString("title", "预习作业");
                                        openActivity(HWHistoryActivity.class, bundle);
                                    }
                                } else {
                                    //老师
                                    if (sub_type_para == 9) {
                                        Intent intent = new Intent(NoticesActivity.this, HWCircleActivity.class);
                                        intent.putExtra("title", "批改作业");
                                        intent.putExtra("message", msg);
                                        startActivity(intent);
                                    } else if (sub_type_para == 10) {
                                        startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                                .putExtra("message_type", 10)
                                                .putExtra("title", "通知"));
                                    } else if (sub_type_para == 8) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", ProcessUtil.getUser(UxinApplication.getContext()).isTeacher() ? "批假" : "请假");
                                        // Leave history is opened with message type 19, whatever
                                        // the incoming type 8.
                                        bundle.putInt("message_type", 19);
                                        openActivity(LeaveHistoryActivity.class, bundle);
                                    }
                                }
                            } else {
                                if (!ProcessUtil.getUser(NoticesActivity.this).isTeacher()) {

                                    //家长
                                    if (msg.getMessage_type() == 9) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("message_type", 9);
                                        bundle.putString("title", "离线作业");
                                        openActivity(HWHistoryActivity.class, bundle);
                                    } else if (msg.getMessage_type() == 209) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("message_type", 18);
                                        bundle.putString("title", "网上作业");
                                        openActivity(HWHistoryActivity.class, bundle);
                                    } else if (msg.getMessage_type() == 10){
                                        startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                                .putExtra("message_type", 10)
                                                .putExtra("title", "通知"));
                                    }
                                } else {
                                    //老师
                                    if (msg.getMessage_type() == 9) {
                                        Intent intent = new Intent(NoticesActivity.this, HWCircleActivity.class);
                                        intent.putExtra("title", "批改作业");
                                        intent.putExtra("message", msg);
                                        startActivity(intent);
                                    } else if (msg.getMessage_type() == 10){
                                        startActivity(new Intent(NoticesActivity.this, NoticeHistoryActivity.class)
                                                .putExtra("message_type", 10)
                                                .putExtra("title", "通知"));
                                    } else if (msg.getMessage_type() == 8) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("title", ProcessUtil.getUser(UxinApplication.getContext()).isTeacher() ? "批假" : "请假");
                                        bundle.putInt("message_type", 19);
                                        openActivity(LeaveHistoryActivity.class, bundle);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Both lijichakan and the row text open the message-centre detail screen with the whole
        // message.
        adapter.setOnInViewClickListener(
                R.id.lijichakan,
                new BaseListAdapter.OnInternalClickListener() {
                    @Override
                    public void OnInternalClick(View v, View parentV, Integer position, Object values) {
                        Message msg = (Message) values;
                        startActivity(new Intent(NoticesActivity.this.getActivity(),NoticeHistoryActivity2.class)
                                .putExtra("message",msg)
                                .putExtra("title", "消息中心"));
                    }
                });

        adapter.setOnInViewClickListener(
                R.id.tv_text,
                new BaseListAdapter.OnInternalClickListener() {
                    @Override
                    public void OnInternalClick(View v, View parentV, Integer position, Object values) {
                        //消息中心item条目进入事件
                        Message msg = (Message) values;
                       startActivity(new Intent(NoticesActivity.this.getActivity(),NoticeHistoryActivity2.class)
                                .putExtra("message",msg)
                                .putExtra("title", "消息中心"));
                    }
                });
    }

    /**
     * Loads one page of notifications for a given type and offset. The worker thread runs load,
     * and the UI thread then runs handleResult.
     */
    private class LoadNoticesTask extends FixedAsyncTask {

        /**
         * Written by load on the worker thread and read by handleResult on the UI thread. It tells
         * a first page from a later one.
         */
        public Integer offset;

        protected List<Message> load(Object... params) {
            try {
                offset = (Integer) params[1];
                return messageDao.queryNotifications((Integer) params[0], (Integer) params[1], (Integer) params[2]);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(e.getMessage());
                // A query failure returns null, which handleResult treats the same as an empty
                // page.
                return null;
            }
        }

        /**
         * A non-empty page is appended and marked read. An empty page at offset 0 shows the empty
         * layout and hides the list. An empty later page only shows a toast, so rows already
         * loaded stay visible.
         */
        protected void handleResult(List<Message> result) {
            // Called first so the pull indicator stops on every outcome, including errors.
            refreshListView.onRefreshComplete();
            if (result != null && result.size() != 0) {
                emptyLayout.setVisibility(View.GONE);
                appendMessages(result);
                markListRead(result);
            } else {
                if (offset == 0) {
                    //显示加载为空
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    //无更多数据了
                    showToast("没有更多数据了");
                }
            }
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return load(params);
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            handleResult((List<Message>) result);
        }

        /**
         * Reports only rows that pass isNormalMessage, then marks every message of this screen's
         * type read in the database. Finally it calls showChatTab.
         */
        private void markListRead(List<Message> list) {
            try {
                for (Message msg : list) {
                    // Rows of type 12 or 13, and rows whose content has subtype "501", are not
                    // reported individually.
                    if (!isNormalMessage(msg)) {
                        continue;
                    }
                    markAsRead(msg);
                }
                messageDao.markReadByType(messageType);
                AttachmentOpener.showChatTab(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Already-read messages are skipped. Otherwise the message is flagged read in memory
         * first, so a later pass does not report it again. The database row is updated only when
         * the server's reply has code "1".
         */
        private void markAsRead(Message message) {

            if (message.is_read_static == 1) {
                return;
            }

            // The report is sent with the current user as the receiver.
            message.receiver_id = ProcessUtil.getUser(getActivity()).getUserId();
            message.is_read_static = 1;
            // Copied into a final local so the callbacks below can refer to it after the message
            // object changes.
            final String messageId = message.message_id;

            Response.Listener<CodeMessage> responseListener = new Response.Listener<CodeMessage>() {
                @Override
                public void onResponse(CodeMessage response) {
                    onStatsSuccess(response);
                }

                public void onStatsSuccess(CodeMessage uxinResponse) {
                    LogUtil.d("提交统计信息成功，message_id=" + messageId);
                }
            };

            LocalProcessor localProcessor = new LocalProcessor() {

                public void processLocal(Context ctx, CodeMessage obj) {
                    if (obj != null && "1".equals(obj.getCode())) {
                        updateLocalReadState(messageId);
                    }

                }

                private void updateLocalReadState(String messageId) {
                    try {
                        messageDao.markStaticRead(getActivity(), messageId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e("系统通知或作业，本地更新已读状态失败");
                    }
                }

                @Override
                public void save2Local(Context ctx, Object obj) {
                    processLocal(ctx, (CodeMessage) obj);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.e("提交统计信息失败:"
                            + new ErrorMessageHelper().getErrorMessage(getActivity(), error));
                }
            };
            MessageReadReporter.report(getActivity(), message, responseListener, errorListener, localProcessor);
        }


    }

    @Override
    protected void reloadData() {
        // Clearing first makes the query offset 0, so the list is rebuilt from the first page.
        messages.clear();
        new LoadNoticesTask().execute(this.messageType, messages.size(), 10);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up loads the next page at offset messages.size(), so the rows already shown are not
        // queried again.
        new LoadNoticesTask().execute(this.messageType, messages.size(), 10);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops playback before the activity is torn down, so no player or animation outlives it.
        stopPlaying();
        super.onDestroy();
    }

    private void stopPlaying() {
        synchronized (playerLock) {
            // Bumping the generation makes any playback still preparing discard its player instead
            // of starting after this stop.
            playGeneration++;
            stopPlayAnimation(playingButton);
            if (mediaPlayer != null) {
                // stop is called only while playing; release is called in every case.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                LogUtil.i("stop play...");
            }
        }
    }

    private void readIntent() {
        if (getIntent().getExtras() != null) {
            this.messageType = getIntent().getExtras().getInt("message_type");
            titleView.setText(R.string.xiaoxizhongxin);
            // resetMessageState is called with the type just read from the extras.
            this.resetMessageState(StringUtil.parseInt(this.messageType));
        }
    }

    /**
     * True only when the content is a JSON object whose "subtype" field reads "501". Content that
     * is not JSON gives false.
     */
    public boolean isSubtype501(Message message) {
        String content = message.getContent();
        try {
            JSONObject jsonObject = new JSONObject(content);
            return "501".equals(jsonObject.optString("subtype"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isMessageType13(Integer messageType) {
        return 13 == StringUtil.parseInt(messageType);
    }

    /**
     * A message is normal unless it is type 13, type 12 or subtype 501; only normal messages are
     * reported as read one by one.
     */
    public boolean isNormalMessage(Message message) {
        return !isMessageType13(message.getMessage_type())
                && !isSubtype501(message) && !isMessageType12(message.getMessage_type());
    }

    public boolean isMessageType12(Integer messageType) {
        return 12 == StringUtil.parseInt(messageType);
    }

    /**
     * Matches subtype 501 or type 13, but not type 12.
     */
    public boolean isSpecialMessage(Message message) {
        return isSubtype501(message) || isMessageType13(message.getMessage_type());
    }

    /**
     * Returns the "content" field when the stored content is a JSON object that has one.
     * Otherwise, including when the content is not JSON, it returns the raw content unchanged.
     */
    public String extractContent(Message message) {
        //从{"content":"xxxxx"}中，将文本提取出来
        String content = message.getContent();
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("content")) {
                return jsonObject.getString("content");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }


}
