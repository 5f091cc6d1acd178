/*
 * Shows one message handed in through the launching Intent as a single-row list, and routes taps
 * inside that row to other screens. onCreate builds the views, reads the "message" extra, then
 * starts LoadNoticesTask, which wraps that message in a list that appendMessages adds to the
 * adapter's backing group. Audio attachments go from attachClickListener to playVoice, which
 * resolves the URL, and then to playAudio on a worker thread. playAudio shares mediaPlayer,
 * playingButton and playGeneration with later taps under playerLock. Taps on a row's buttons pick
 * the target screen from the message's sub_type or message_type and from whether the current user
 * is a teacher.
 */
package com.obteria.macyandlarry.activity.notice;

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

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.NoticeAdapter;
import com.obteria.macyandlarry.adapter.listener.AttachClickListener;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.homework.HWCircleActivity;
import com.obteria.macyandlarry.activity.homework.HWHistoryActivity;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pull-to-refresh listener so onRefresh can rerun the load task, although setupList
 * sets the list's mode to DISABLED.
 */
public class NoticeHistoryActivity2 extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

    private TextView titleView;
    private RelativeLayout emptyLayout;

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private NoticeAdapter adapter;

    /**
     * Backing list shared with NoticeAdapter; every change must be followed by
     * adapter.notifyDataSetChanged() for the rows to update.
     */
    private Group<Message> messages = new Group<Message>();
    public Group<Message> messageList = new Group<Message>();

    private ClipboardManager clipboard;

    private MessageDao noticeDatabase;
    private FriendDao messageDatabase;

    /**
     * The audio and image handlers read the AttachDescription stored in the clicked view's tag
     * under the view's own id. They copy the URL into a new Message so that playVoice and
     * AttachmentOpener can be reused unchanged.
     */
    private AttachClickListener attachClickListener = new AttachClickListener() {
        @Override
        public void onAudioClick(View v) {
            AttachDescription attachDesp = (AttachDescription) v
                    .getTag(v.getId());
            Message message = new Message();
            message.audio_path = attachDesp.source_url;
            playVoice(message, (ImageButton) v);
        }

        @Override
        public void onVideoClick(View v) {

        }

        @Override
        public void onImageClick(View v) {
            AttachDescription attachDesp = (AttachDescription) v
                    .getTag(v.getId());
            Message message = new Message();
            message.source_image_url = attachDesp.getSourseImgUrl();
            AttachmentOpener.openImageViewer(getActivityContext(), 0, message, 0);
        }

        @Override
        public void onFileClick(View v) {
        }

        @Override
        public void onLinkClick(View v) {
        }
    };

    /**
     * Current player, or null when nothing is playing; it is replaced and released only while
     * playerLock is held.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Button whose icon is animating for the current clip, so the next request can reset that
     * icon.
     */
    private ImageButton playingButton;
    // Guards mediaPlayer, playingButton and playGeneration across the playback threads.
    private final Object playerLock = new Object();
    /**
     * Incremented by each playAudio call. If tap A takes generation 1 and tap B takes 2 before A
     * finishes preparing, A later sees 1 != 2 and releases its own player.
     */
    private int playGeneration;

    /**
     * Deletes the record from the database by message id and sender id, removes it from the shown
     * list, and then closes the screen.
     */
    private void confirmDelete(View v, final Message message) {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("是否删除该记录？")
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteMessage(message);
                                Toast.makeText(NoticeHistoryActivity2.this, "删除成功", Toast.LENGTH_SHORT).show();
                                // The screen holds only the passed-in message, so once it is
                                // deleted the activity is finished instead of showing an empty
                                // list.
                                finish();
                            }

                            private void deleteMessage(Message message) {
                                noticeDatabase.deleteMessageBySenderAndId(getActivityContext(), message.message_id, message.sender_id);
                                messages.remove(message);
                                adapter.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
    }

    /**
     * Posted to the UI thread because playAudio calls it from a worker thread. The cast works only
     * while voice_play_notice is an animation-list drawable.
     */
    private void startPlayAnimation(final ImageButton ibtn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ibtn.setImageResource(R.drawable.voice_play_notice);
                AnimationDrawable voicePlayAnim = (AnimationDrawable) ibtn
                        .getDrawable();
                voicePlayAnim.start();
            }
        });
    }

    /**
     * Three phases. First, under the lock it claims a generation and tears down any existing
     * player. Second, outside the lock it prepares a new player. Third, under the lock again it
     * starts the player only if no newer request has claimed a generation.
     */
    private void playAudio(final ImageButton ibtn, final String url) {
        final int generation;
        synchronized (playerLock) {
            generation = ++playGeneration;
            // Resets the previous clip's icon before its player is stopped, so a superseded button
            // does not keep animating.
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

        // prepare() is synchronous and may wait on the network, so it runs outside the lock; a
        // newer tap can claim a generation meanwhile. Setup errors are only logged, and the later
        // start() call catches any resulting failure.
        MediaPlayer player = new MediaPlayer();
        LogUtil.i("url:" + url);
        try {
            player.reset();
            player.setDataSource(url);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; either path resets the icon.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayAnimation(ibtn);
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayAnimation(ibtn);
            }

        });
        // The generation check and the assignment to mediaPlayer happen under one lock, so a stale
        // player can never replace a newer one.
        synchronized (playerLock) {
            // A newer request since this one began supersedes it.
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
            playingButton = ibtn;
            startPlayAnimation(ibtn);
        }
    }

    /**
     * Resets the icon first so that a failed setup leaves it in the idle state, then hands the URL
     * to a worker thread.
     */
    private void playVoice(Message message, final ImageButton ibtn) {
        try {
            stopPlayAnimation(ibtn);
            String url = message.audio_path;
            // Paths under /cache are relative to the download server
            if (url.startsWith("/cache")) {
                url = Init.getInstance().getDownLoadBaseUrl() + url;
            }

            final String audioUrl = url;

            // Playback setup runs off the UI thread. playAudio starts the animation once its clip
            // is the current one.
            new Thread() {
                public void run() {

                    try {
                        playAudio(ibtn, audioUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopPlayAnimation(ibtn);
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayAnimation(ibtn);
        }
    }

    /**
     * Records the old size before appending so the list scrolls to the first new row. With 0 rows
     * and 1 appended, the selection is 0.
     */
    private void appendMessages(List<Message> result) {
        refreshListView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        int position = messages.size();
        messages.addAll(result);
        adapter.notifyDataSetChanged();
        listView.setSelection(position);

    }

    /**
     * The arguments are the message, an offset equal to the current row count, and a page size of
     * 10. queryMessages reads the message field directly rather than these arguments.
     */
    private void loadData() {
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        new LoadNoticesTask().execute(message, messages.size(), 10);
    }

    /**
     * doInBackground builds the result list and onPostExecute passes it to showResults.
     */
    private class LoadNoticesTask extends FixedAsyncTask {

        public Integer resultCount;

        /**
         * Returns a one-element list holding the activity's message field. It returns null only if
         * building the list throws.
         */
        protected List<Message> queryMessages(Object... params) {
            try {
                List<Message> messages = new ArrayList<Message>();
                messages.add(message);
                return messages;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(e.getMessage());
            }
            return null;
        }

        /**
         * Ends the refresh indicator first in every case. An empty or null result switches to
         * emptyLayout only when resultCount is 0; otherwise the views are left as they were.
         */
        protected void showResults(List<Message> result) {
            refreshListView.onRefreshComplete();
            if (result == null || result.size() == 0) {
                if (resultCount == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                return;
            } else {
                emptyLayout.setVisibility(View.GONE);
                appendMessages(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryMessages(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((List<Message>) result);
        }
    }

    /**
     * Tolerates null, since playingButton is null before the first clip. It runs on the UI thread
     * and restores the static icon.
     */
    private void stopPlayAnimation(final ImageButton ibtn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ibtn != null) {
                    ibtn.clearAnimation();
                    ibtn.setImageResource(R.drawable.voice_play_03);
                }
            }
        });
    }

    /**
     * The back button may be absent from this layout, hence the null check. setupList must run
     * last because it uses refreshListView found here.
     */
    private void initViews() {
        ImageButton titleLeftButton = (ImageButton) findViewById(R.id.image_btn_left);
        if (titleLeftButton != null) {
            titleLeftButton.setVisibility(View.VISIBLE);
            titleLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        noticeDatabase = new MessageDao();
        messageDatabase = new FriendDao();

        // The title id comes from the qrcode library's R class rather than the app's.
        titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_content);
        refreshListView = ((PullToRefreshListView) findViewById(R.id.msg_list));
        refreshListView.setVisibility(View.VISIBLE);

        setupList();
    }

    /**
     * Pull gestures are turned off, so rows come only from the load task. The adapter keeps a
     * reference to messages, so later appends and removals show up after notifyDataSetChanged.
     */
    private void setupList() {
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshListView.setOnRefreshListener(this);
        listView = refreshListView.getRefreshableView();

        adapter = new NoticeAdapter(NoticeHistoryActivity2.this, messages,
                attachClickListener);
        listView.setAdapter(adapter);

        // Opens the history screen that matches the message's (sub)type and the user's role
        adapter.setOnInViewClickListener(R.id.jinru, new BaseListAdapter.OnInternalClickListener() {
            @Override
            public void OnInternalClick(View v, View lsv, Integer position,
                                        Object values) {
                try {
                    Message bean = (Message) values;
                    // The content must be a JSON object. If parsing fails, the catch below
                    // swallows the error and the tap does nothing.
                    JSONObject jsonObject = new JSONObject(bean.getContent());

                    // When the content holds a nested "json_text" string, routing uses its
                    // sub_type; otherwise it uses the message's own message_type.
                    if (jsonObject.has("json_text")) {
                        JSONObject json = new JSONObject(jsonObject.getString("json_text"));
                        // -1 matches no branch, so a json_text without sub_type opens nothing.
                        int sub_type = -1;
                        if (json.has("sub_type")) {
                            sub_type = json.getInt("sub_type");
                        }
                        // For a non-teacher, sub_type 9 opens offline homework history, 209 opens
                        // online homework history with message_type 18, 16 opens preview homework,
                        // and 10 opens notices.
                        if (!ProcessUtil.getUser(NoticeHistoryActivity2.this).isTeacher()) {

                            if (sub_type == 9) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 9);
                                bundle.putString("title", "离线作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (sub_type == 209) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 18);
                                bundle.putString("title", "网上作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (sub_type == 16) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 16);
                                bundle.putString("title", "预习作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (sub_type == 10) {
                                startActivity(new Intent(NoticeHistoryActivity2.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        } else {
                            // For a teacher, 9 opens homework grading with this message attached,
                            // and 8 opens leave history as type 19. The leave title is chosen by
                            // checking the user role again with the application context.
                            if (sub_type == 9) {
                                Intent intent = new Intent(NoticeHistoryActivity2.this, HWCircleActivity.class);
                                intent.putExtra("title", "批改作业");
                                intent.putExtra("message", bean);
                                startActivity(intent);
                            } else if (sub_type == 8) {
                                Bundle bundle = new Bundle();
                                bundle.putString("title", ProcessUtil.getUser(UxinApplication.getContext()).isTeacher() ? "批假" : "请假");
                                bundle.putInt("message_type", 19);
                                openActivity(LeaveHistoryActivity.class, bundle);
                            } else if (sub_type == 10) {
                                startActivity(new Intent(NoticeHistoryActivity2.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        }
                    } else {
                        // Same mapping keyed on message_type. The non-teacher branch here has no
                        // case for 16.
                        if (!ProcessUtil.getUser(NoticeHistoryActivity2.this).isTeacher()) {
                            if (bean.getMessage_type() == 9) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 9);
                                bundle.putString("title", "离线作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (bean.getMessage_type() == 209) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("message_type", 18);
                                bundle.putString("title", "网上作业");
                                openActivity(HWHistoryActivity.class, bundle);
                            } else if (bean.getMessage_type() == 10) {
                                startActivity(new Intent(NoticeHistoryActivity2.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        } else {
                            if (bean.getMessage_type() == 9) {
                                Intent intent = new Intent(NoticeHistoryActivity2.this, HWCircleActivity.class);
                                intent.putExtra("title", "批改作业");
                                intent.putExtra("message", bean);
                                startActivity(intent);
                            } else if (bean.getMessage_type() == 8) {
                                Bundle bundle = new Bundle();
                                bundle.putString("title", ProcessUtil.getUser(UxinApplication.getContext()).isTeacher() ? "批假" : "请假");
                                bundle.putInt("message_type", 19);
                                openActivity(LeaveHistoryActivity.class, bundle);

                            } else if (bean.getMessage_type() == 10) {
                                startActivity(new Intent(NoticeHistoryActivity2.this, NoticeHistoryActivity.class)
                                        .putExtra("message_type", 10).putExtra("title", "通知"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the message center filtered by this message's subtype.
        adapter.setOnInViewClickListener(R.id.lijichakan, new BaseListAdapter.OnInternalClickListener() {
            @Override
            public void OnInternalClick(View v, View lsv, Integer position,
                                        Object values) {
                Message bean = (Message) values;
                openMessageCenter(bean);
            }
        });
        // Opens the first link found in the message content
        adapter.setOnInViewClickListener(R.id.tv_text, new BaseListAdapter.OnInternalClickListener() {
            @Override
            public void OnInternalClick(View v, View lsv, Integer position, Object values) {
                Message bean = (Message) values;
                String message_content = bean.getContent();
                try {
                    JSONObject jsonObject = new JSONObject(message_content);
                    String newMessage = jsonObject.getString("content");
                    if (newMessage.contains("<a") && newMessage.contains("</a>")) {
                        // For content containing <a href="page.html">text</a>, the find() call
                        // captures page.html in group 1.
                        Pattern p = Pattern.compile("href=\"*([^\"]*)\"*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                        Matcher m = p.matcher(newMessage);
                        if (m.find()) {
                            String url;
                            if (m.group(1).contains("\"")) {
                                url = m.group(1).replace("\"", "");
                            } else {
                                url = m.group(1);
                            }
                            // An empty href such as href="" yields an empty url, and nothing is
                            // opened.
                            if (!StringUtil.isEmpty(url)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("url", url);
                                bundle.putString("title", "详细");
                                openActivity(UXinPublicWebActivity.class, bundle);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Resets the icon, stops the player only if it is still playing, then releases it. mediaPlayer
     * is set to null so playAudio does not touch a released player.
     */
    private void stopPlaying() {
        stopPlayAnimation(playingButton);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
            LogUtil.i("stop play...");
        }
    }

    /**
     * Passes the message's subtype as the message_type extra for the history screen.
     */
    private void openMessageCenter(Message bean) {
        startActivity(new Intent(getActivityContext(), NoticeHistoryActivity.class)
                .putExtra("message_type", bean.getSubType()).putExtra("title", "消息中心"));
    }

    /**
     * Set from the launching Intent; it stays null when the Intent carries no extras.
     */
    private Message message;

    /**
     * Must run after initViews because it writes to titleView. The title changes only when extras
     * are present.
     */
    private void loadMessageFromIntent() {
        if (getIntent().getExtras() != null) {
            message = (Message) getIntent().getExtras().get("message");
            titleView.setText(R.string.xiaoxixiangxi);
        }
    }

    /**
     * A missing "subtype" key gives an empty string from optString and so returns false, as does
     * content that is not JSON.
     */
    public boolean isSubtype501(Message message) {
        String content = message.getContent();
        try {
            JSONObject jsonObj = new JSONObject(content);
            String subType = jsonObj.optString("subtype");
            return "501".equals(subType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isMessageType13(Integer type) {
        return 13 == StringUtil.parseInt(type);
    }

    /**
     * A message is normal when it is none of type 13, subtype "501" or type 12.
     */
    public boolean isNormalMessage(Message message) {
        return !isMessageType13(message.getMessage_type())
                && !isSubtype501(message)
                && !isMessageType12(message.getMessage_type());
    }

    public boolean isMessageType12(Integer type) {
        return 12 == StringUtil.parseInt(type);
    }

    /**
     * Type 12 is excluded from both this check and isNormalMessage. A type-12 message with another
     * subtype is therefore neither special nor normal.
     */
    public boolean isSpecialMessage(Message message) {
        return isSubtype501(message)
                || isMessageType13(message.getMessage_type());
    }

    /**
     * Returns the JSON "content" value when present. For non-JSON text, or JSON without that key,
     * it returns the raw content.
     */
    public String extractContent(Message message) {
        String content = message.getContent();
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("content")) {
                return json.getString("content");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_xitongtuijian);

        // Order matters: views must exist before the title is set, and the message must be read
        // before loadData captures it.
        initViews();
        loadMessageFromIntent();
        loadData();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        new LoadNoticesTask().execute(message, messages.size(), 10);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
