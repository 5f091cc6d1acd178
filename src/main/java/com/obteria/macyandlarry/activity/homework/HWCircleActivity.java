/*
 * Shows the student submissions for one homework as a pull-to-refresh expandable list, and lets
 * the user like, comment on, reply to and delete comments, play attachments, rate and share
 * submissions, and, for teachers, mark all submissions at once. The homework, its title and its
 * class list come from the launching intent in onCreate, and a HomeworkCirclePresenter then loads
 * pages into themeWrapper. The presenter answers through the CircleDataListener callbacks, which
 * mostly just refresh the adapter. Row taps arrive through ItemActionListener and open a bottom
 * reply bar whose modes (hidden, keyboard, recorder, template list) are driven by switchInputMode.
 * The shared fields selectedClassId, currentTheme and currentComment decide which class is loaded
 * and what a sent reply targets.
 */
package com.obteria.macyandlarry.activity.homework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.adapter.HomeworkThemeAdapter;
import com.obteria.macyandlarry.adapter.TemplateListAdapter;
import com.obteria.macyandlarry.adapter.listener.CircleDataListener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.homework.circle.HomeworkCircleModel;
import com.obteria.macyandlarry.business.homework.circle.HomeworkCirclePresenter;
import com.obteria.macyandlarry.business.homework.circle.ItemActionListener;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.MessageThemeDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.ThemeLike;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.pojo.ClassInfo;
import com.obteria.macyandlarry.util.AudioPlayUtil;
import com.obteria.macyandlarry.util.CustomPopwindow;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.RecordPopupWindowUtil;
import com.obteria.macyandlarry.util.RecordPopupWindowUtil.OnItemListener;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.ViewHolder;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.obteria.macyandlarry.widget.ResizeLinerLayout;
import com.obteria.macyandlarry.widget.comment.CommentExpandableListView;
import com.obteria.macyandlarry.widget.comment.CommentListView;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HWCircleActivity extends BaseActivity implements OnClickListener,
        OnRefreshListener<ExpandableListView>, CircleDataListener, ItemActionListener {

    /**
     * Set in onCreate to this activity and used wherever a Context is needed, including the
     * template adapter and the edit intent.
     */
    private Context context;
    /**
     * Created in readIntentAndInit, so it is null until onCreate has run that step; every load and
     * action goes through it.
     */
    private HomeworkCirclePresenter presenter;

    private AudioPlayUtil audioPlayer;

    private TemplateListAdapter templateAdapter;
    private HomeworkThemeAdapter commentAdapter;

    /**
     * Filled by onTemplatesLoaded. It is read only when the template adapter is first built, and
     * buildTemplateContents replaces it if it is still null or empty at that moment.
     */
    private List<TemplateContent> templateContents;

    private User user;

    private CommentExpandableListView commentList;
    private CommentListView commentListView;

    private ResizeLinerLayout bottomInputLayout;
    private ImageButton voiceButton;
    private EditText messageEdit;
    private Button sendButton;
    private LinearLayout mediaBottomLayout;
    private ImageButton templateButton, extraButton;
    private FrameLayout templateLayout;
    private ListView templateListView;

    private RecordPopupWindowUtil recordWindow;

    private HWContent homeworkContent = null;
    /**
     * Holds the loaded submissions. Its items list is handed to the comment adapter in
     * initCommentList, and clearAndReload empties that same list in place.
     */
    private CircleListWapper<MessageTheme> themeWrapper = new CircleListWapper<MessageTheme>();
    /**
     * "-1" selects every class; any other value is a class id picked in the class chooser. It is
     * parsed with StringUtil.parseInt wherever the two cases split.
     */
    private String selectedClassId = "-1";
    private String title;

    private boolean loadEnd = false;
    /**
     * True once the keyboard has been requested in the keyboard mode, and reset only by
     * INPUT_NULL. The back key and ResizeListener both read it.
     */
    private boolean inputShown = false;
    private boolean isTeacher = false;

    /**
     * Holds one of the INPUT_* constants below, the last mode passed to switchInputMode.
     */
    private int inputMode;
    private View headerLayout;
    private ImageView arrowView;

    /**
     * The submission and the comment, which may be null for a top-level reply, that the open reply
     * bar targets. They are set in bindReplyListeners and read when a recording is saved.
     */
    private MessageTheme currentTheme;
    private ThemeComment currentComment;

    private static final int INPUT_NULL = 0;
    private static final int INPUT_VOICE = 1;
    private static final int INPUT_IMAGE = 2;
    private static final int INPUT_TEMPLATE = 3;

    private Button correctAllButton;
    /**
     * Parsed from homeworkContent.class_info in readIntentAndInit. It stays null when that JSON is
     * absent or fails to parse.
     */
    private Set<ClassInfo> classInfos;


    /**
     * Builds the label for the mark-all button, with characters 0 to 3 in the big style and the
     * rest in the small one. The resource string must be at least four characters long, or setSpan
     * throws.
     */
    private SpannableString buildCorrectAllText() {
        String text = getResources().getString(R.string.zyq_all_correct);
        SpannableString spannableString = new SpannableString(text);

        // 前四个字用大号字体, 其余用小号字体
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.ZyqBigText), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.ZyqSmallText), 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Returns seven TemplateContent items with order_num 1 through 7, each holding a fixed comment
     * phrase. The loop bounds leave the default branch unreachable.
     */
    private List<TemplateContent> buildTemplateContents() {
        List<TemplateContent> list = new ArrayList<TemplateContent>();

        for (int i = 1; i < 8; i++) {
            TemplateContent item = new TemplateContent();
            item.order_num = i;

            switch (i) {
                case 1:
                    item.content = "这一次做得不错，再努力些就会更棒！";
                    break;

                case 2:
                    item.content = "孩子，你在努力！我能感觉到！";
                    break;

                case 3:
                    item.content = "你很认真，继续努力吧！你会做得更好！";
                    break;

                case 4:
                    item.content = "这段时间学习状态很好！";
                    break;

                case 5:
                    item.content = "有进步啦！";
                    break;

                case 6:
                    item.content = "字迹美观，页面整洁！";
                    break;
                case 7:
                    item.content = "这么端正的作业，一定下了很大功夫!";
                    break;
                default:
                    break;
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Runs the database check and the button update on the UI thread, whatever thread calls it,
     * because both end by touching a view.
     */
    private void updateCorrectAllButton() {
        HWCircleActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final boolean isAllCorrect = isAllCorrected();
                // The value passed is true when unmarked submissions remain, so the button shows
                // only when there is still something left to mark.
                updateCorrectAllVisibility(!isAllCorrect);
            }
        });
    }

    /**
     * Returns true when the marking count for this homework is zero or less. With selectedClassId
     * -1 it counts across the whole message; otherwise it first loads the member ids of the
     * selected class and counts only submissions from those members. Any exception, including a
     * null homeworkContent, is caught and yields false.
     */
    private boolean isAllCorrected() {
        boolean isAllCorrected = false;
        try {
            if (StringUtil.parseInt(selectedClassId) == -1) {
                long count = new MessageThemeDao().countMarkingByMessage(homeworkContent.message_id, 0);

                if (count <= 0) {
                    isAllCorrected = true;
                }
            } else {
                List list = new FriendDao().getMemberIdsByGroups(UxinApplication.getContext(), selectedClassId);
                long count = new MessageThemeDao().countMarkingBySubmitters(homeworkContent.message_id, 0, list);

                if (count <= 0) {
                    isAllCorrected = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAllCorrected;
    }

    /**
     * Empties the current item list in place rather than replacing the wrapper, then loads the
     * first page again.
     */
    private synchronized void clearAndReload() {
        if (themeWrapper.items != null) {
            themeWrapper.items.clear();
        }
        loadThemes(true);
    }

    /**
     * Shows the class chooser as a drop-down under the given view. Its first entry is an "all
     * classes" item with classId -1, followed by one entry per classInfos element, and the list is
     * then sorted by SSOClassInfo's own ordering.
     */
    private void showClassChooser(View view) {
        final CustomPopwindow popup = new CustomPopwindow(this,
                R.layout.act_bjq_popchosebanji);
        popup.setTouchable(true);
        // Returning false leaves every touch to the popup's normal handling.
        popup.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popup.setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
                // Puts the window background alpha back to fully opaque when the popup closes.
                popup.backgroundAlpha(HWCircleActivity.this, 1.0f);
                popup.dismiss();
            }
        });
        FixedGridView gv = (FixedGridView) popup.getContentView().findViewById(R.id.lv_range);

        List<SSOClassInfo> list = new ArrayList<SSOClassInfo>();

        try {
            SSOClassInfo allItem = new SSOClassInfo();
            allItem.gradeCode = "-1";
            allItem.classId = "-1";
            allItem.className = "所有班级";
            list.add(allItem);

            // When classInfos is null this loop throws, the catch below swallows it, and the
            // chooser offers only the all-classes entry.
            for (ClassInfo classInfo : classInfos) {
                SSOClassInfo item = new SSOClassInfo();
                item.gradeCode = classInfo.getGradeCode();
                item.classId = classInfo.getClassId();
                item.className = classInfo.getClassName();
                list.add(item);
            }
            Collections.sort(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClassChooserAdapter adapter = new ClassChooserAdapter(getActivityContext(), list);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View v, int position,
                                    long id) {
                SSOClassInfo item = (SSOClassInfo) listView.getItemAtPosition(position);
                popup.dismiss();
                if (item != null) {
                    // The new class id and title are stored, and loadThemes(true) then reloads the
                    // first page for that class; the visible title text is not changed here.
                    selectedClassId = item.classId;
                    title = item.className;
                }
                loadThemes(true);
            }
        });
        popup.showAsDropDown(view);
    }

    /**
     * Grid adapter for the class chooser. It reuses convertView when given one and colors each
     * class name by its isChecked flag.
     */
    public class ClassChooserAdapter extends BaseListAdapter<SSOClassInfo> {
        public ClassChooserAdapter(Context context, List<SSOClassInfo> datas) {
            super(context, datas);
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_bjq_chosebanji, null);
            }
            TextView tv_class = ViewHolder.get(convertView, R.id.tv_class);
            tv_class.setTextColor(((SSOClassInfo) getItem(position)).isChecked ? getResources().getColor(
                    R.color.zy_btn_bg_default) : getResources().getColor(R.color.hdxx_font_gray_1));
            tv_class.setText(((SSOClassInfo) getItem(position)).className);
            return convertView;
        }
    }

    @Override
    public void onReloadRequested() {
        super.showLoading();
    }


    /**
     * Opens the reply bar for a reply to an existing comment. Here x and y are the group and child
     * positions used to compute the scroll offset.
     */
    private void showCommentPopupAt(final View view, final int x, final int y, final MessageTheme item, final ThemeComment parent) {
        openReplyPanel(item, view, x, y, parent);
    }

    /**
     * Opens the reply bar for a top-level comment. The value received as y is forwarded as
     * openReplyPanel's x, and -1 is passed as its y, which selects the group-offset branch there.
     */
    private void showCommentPopup(final View view, final int y, final MessageTheme item) {
        openReplyPanel(item, view, y, -1, null);
    }

    @Override
    public void onItemClicked(View action, View item, int x, int y, final Object obj) {
        if (obj == null) {
            LogUtil.e("hwcontent is null.");
            return;
        }
        switch (action.getId()) {
            // Teachers share the submission to a class; everyone else toggles their own like.
            case R.id.tv_recommend:
                if (isTeacher) {
                    recommendTheme((MessageTheme) obj);
                } else {
                    likeTheme((MessageTheme) obj);
                }
                break;
            case R.id.tv_like:
                // Wraps the single submission in a list and sends it to the presenter's marking
                // call, the same call used by mark-all for one class.
                List<MessageTheme> list = new ArrayList<MessageTheme>();
                list.add((MessageTheme) obj);
                likeThemes(list);
                break;
            case R.id.tv_comment:
                showCommentPopup(item, x, (MessageTheme) obj);
                break;
            case R.id.tv_better:
                toggleExcellent((MessageTheme) obj);
                break;
            // Although it sits in the middle, default still runs only for ids that match none of
            // the cases.
            default:
                break;

            case R.id.btn_modify: // 修改
                // Opens the submission editor with request code 0; onActivityResult reloads the
                // list when the editor reports isRefresh.
                Intent _aIntent = new Intent(context, HWSubmitActivity.class);
                _aIntent.putExtra("modify_message", (MessageTheme) obj);
                _aIntent.putExtra("message", homeworkContent);
                _aIntent.putExtra("costtimeflag", "hw_costtime_flag");
                startActivityForResult(_aIntent, 0);
                break;
            case R.id.ll_voice_layout: // 播放语音
                AttachDescription attach = (AttachDescription) obj;
                ImageButton imageBtn = (ImageButton) action.findViewById(R.id.ib_voice_anim);
                audioPlayer.configResource(R.drawable.sound_con3,
                        R.drawable.animation_voice);
                audioPlayer.playMusic(attach.source_url, imageBtn);
                break;
        }

    }

    /**
     * Toggles the current user's like. If the adapter finds a like id of this user on the
     * submission, that id is set as digid and the like is cancelled; otherwise a new like is
     * added.
     */
    private void likeTheme(MessageTheme item) {
        ThemeLike like = new ThemeLike();
        like.theme_id = item.id;
        like.create_at = DateUtil.getCurDate(System.currentTimeMillis());
        like.user_id = user.getUserId();
        like.true_name = user.getRealName();
        String dgId = commentAdapter.getMyLikeId(item);
        if(!dgId.isEmpty()){
        	like.digid = dgId;
            presenter.cancelLike(item, like);
        }else{
        	presenter.addLike(item, like);
        } 
    }

    private void likeThemes(List<MessageTheme> list) {
        presenter.correctThemes(list);
    }

    @Override
    public void onAttachClicked(View itemview, View v, Integer x, Object obj) {
        AttachDescription attach = null;
        attach = (AttachDescription) obj;
        switch (v.getId()) {
            case R.id.iv_send_notice_img: // 图片
                // Opens the image viewer at index 0 with the view's tag and x.
                AttachmentOpener.openImageViewer(context, 0, v.getTag(), x);
                break;
            case R.id.ib_send_notice_audio:// 发通知音频
                audioPlayer.configResource(-1, -1);
                audioPlayer.playMusic(attach.source_url, (ImageButton) v);
                break;
            case R.id.iv_voice_anim:// 播放语音
                audioPlayer.configResource(R.drawable.hw_play_audio_new_3,
                        R.drawable.voice_play_hw);
                audioPlayer.playMusic(attach.source_url, (ImageButton) v);
                break;
            case R.id.ll_voice_layout: // 播放语音
                attach = (AttachDescription) obj;
                ImageButton imageBtn = (ImageButton) v.findViewById(R.id.ib_voice_anim);
                audioPlayer.configResource(R.drawable.sound_con3,
                        R.drawable.animation_voice);
                audioPlayer.playMusic(attach.source_url, imageBtn);
                break;
            default:
                break;

        }
    }

    /**
     * Shows the reply bar in keyboard mode and binds its buttons to this target. It then measures
     * how far the list must scroll: y == -1 uses the group offset for position x, and any other y
     * uses the child offset for (x, y). A zero distance installs no resize listener, so no
     * auto-scroll happens.
     */
    private void openReplyPanel(MessageTheme item, View view, int x, int y, ThemeComment parent) {
        switchInputMode(HWCircleActivity.INPUT_VOICE);
        bindReplyListeners(item, parent);

        int distance = (y == -1) ? commentListView.calculateGroupOffset(view, x) : commentListView.calculateChildOffset(view, x, y);

        if (distance != 0) {
            bottomInputLayout.setOnResizeListener(new ResizeListener(distance));
        }
    }

    /**
     * Asks for confirmation and, on the positive button, deletes the comment through the
     * presenter.
     */
    private void confirmDeleteComment(final MessageTheme theme, final ThemeComment comment) {
        showConfirmDialog(R.string.tip, "是否删除该条评论？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                presenter.deleteComment(theme, comment);
                arg0.dismiss();
            }
        });
    }

    /**
     * Builds a ThemeComment from the current user and sends it. Null text becomes "", and an
     * attachment, when given, becomes a one-item attachment list.
     */
    private void sendComment(String content, AttachDescription description, MessageTheme theme, ThemeComment comment) {
        ThemeComment _aBean = new ThemeComment();
        _aBean.user_id = user.getUserId();
        _aBean.true_name = user.getRealName();
        _aBean.content = (content == null) ? "" : content;
        _aBean.create_at = DateUtil.getCurDate(System.currentTimeMillis());
        _aBean.theme_id = theme.id;
        if(comment!=null){
        	// Replies always point at the top of the thread. Replying to comment "c5" whose
        	// relation_id is empty stores relation_id "c5", and replying to a reply whose
        	// relation_id is "c5" also stores "c5".
        	_aBean.relation_id = (TextUtils.isEmpty(comment.relation_id))?comment.comment_id:comment.relation_id;
        	_aBean.relation_user_id = comment.user_id;
        	_aBean.reply_true_name = comment.true_name;
        }
        
        if(description!=null){
        	List<AttachDescription> list = new ArrayList<>();
        	list.add(description);
        	_aBean.setAttach_list(list);
        }        
        presenter.addComment(theme, _aBean);
    }

    /**
     * Scrolls the list when the reply bar's layout resizes, so that the tapped row ends up in view
     * above the input.
     */
    public class ResizeListener implements ResizeLinerLayout.OnResizeListener {
        private int baseOffset;

        private ResizeListener(int offset) {
            this.baseOffset = offset;
        }

        @Override
        public void onResize(int w, int h) {
            // For h below -200, it scrolls by baseOffset plus the header height minus w. With
            // baseOffset 300, header 120 and w 600, that is smoothScrollBy(-180, 500).
            if (h < -200) {
                int headerHeight = headerLayout.getHeight();
                final int distance = baseOffset + headerHeight - w;

                // Posting with no delay runs the scroll on a later pass of the message loop
                // instead of inside the resize callback.
                commentListView.postDelayed(new Runnable() {
                    public void run() {
                        commentListView.smoothScrollBy(distance,
                                500);
                    }
                }, 0);
            } else if (h > 200) {
                if (inputShown == false) {

                    if (bottomInputLayout != null && bottomInputLayout.getVisibility() == View.VISIBLE)
                        bottomInputLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks the input method to show the keyboard for the view; any exception is printed and
     * ignored.
     */
    private void showKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS. Exceptions here are silently
            // dropped.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
        } catch (Exception e) {
        }
    }

    /**
     * An is_excellent value of 1 means the submission is already rated excellent, so the rating is
     * cancelled; any other value sets it.
     */
    private void toggleExcellent(MessageTheme obj) {
        if (obj.is_excellent == 1) {
            presenter.cancelExcellent(obj);
        } else {
            presenter.setExcellent(obj);
        }
    }

    private void recommendTheme(MessageTheme item) {
        shareToClass(item);
    }

    /**
     * Shows the loading indicator, then fetches the user's auth info. On success it refreshes the
     * title and opens the share screen with the auth info's class list serialized as JSON and the
     * submission attached. Failures go to the base activity's error listener.
     */
    private void shareToClass(final MessageTheme item) {
        onReloadRequested();

        Response.Listener listener = new Response.Listener() {
            public void onAuthLoaded(final SSOAuthInfo authInfo) {
                refreshTitle();

                authInfo.getUt();
                Intent intent = new Intent(getActivityContext(), Share2BjqActivity.class);
                intent.putExtra("classInfo", GsonUtil.toJson(authInfo.schoolClasses));
                intent.putExtra("share_message", item);
                startActivity(intent);
            }

            @Override
            public void onResponse(Object response) {
                // The raw Response.Listener delivers an Object, which is cast to SSOAuthInfo here.
                onAuthLoaded((SSOAuthInfo) response);
            }
        };

        UserSessionManager manager = new UserSessionManager(getActivityContext());
        manager.fetchAuthInfo(listener, getErrorListener());
    }

    @Override
    public void onLoadError(VolleyError error) {
        String hint = new ErrorMessageHelper().getErrorMessage(getActivityContext(), error);
        showToast(hint);
    }

    @Override
    public void onCorrectDone(Boolean isStudent) {
        updateCorrectAllButton();
        boolean _aButl;
        _aButl = true;
        presenter.loadClassThemes(_aButl, homeworkContent.message_id, selectedClassId,
                themeWrapper);
        presenter.refreshMessage(homeworkContent.message_id);
        presenter.refresh();
    }

    @Override
    public void onTemplatesLoaded(List<TemplateContent> templates) {
        LogUtil.d("templateContents:" + templates);
        this.templateContents = templates;
    }

    @Override
    public void onLoadComplete(boolean _ALoadComplete) {
        commentList.onRefreshComplete();
        if (_ALoadComplete) {
            loadEnd = _ALoadComplete;
            if (themeWrapper.items != null && themeWrapper.items.size() > 0) {
                showToast(getResources().getString(R.string.hw_load_end));
            }
        }
        refreshAdapter();
    }

    /**
     * Switches the reply bar between its modes. INPUT_NULL hides everything and returns early,
     * while every other mode first makes the bar visible and hides the mark-all button. The
     * per-mode view changes then run after a 200 ms delay on a Handler bound to the calling
     * thread's looper.
     */
    private void switchInputMode(int target) {
        inputMode = target;
        switch (inputMode) {
            case INPUT_NULL:
                bottomInputLayout.setVisibility(View.GONE);
                templateLayout.setVisibility(View.GONE);
                hideKeyboard(messageEdit);
                // The mark-all button comes back only for a teacher with unmarked submissions left
                // and isNotExpired() true.
                if (isTeacher && isAllCorrected() == false && isNotExpired()) {
                    correctAllButton.setVisibility(View.VISIBLE);
                } else {
                    correctAllButton.setVisibility(View.GONE);
                }
                inputShown = false;
                return;

            default:
                if (bottomInputLayout.isShown() == false) {
                    bottomInputLayout.setVisibility(View.VISIBLE);
                }
                correctAllButton.setVisibility(View.GONE);
                break;
        }
        Handler handler = new Handler();

        switch (inputMode) {
            // Keyboard mode resets both icons, closes the template panel, and, after the delay,
            // focuses the text box and shows the keyboard once, guarded by inputShown.
            case INPUT_VOICE:
                voiceButton.setImageResource(R.drawable.ico_hw_voice_normal);
                if (templateLayout.isShown()) {
                    templateLayout.setVisibility(View.GONE);
                }
                templateButton.setImageResource(R.drawable.ico_hw_moban_normal);
                if (bottomInputLayout.isShown() == false) {
                    bottomInputLayout.setVisibility(View.VISIBLE);
                }

                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (inputShown == false) {
                            messageEdit.requestFocus();
                            showKeyboard(messageEdit);
                            inputShown = true;
                        }
                    }
                }, 200);
                break;
            // This mode, entered from the record button, hides the keyboard and the template
            // panel. After the delay it picks the record icon by whether the record window is
            // currently showing.
            case INPUT_IMAGE:
                if (inputShown) {
                    hideKeyboard(messageEdit);
                }

                if (templateLayout.isShown()) {
                    templateLayout.setVisibility(View.GONE);
                    templateButton.setImageResource(R.drawable.ico_hw_moban_normal);
                }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!recordWindow.isShowing()) {
                            voiceButton.setImageResource(R.drawable.ico_hw_voice_selected);
                        } else {
                            voiceButton.setImageResource(R.drawable.ico_hw_voice_normal);
                        }
                    }
                }, 200);
                break;
            // Each call toggles the template panel after the delay. On opening, the adapter is
            // built once, falling back to the built-in phrases when none were loaded.
            case INPUT_TEMPLATE:
                if (inputShown) {
                    hideKeyboard(messageEdit);
                }

                if (recordWindow.isShowing()) {
                    voiceButton.setImageResource(R.drawable.ico_hw_voice_normal);
                }

                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!templateLayout.isShown()) {
                            templateLayout.setVisibility(View.VISIBLE);
                            templateButton.setImageResource(R.drawable.ico_hw_moban_selected);

                            if (templateAdapter == null) {
                                if (templateContents == null || templateContents.size() <= 0) {
                                    templateContents = buildTemplateContents();
                                }
                                templateAdapter = new TemplateListAdapter(context,
                                        templateContents);
                            }

                            // Picking a template copies its text into the box and switches back to
                            // keyboard mode, so it can be edited before sending.
                            templateListView.setOnItemClickListener(new OnItemClickListener() {
                                public void onItemClick(AdapterView<?> list, View v,
                                                        int position, long id) {
                                    TemplateContent item = (TemplateContent) templateAdapter.getItem(position);
                                    messageEdit.setText(item.content);
                                    switchInputMode(HWCircleActivity.INPUT_VOICE);
                                }
                            });

                            templateListView.setAdapter(templateAdapter);
                        } else {
                            templateLayout.setVisibility(View.GONE);
                            templateButton.setImageResource(R.drawable.ico_hw_moban_normal);
                        }
                    }
                }, 200);
                break;
        }
    }

    /**
     * Shows and labels the mark-all button only for a teacher, when the argument is true and
     * isNotExpired() holds; otherwise it hides the button. It does nothing before initViews has
     * found the button.
     */
    private void updateCorrectAllVisibility(boolean isAllCorrected) {
        if (correctAllButton == null) {
            return;
        }

        if (isTeacher && isAllCorrected && isNotExpired()) {
            correctAllButton.setVisibility(View.VISIBLE);
            correctAllButton.setOnClickListener(this);
            correctAllButton.setText(buildCorrectAllText());
        } else {
            correctAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true unless the homework has an endTime extension and the current millisecond
     * timestamp, as a string, compares greater than it. Surrounding quotes are stripped first, so
     * "\"1690000000000\"" becomes 1690000000000, and at time 1700000000000 the method returns
     * false.
     */
    private boolean isNotExpired() {
        boolean isExpired = true;

        if (homeworkContent != null) {
            Map<String, String> extensionList = homeworkContent.getExtensionList();

            if (extensionList != null) {
                String clientCurTime = extensionList.get("endTime");  //作业截止时间戳
                if (!TextUtils.isEmpty(clientCurTime)) {
                    if (clientCurTime.startsWith("\"")) {
                        clientCurTime = clientCurTime.substring(1, clientCurTime.length() - 1);
                    }

                    long curTime = new Date().getTime();        //系统的时间戳
                    String serverCurTime = String.valueOf(curTime);

                    if (serverCurTime.compareTo(clientCurTime) > 0) {  //当前时间晚于截止时间, 即过期
                        isExpired = false;
                    }
                }
            }
        }
        return isExpired;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_zyq_teacher);

        context = HWCircleActivity.this;
        user = ProcessUtil.getUser(context);
        isTeacher = user.isTeacher();

        // Makes the window resize rather than pan when the keyboard opens, so the bottom bar stays
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        readIntentAndInit();
        initViews();
        loadThemes(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the keyboard mode is active, back closes the reply bar and consumes the key
        // instead of leaving the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && inputShown) {
            switchInputMode(INPUT_NULL);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the reply bar and keyboard whenever the screen loses focus.
        switchInputMode(INPUT_NULL);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        presenter.loadClassThemes(false, homeworkContent.message_id, selectedClassId, themeWrapper);
    }

    protected void loadThemes(boolean isLoadFirst) {
        // Clears the end-of-data flag before loading a page.
        loadEnd = false;
        presenter.loadClassThemes(isLoadFirst, homeworkContent.message_id, selectedClassId, themeWrapper);
    }

    @Override
    public void refreshTitle() {
        super.setTitleText(title);
    }

    private void refreshAdapter() {
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        // Stops any playing attachment audio when the screen is no longer visible.
        super.onStop();
        if (audioPlayer != null) {
            audioPlayer.stopMusic();
        }
    }

    /**
     * Reads the title and homework from the extras and parses the class list JSON, with its own
     * catch so a parse failure does not skip creating the presenter and player. Without extras,
     * homeworkContent stays null.
     */
    protected void readIntentAndInit() {
        try {
            if (getIntent().getExtras() != null) {
                title = getIntent().getExtras().getString("title");
                homeworkContent = (HWContent) getIntent().getExtras().getSerializable("message");
                try {
                    TypeToken<Set<ClassInfo>> typeToken = new TypeToken<Set<ClassInfo>>() {
                    };
                    if (homeworkContent.class_info != null) {
                        classInfos = GsonUtil.fromJson(homeworkContent.class_info, typeToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 初始化presenter
            presenter = new HomeworkCirclePresenter(new HomeworkCircleModel(), this);
            // 初始化player
            audioPlayer = new AudioPlayUtil(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initViews() {
        ((TextView) this.findViewById(com.valrivel.qrcode.R.id.title)).setText(title);

        ImageButton left = (ImageButton) findViewById(R.id.image_btn_left);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HWCircleActivity.this.finish();
            }
        });

        // The class-switch button is offered only to teachers with more than one class.
        if (ProcessUtil.getUser(this).isTeacher() && classInfos!= null && classInfos.size() > 1) {
            arrowView = (ImageView) findViewById(R.id.jiantou);
            TextView logBtn = (TextView) findViewById(R.id.save_btn_right);
            logBtn.setVisibility(View.VISIBLE);
            logBtn.setText(R.string.banjiquan_qiehuanbanji);
            if (logBtn != null) {
                logBtn.setOnClickListener(this);
            }
        }

        correctAllButton = (Button) findViewById(R.id.btn_correct_all);

        initCommentList();

        bottomInputLayout = (ResizeLinerLayout) findViewById(R.id.ll_bottom_input);
        voiceButton = (ImageButton) findViewById(R.id.btn_voice);
        messageEdit = (EditText) findViewById(R.id.et_msg);
        sendButton = (Button) findViewById(R.id.btn_send);

        mediaBottomLayout = (LinearLayout) findViewById(R.id.ll_media_bottom);
        templateButton = (ImageButton) findViewById(R.id.btn_moban);

        templateLayout = (FrameLayout) findViewById(R.id.ll_moban_list);
        templateListView = (ListView) findViewById(R.id.lv_moban_list);

        headerLayout = (View) findViewById(R.id.header_layout);

        recordWindow = new RecordPopupWindowUtil(context);
        // A saved recording is sent at once as an attachment-only comment to the current reply
        // target.
        recordWindow.setListener(new OnItemListener() {

            @Override
            public void saveRecord(AttachDescription attach) {
                if (attach != null) {
                    sendComment(null, attach, currentTheme, currentComment);
                }
            }


            @Override
            public void onRecordStatus(int status) {
            }
        });
    }

    /**
     * Sets up the pull-up-to-load list with a footer and the submission adapter, which reports row
     * actions back to this activity.
     */
    private void initCommentList() {
        commentList = (CommentExpandableListView) findViewById(R.id.prl_zyq_list);
        commentList.setMode(Mode.PULL_FROM_END);
        commentList.setOnRefreshListener(this);
        commentListView = (CommentListView) commentList.getRefreshableView();

        View footer = View.inflate(this, R.layout.common_listview_footer, null);
        commentListView.addFooterView(footer);

        commentAdapter = new HomeworkThemeAdapter(this, commentList, themeWrapper.items, homeworkContent);
        commentList.setAdapter(commentAdapter);
        commentAdapter.setClickListener(this);

        commentListView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list closes the reply bar. Returning false lets the list still
                // scroll and handle clicks.
                switchInputMode(INPUT_NULL);
                return false;
            }
        });

        // A null group indicator removes the expand or collapse arrow from group rows.
        commentList.getRefreshableView().setGroupIndicator(null);
    }

    /**
     * Stores the reply target and rebinds the bar's controls so the record, template, text box and
     * send actions all apply to this submission and comment.
     */
    private void bindReplyListeners(final MessageTheme theme, final ThemeComment comment) {
        currentTheme = theme;
        currentComment = comment;
        // 录音事件
        voiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchInputMode(INPUT_IMAGE);
                recordWindow.showActionWindow();
            }
        });
        // 模版列表事件
        templateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchInputMode(INPUT_TEMPLATE);
            }
        });
        // 点击输入框切换到文字输入
        messageEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchInputMode(INPUT_VOICE);
            }
        });

        messageEdit.addTextChangedListener(new TextWatcher() {
            private static final int MAX_LENGTH = 500;
            private CharSequence lastText;

            // When the text recorded in beforeTextChanged is longer than 500 characters, it shows
            // a toast and deletes everything from index 500 onward. A paste reaching 520
            // characters loses the last 20.
            public void afterTextChanged(Editable s) {
                if (this.lastText.length() > MAX_LENGTH) {
                    showToast("最多输入" + MAX_LENGTH + "个字");
                    s.delete(MAX_LENGTH, this.lastText.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                this.lastText = s;
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Send stays disabled while the box is empty.
                if (TextUtils.isEmpty(s)) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }
        });

        // 发送按钮
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The bar is closed before validating, so a whitespace-only message closes it and
                // shows the empty-content toast.
                switchInputMode(INPUT_NULL);
                if (StringUtil.getNotNullStr(messageEdit.getText()).trim().equals("")) {
                    showToast("内容不能为空");
                } else {
                    sendComment(messageEdit.getText().toString().trim(), null, theme, comment);
                }
            }
        });
    }

    @Override
    public void onAllCorrected(boolean done) {
        showToast("批阅完成");
        finish();
    }

    @Override
    public void onCommentSent() {
        // Clears the box only after the presenter confirms the comment was sent.
        messageEdit.setText("");
        refreshAdapter();
    }

    @Override
    public void onLikeUpdated() {
        refreshAdapter();
    }

    @Override
    public void onCommentUpdated() {
        refreshAdapter();
    }

    @Override
    public boolean onCommentLongClick(View v, int x, int y) {
        HomeworkThemeAdapter adapter = (HomeworkThemeAdapter) commentAdapter;
        MessageTheme theme = (MessageTheme) adapter.getGroup(x);
        ThemeComment comment = (ThemeComment) adapter.getChild(x, y);

        if (user.getRealName().equals(comment.true_name)) {
            confirmDeleteComment(theme, comment);
            return true;
        } else {
            showCommentPopupAt(v, x, y, theme, comment);
            return false;
        }
    }

    @Override
    protected void reloadData() {
        clearAndReload();
    }

    @Override
    public void onExcellentSet() {
        showToast("评优成功");
        refreshAdapter();
    }

    @Override
    public void onExcellentCancelled() {
        showToast("取消评优");
        refreshAdapter();
    }

    @Override
    public void onAdapterRefresh() {
        refreshAdapter();
    }

    @Override
    public void onRefreshed() {
        refreshAdapter();
    }

    @Override
    public void onReviewDone() {
        showToast("批阅完成");
        finish();
    }

    @Override
    public void onDeleted() {
        refreshAdapter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 0 && data.getExtras() != null
                    && data.getExtras().getBoolean("isRefresh", false)) {
                clearAndReload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_correct_all:
                // Mark-all for every class hands the whole wrapper to the presenter. For a single
                // class, it looks up that class's member ids and their submissions in the local
                // database and marks only those.
                if (StringUtil.parseInt(selectedClassId) == -1) {
                    presenter.correctAll(homeworkContent.message_id, themeWrapper);
                } else {
                    FriendDao dao = new FriendDao();
                    List list = dao.getMemberIdsByGroups(UxinApplication.getContext(), selectedClassId);
                    List<MessageTheme> themes = new MessageThemeDao().findBySenders(list);
                    presenter.correctThemes(themes);
                }
                break;
            case R.id.save_btn_right:
                // Opens the class chooser anchored under the switch button.
                showClassChooser(v);
                break;
            default:
                break;
        }

    }
    
    
    @Override
    public void onRecommended() {
        showToast("推荐成功");
    }
}
