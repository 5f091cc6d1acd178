/*
 * Screen listing notice history, with notices as groups and their comments as children, in a
 * pull-to-refresh expandable list. It acts as the NoticeHistoryView for a lazily created
 * NoticeHistoryPresenter. loadData asks the presenter to refresh or load more into themeList. The
 * presenter then calls back onLoadComplete or the change callbacks, which update the adapter built
 * over themeList.items. Taps on items arrive through itemListener. These open attachments or the
 * unread reminder, delete the user's own comments, or open a reply box inflated lazily from a
 * ViewStub. When the keyboard resizes the layout, ResizeCallback scrolls the list so the item
 * being replied to stays in view. Every onResume clears the list and reloads it from the start.
 */
package com.obteria.macyandlarry.activity.notice;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obteria.macyandlarry.adapter.NoticeHistoryAdapter;
import com.obteria.macyandlarry.adapter.listener.NoticeItemListener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.homework.HWRemindActivity;
import com.obteria.macyandlarry.business.notice.history.NoticeHistoryModel;
import com.obteria.macyandlarry.business.notice.history.NoticeHistoryPresenter;
import com.obteria.macyandlarry.business.notice.history.NoticeHistoryView;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AudioPlayUtil;
import com.obteria.macyandlarry.util.FixExpendListView;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.widget.ResizeLinerLayout;
import com.obteria.macyandlarry.widget.comment.CommentExpandableListView;
import com.obteria.macyandlarry.widget.comment.CommentListView;

import rx.Subscription;

public class NoticeHistoryActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ExpandableListView>, NoticeHistoryView {
    private CommentExpandableListView listView;
    private CommentListView commentHelper;
    private RelativeLayout emptyLayout;
    private TextView emptyHint;
    private NoticeHistoryAdapter adapter;
    /**
     * List of notices filled by the presenter. Its items list is given to the adapter, and reload
     * and loadData clear it before fetching.
     */
    private CircleListWapper<MessageTheme> themeList = new CircleListWapper<>();
    private boolean isTeacher = false;
    private NoticeHistoryPresenter presenter;
    /**
     * The subscription of the current fetch. While it is still subscribed, loadData ignores new
     * refresh or load-more requests.
     */
    private Subscription refreshTask;
    private int messageType;
    private ListView fallbackList;
    private String title;
    private AudioPlayUtil audioPlayer;
    private ViewStub commentStub;
    /**
     * Height of this header is added when ResizeCallback computes its scroll distance.
     */
    private View headerLayout;
    private View replyLayout;
    private EditText replyInput;
    private Button sendButton;
    private User currentUser;
    /**
     * One listener for every list item. It routes read-state, attachment, comment, delete and
     * reply taps to this activity.
     */
    private NoticeItemListener itemListener = new NoticeItemListener() {
        @Override
        public void onReadStateClick(MessageTheme notice) {
            openReminder(notice);
        }

        @Override
        public void onAttachmentClick(View view, View parent, Integer position, Object tag) {
            // The tag is the attachment description. The parent view's id decides how it opens:
            // images go to the viewer with the parent's tag and the position, and audio and voice
            // clips go to the shared AudioPlayUtil.
            final AttachDescription attach = (AttachDescription) tag;
            switch (parent.getId()) {
                case R.id.iv_send_notice_img:
                    AttachmentOpener.openImageViewer(getActivityContext(), 0, parent.getTag(), position);
                    break;
                case R.id.ib_send_notice_audio:
                    audioPlayer.playMusic(attach.source_url, (ImageButton) parent);
                    break;
                case R.id.ll_voice_layout:
                    ImageButton voiceBtn = (ImageButton) parent.findViewById(R.id.ib_voice_anim);
                    // Voice clips switch the player to the voice drawables before playing, so the
                    // button inside the voice layout animates in place of the plain audio button.
                    audioPlayer.configResource(R.drawable.sound_con3, R.drawable.animation_voice);
                    audioPlayer.playMusic(attach.source_url, voiceBtn);
                    break;
            }
        }

        @Override
        public boolean onCommentClick(View view, int parent, int position) {
            boolean handled = false;
            ExpandableListAdapter adapter = NoticeHistoryActivity.this.adapter;
            MessageTheme theme = (MessageTheme) adapter.getGroup(parent);
            ThemeComment comment = (ThemeComment) adapter.getChild(parent, position);
            // A tap on the user's own comment, matched by real name, asks to delete it and reports
            // the tap as handled. A tap on anyone else's comment opens a reply addressed to that
            // comment and returns false. A null child does nothing.
            if (comment != null) {
                if (currentUser.getRealName().equals(comment.true_name)) {
                    confirmDeleteComment(theme, comment);
                    handled = true;
                } else {
                    showReplyBoxForComment(view, parent, position, theme, comment);
                }
            }
            return handled;
        }

        @Override
        public void onDeleteNotice(MessageTheme theme) {
            presenter.deleteNotice(theme);
        }

        @Override
        public void onReplyClick(View view, int position, MessageTheme theme) {
            showReplyBox(view, position, theme);
        }
    };
    private ResizeLinerLayout resizeLayout;
    /**
     * Caps reply text at 500 characters. temp keeps the sequence passed to beforeTextChanged. If
     * it is longer than 500 after the edit, a toast is shown and everything from index 500 to its
     * end is deleted.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private final static int MAX_LENGTH = 500;
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (temp.length() > MAX_LENGTH) {
                showToast("文本内容请勿超过" + MAX_LENGTH + "个文字");
                s.delete(MAX_LENGTH, temp.length());
            }
        }
    };

    /**
     * Reply addressed to a specific comment. childPosition is used to measure how far to scroll.
     */
    private void showReplyBoxForComment(View anchor, int groupPosition, int childPosition,
                                        MessageTheme theme, ThemeComment comment) {
        showReplyBoxAt(anchor, groupPosition, theme, comment, childPosition);
    }

    /**
     * Reply to the notice itself. -1 marks that there is no child comment, so the group offset is
     * used instead.
     */
    private void showReplyBox(View anchor, int groupPosition, MessageTheme theme) {
        showReplyBoxAt(anchor, groupPosition, theme, null, -1);
    }

    private void showReplyBoxAt(View anchor, int groupPosition, MessageTheme theme,
                                ThemeComment comment, int childPosition) {
        // A notice that has reached its reply limit gets only a toast, and no reply box opens.
        if (theme != null && theme.maxNoticeReplyNum()) {
            showToast(String.format(getString(R.string.toast_max_notice_reply_num), 500));
        } else {
            int offset;
            // A ViewStub can inflate only once, so the reply views are created on the first call
            // and reused afterwards.
            if (replyLayout == null) {
                replyLayout = commentStub.inflate();
                replyInput = (EditText) replyLayout.findViewById(R.id.et_msg);
                replyInput.addTextChangedListener(textWatcher);
                sendButton = (Button) replyLayout.findViewById(R.id.btn_send);
                resizeLayout = (ResizeLinerLayout) findViewById(R.id.resize_layout);
            }
            if (replyLayout.getVisibility() == View.GONE) {
                replyLayout.setVisibility(View.VISIBLE);
            }
            // EditText获取焦点，键盘弹出
            replyInput.setText("");
            // The 200 ms delay lets the newly shown reply box lay out before it takes focus and
            // the soft keyboard is requested.
            replyInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    replyInput.requestFocus();
                    AttachmentOpener.showSoftInput2(getActivityContext(), replyInput);
                }

            }, 200);

            // The target notice and the comment being answered travel as tags on the send button.
            // The listener therefore reads them at click time, and each call to showReplyBoxAt
            // replaces them. The comment tag is null for a direct reply to a notice.
            sendButton.setTag(R.id.tag_bjq_comment, theme);
            sendButton.setTag(R.id.tag_bjq_reply, comment);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String detailRpl = replyInput.getText().toString().trim();
                    // Blank or whitespace-only text is ignored, and the box stays open.
                    if (TextUtils.isEmpty(detailRpl)) {
                        return;
                    }
                    AttachmentOpener.hideSoftInput(getActivityContext(), replyInput);
                    replyLayout.setVisibility(View.GONE);

                    Object tag = v.getTag(R.id.tag_bjq_reply);
                    if (tag != null) {
                        sendComment(((MessageTheme) v.getTag(R.id.tag_bjq_comment)),
                                (ThemeComment) tag);
                    } else {
                        sendComment(((MessageTheme) v.getTag(R.id.tag_bjq_comment)), null);
                    }

                }
            });
            // The offset measures where the tapped item sits. Zero means no resize listener is set
            // for this reply.
            if (childPosition != -1) {
                offset = commentHelper.calculateChildOffset(anchor, groupPosition, childPosition);
            } else {
                offset = commentHelper.calculateGroupOffset(anchor, groupPosition);
            }
            if (offset != 0) {
                resizeLayout.setOnResizeListener(new ResizeCallback(offset));
            }
        }
    }

    private void openReminder(MessageTheme theme) {
        // Only teachers get the unread reminder, and only for a notice whose is_all_post_read is
        // not 1.
        if (isTeacher && theme.is_all_post_read != 1) {
            Intent intent = new Intent(getActivityContext(), HWRemindActivity.class);
            intent.putExtra("title", getString(R.string.title_not_read_tips));
            intent.putExtra("notice", theme);
            startActivity(intent);
        }
    }

    private void confirmDeleteComment(final MessageTheme theme, final ThemeComment comment) {
        showConfirmDialog(R.string.tip, "是否删除该条评论？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.deleteComment(theme, comment);
                dialog.dismiss();
            }
        });
    }

    private void sendComment(MessageTheme theme, ThemeComment reply) {
        ThemeComment comment = new ThemeComment();
        comment.content = replyInput.getText().toString().trim();
        comment.theme_id = theme.id;
        comment.user_id = currentUser.getUserId();
        comment.true_name = currentUser.getRealName();   //评论人姓名
        if (reply != null) {
            // Replies attach to the root comment of a thread. Answering comment c1, which has no
            // relation_id, gives relation_id c1. Answering c2, whose relation_id is c1, also gives
            // c1.
            comment.relation_id = TextUtils.isEmpty(reply.relation_id) ? reply.comment_id : reply.relation_id;
            comment.relation_user_id = reply.user_id;    //回复人用户ID
            comment.reply_true_name = reply.true_name;   //回复人姓名
        }
        presenter.sendComment(theme, comment);
    }

    private void loadData(boolean isLoadContinuous) {
        // A fetch still in progress blocks a new one, so overlapping pulls cannot fill themeList
        // twice.
        if (refreshTask != null && !refreshTask.isUnsubscribed()) {
            LogUtil.e("刷新任务正在进行，不再刷新");
            return;
        }
        if (presenter == null) {
            NoticeHistoryModel model = new NoticeHistoryModel(NoticeHistoryActivity.this);
            presenter = new NoticeHistoryPresenter(model, this);
        }
        // true means refresh from the start, so existing items are dropped. false means load more,
        // which appends to the current items.
        if (isLoadContinuous && themeList.items != null) {
            themeList.items.clear();
        }
        refreshTask = isLoadContinuous ? presenter.refresh(true, themeList) : presenter.loadMore(false, themeList);
    }

    @Override
    protected void reloadData() {
        super.reloadData();
        reload();
    }

    @Override
    public void onRequestFinish() {
        super.dismissProgress();
    }

    @Override
    public void onRequestStart() {
        super.showProgress(title);
    }

    @Override
    public void onCommentSent() {
        refreshListLayout();
    }

    @Override
    public void onCommentDeleted() {
        refreshListLayout();
    }

    @Override
    public void onNoticeChanged() {
        refreshListLayout();
    }

    @Override
    public void onListChanged() {
        refreshListLayout();
    }

    /**
     * Shows the error text when there is any, and always ends the pull-to-refresh indicator, so
     * the list does not stay in its loading state.
     */
    @Override
    public void onRequestError(VolleyError volley) {
        String errorMsg = volley.getMessage();
        if (!TextUtils.isEmpty(errorMsg)) {
            showToast(errorMsg);
        }
        if (listView != null) {
            listView.onRefreshComplete();
        }
    }

    @Override
    public void onLoadComplete(boolean any) {
        listView.onRefreshComplete();
        // any being true with items already shown makes the presenter's end-of-list notice appear
        // as a toast. After that, the empty view and the adapter are brought up to date.
        if (any && themeList != null && themeList.items.size() > 0) {
            showToast(getResources().getString(R.string.hw_load_end));
        }
        updateEmptyView();
        adapter.notifyDataSetChanged();
    }

    /**
     * Scrolls the list when the reply layout is resized. offset is the position measured for the
     * tapped item when the reply box opened.
     */
    public class ResizeCallback implements ResizeLinerLayout.OnResizeListener {

        private int offset;

        private ResizeCallback(int offset) {
            this.offset = offset;
        }

        @Override
        public void onResize(int w, int h) {

            // Only a resize whose second value is below -200 scrolls. Smaller changes are ignored.
            if (h < -200) {

                int headerHeight = headerLayout.getHeight();
                // Distance is offset plus header height minus w. For example, offset 800, header
                // 120 and w 300 scroll the list by 620 px over 500 ms. Posting defers the scroll
                // to a later pass of the message loop.
                final int scrollBy = offset + headerHeight - w;
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        listView.getRefreshableView().smoothScrollBy(scrollBy, 500);
                    }
                }, 0);


            }

        }

    }

    /**
     * Returns whether a visible reply box was closed. onKeyDown uses this to let back close the
     * box before leaving the screen.
     */
    private boolean hideReplyBox() {
        boolean hasReplyBox = false;
        if (replyLayout != null && replyLayout.getVisibility() == View.VISIBLE) {
            replyLayout.setVisibility(View.GONE);
            AttachmentOpener.hideSoftInput(getActivityContext(), replyInput);
            hasReplyBox = true;
        }
        return hasReplyBox;
    }

    private void reload() {
        // Clearing and notifying first empties the list on screen at once. loadData(true) then
        // fetches page one.
        themeList.items.clear();
        adapter.notifyDataSetChanged();
        loadData(true);
    }

    /**
     * Without extras, messageType and title keep their defaults, and the toolbar title is set to
     * null.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            messageType = getIntent().getExtras().getInt("message_type");
            title = getIntent().getExtras().getString("title");
            resetMessageState(10);
        }
    }

    private void initList() {
        listView = (CommentExpandableListView) findViewById(R.id.msg_list);
        // Mode BOTH enables pulling from the top, which refreshes, and from the bottom, which
        // loads more. onRefresh maps the two modes.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        adapter = new NoticeHistoryAdapter(this, listView, themeList.items);
        listView.setAdapter(adapter);
        adapter.setItemListener(itemListener);
        commentHelper = (CommentListView) listView.getRefreshableView();
        // Touching the list closes any open reply box. Returning false lets the list still scroll
        // and handle clicks.
        commentHelper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideReplyBox();
                return false;
            }
        });
        commentHelper.setGroupIndicator(null); //去掉GroupView自带的箭头
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_content);
        emptyHint = (TextView) findViewById(R.id.tv_content);
    }

    /**
     * Sets fields that later code relies on. isTeacher decides the send button and the reminder,
     * and currentUser is used by comment taps, sending and the empty hint. commentStub and
     * headerLayout are set here as well, so this must run before any reply box opens.
     */
    private void initToolbar() {
        isTeacher = ProcessUtil.getUser(this).isTeacher();
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(title);
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isTeacher) {
            Button button = (Button) findViewById(R.id.btn_right);
            button.setText(R.string.notice_send);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only teachers see the send-notice button, which opens the composer with
                    // message type 10.
                    startActivity(new Intent(NoticeHistoryActivity.this, NoticeSendActivity.class).putExtra
                            ("message_type", 10).putExtra("title", "发通知"));
                }
            });
        }
        audioPlayer = new AudioPlayUtil(this);
        commentStub = (ViewStub) findViewById(R.id.vb_edit);
        currentUser = ProcessUtil.getUser(this);
        headerLayout = findViewById(R.id.header_layout);

    }

    private void updateEmptyView() {
        // An empty list shows a hint that depends on the user's role, teacher or parent.
        if (themeList != null && themeList.items.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            if (currentUser.isTeacher()) {
                emptyHint.setText(R.string.hint_teacher_empty_notice);
            } else {
                emptyHint.setText(R.string.hint_parent_empty_notice);
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void refreshListLayout() {
        adapter.notifyDataSetChanged();
        // The FixExpendListView adjustment runs only when exactly 11 notices are held.
        if (themeList.items.size() == 11) {
            FixExpendListView fixExpendListView = new FixExpendListView();
            fixExpendListView.FixExpendListView(listView, themeList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_history);
        // Resize mode makes the window shrink when the keyboard opens, which produces the size
        // changes ResizeCallback reacts to.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // readIntentExtras runs before initToolbar because the toolbar shows the title read from
        // the intent.
        readIntentExtras();
        initToolbar();
        initList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && hideReplyBox()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also covers the first start, so onCreate itself starts no
        // fetch.
        reload();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        boolean isPullDown = false;
        // Pulling from the top refreshes and pulling from the bottom loads more. Any other mode
        // returns without loading.
        switch (refreshView.getCurrentMode()) {
            case PULL_FROM_START:
                isPullDown = true;
                break;
            case PULL_FROM_END:
                isPullDown = false;
                break;
            default:
                return;
        }
        loadData(isPullDown);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent is not applied in place. The screen closes and starts again, so onCreate
        // reads the new extras from scratch.
        resetMessageState(10);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Audio stops whenever the screen is no longer visible, so a voice clip does not keep
        // playing in the background.
        if (audioPlayer != null) {
            audioPlayer.stopMusic();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
