/*
 * Shows a class's feed of topics and lets the user switch class, post, comment, reply, like and
 * delete, keeping the shown list in step with server replies and a local store. onCreate reads the
 * intent extras, builds the views, then creates a TopicPresenter whose cached load calls
 * onTopicsLoaded, which starts a pull refresh; refresh and paging results come back through the
 * other TopicView callbacks, which edit the shared topicInfo.items. Network edits go through
 * TopicApi, and on each success the TopicDao, the in-memory topic and the adapter are updated in
 * that order. Switching class cancels the three subscriptions, empties the list and rebuilds the
 * presenter.
 */
package com.obteria.macyandlarry.activity.messages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.adapter.listener.TopicDeleteListener;
import com.obteria.macyandlarry.adapter.listener.TopicPopActionListener;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.topic.TopicApi;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.event.TopicPresenter;
import com.obteria.macyandlarry.business.event.TopicRepository;
import com.obteria.macyandlarry.business.event.TopicView;
import com.obteria.macyandlarry.database.TopicDao;
import com.obteria.macyandlarry.entity.BJQCodeMsg;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicComment;
import com.obteria.macyandlarry.entity.TopicInfo;
import com.obteria.macyandlarry.entity.TopicLike;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.exception.BJQException;
import com.obteria.macyandlarry.util.BJQClassPop;
import com.obteria.macyandlarry.util.CustomPopwindow;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.obteria.macyandlarry.util.ViewHolder;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.obteria.macyandlarry.widget.ResizeLinerLayout;
import com.obteria.macyandlarry.widget.page.FriendRefreshView;
import com.obteria.macyandlarry.widget.page.LoadingFooter;
import com.obteria.macyandlarry.widget.page.LoadingHeader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import rx.Subscription;

/**
 * 班级圈
 */
public class BJQActivity extends BaseActivity implements OnClickListener, OnChildClickListener, TopicPopActionListener, TopicView, FriendRefreshView.OnRefreshListener {

    /**
     * Logged-in user from ProcessUtil; its real name decides whether a tapped comment is offered
     * for deletion or for a reply, and it is stamped onto likes.
     */
    private User currentUser;
    private TextView titleView;
    /**
     * Classes parsed from classInfoJson and sorted; each class picker parses the JSON again before
     * showing it.
     */
    private List<SSOClassInfo> classList;
    /**
     * Raw JSON class list from the intent, kept so the pickers and SendTopicActivity get the same
     * data.
     */
    private String classInfoJson;
    /**
     * Selected class; stays null when the extras gave no usable class list, in which case
     * refreshHeader and initTopicLoader return at once.
     */
    private SSOClassInfo currentClass;
    /**
     * True when showing only the user's own topics; it hides class selection and the operation bar
     * and is passed to the presenter as its flag.
     */
    private boolean isSelf;
    private String headPhoto;
    private com.obteria.macyandlarry.adapter.TopicAdapter topicAdapter;
    private LoadingHeader headerView;
    private TopicPresenter topicLoader;
    private FriendRefreshView refreshView;
    private View noContentView;
    private ViewStub editStub;
    /**
     * Shared container whose items list the presenter fills and the adapter shows; items is set to
     * null while switching class, so prepends that arrive then are dropped.
     */
    private TopicInfo topicInfo = new TopicInfo();
    private View editView;
    private EditText messageEdit;
    private ResizeLinerLayout resizeLayout;
    private TopicDeleteCallback deleteCallback;
    /**
     * Index of the last topic whose deletion the server confirmed.
     */
    public int deletedIndex;

    private String cookie;

    private ImageButton addButton;

    private ImageView arrowView;

    private ExpandableListView listView;
    private View titleBar;

    /**
     * Handles for the cached load, paging and refresh requests, kept so cancelRequests can stop
     * them on class switch and in onDestroy.
     */
    private Subscription loadSubscription;
    private Subscription loadMoreSubscription;
    private Subscription refreshSubscription;
    private Button sendButton;
    /**
     * Local topic store, created in initTopicLoader; the comment, like and delete handlers write
     * to it only after the server replies.
     */
    private TopicDao database;
    private int messageType;

    /**
     * Wires the toolbar, refresh list and class selector; initRefreshView must run first because
     * listView and headerView are taken from refreshView.
     */
    protected void initViews() {
        initRefreshView();
        currentUser = ProcessUtil.getUser(this);
        ImageButton btnLeftView = (ImageButton) findViewById(R.id.image_btn_left);
        btnLeftView.setVisibility(View.VISIBLE);
        btnLeftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        arrowView = (ImageView) findViewById(R.id.jiantou);
        addButton = (ImageButton) findViewById(R.id.ib_add);
        editStub = (ViewStub) findViewById(R.id.vb_edit);
        deleteCallback = new TopicDeleteCallback();

        listView = refreshView.getContentView();
        headerView = refreshView.getLoadingHeader();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Both pause flags are false, so image loading keeps going while the list scrolls or
        // flings.
        refreshView.setContentViewOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));
        listView.setOnChildClickListener(this);
        refreshView.setOnRefreshListener(this);
        LinearLayout tvSlectClass = (LinearLayout) findViewById(R.id.tv_slect_class);
        // Own-topic mode hides the selector and the operation bar; otherwise the selector gets a
        // click listener only when there are at least two classes, so with one class it keeps its
        // layout visibility but does nothing.
        if (isSelf) {
            tvSlectClass.setVisibility(View.GONE);
            findViewById(R.id.operrl).setVisibility(View.GONE);
        } else if (classList != null && classList.size() > 1) {
            tvSlectClass.setVisibility(View.VISIBLE);
            tvSlectClass.setOnClickListener(this);
        }
        refreshHeader();
        titleBar = findViewById(com.valrivel.qrcode.R.id.title_bar);
    }

    /**
     * Fills the header and title from the current class and user; in class mode, tapping the
     * header starts this activity again in own-topic mode and the add button becomes visible.
     */
    protected void refreshHeader() {
        if (currentClass == null) {
            return;
        }
        headerView.setUserName(currentUser.getUserId(), currentUser.getRealName());
        headerView.setClassName(currentClass.classId, currentClass.className);
        titleView.setText(currentClass.className);
        // The image path is joined onto the download base URL only when the user has one;
        // otherwise an empty string goes to the header.
        String headUrl = TextUtils.isEmpty(currentUser.getHeader_image_url()) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), currentUser.getHeader_image_url());
        headerView.loadHeaderImage(headUrl);
        if (!isSelf) {
            headerView.setHeaderClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the launching intent so the cookie and class extras carry over to the
                    // new instance.
                    Intent intent = getIntent();
                    intent.putExtra("isSelf", true);
                    startActivity(intent);
                }
            });
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(this);
        } else {
            // Own-topic mode replaces the class name in the title with the fixed my-topics text.
            titleView.setText(R.string.my_topic);
        }
    }

    /**
     * Looks up the list and the empty-state view and sets the empty-state text.
     */
    private void initRefreshView() {
        refreshView = (FriendRefreshView) findViewById(R.id.lv_page);
        noContentView = findViewById(R.id.rl_no_content);
        TextView tvMsg = (TextView) noContentView.findViewById(R.id.tv_error_msg);
        tvMsg.setText(R.string.tips_no_topic);
        // Touching the list while the comment bar is open hides the keyboard and the bar;
        // returning false still lets the list handle the touch and scroll.
        refreshView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editView == null || editView.getVisibility() != View.VISIBLE) {
                    return false;
                }

                AttachmentOpener.hideSoftInput(getContext(), messageEdit);
                editView.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Dialog-based class picker: parses the class JSON again, marks the current class, and on a
     * different choice resets the feed for the new class.
     */
    private void showClassDialog() {
        final Dialog dialog = DialogUtil.getInstance().showPopWin(this, R.layout.act_bjq_popchosebanji, Gravity.TOP, getWindowManager().getDefaultDisplay().getWidth(), true);
        FixedGridView listView = (FixedGridView) dialog.findViewById(R.id.lv_range);

        // The anonymous TypeToken subclass keeps the generic type at runtime so Gson builds a List
        // of SSOClassInfo.
        TypeToken<List<SSOClassInfo>> token = new TypeToken<List<SSOClassInfo>>() {
        };
        try {
            classList = GsonUtil.fromJson(classInfoJson, token);
            Collections.sort(classList);
        } catch (DataParseError e) {
            e.printStackTrace();
        }

        // Marks the entry whose classId matches the current class so ClassChoiceAdapter colours it
        // as selected.
        for (SSOClassInfo ssoClassInfo : classList) {
            if (isCurrentClass(ssoClassInfo)) {
                ssoClassInfo.isChecked = true;
            }
        }
        ClassChoiceAdapter adapter = new ClassChoiceAdapter(getContext(), classList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SSOClassInfo classInfo = (SSOClassInfo) parent.getItemAtPosition(position);
                dialog.dismiss();
                // Picking the class already shown only closes the dialog.
                if (classInfo.classId.equals(currentClass.classId)) {
                    return;
                }
                currentClass = classInfo;
                refreshHeader();
                // Old requests are cancelled before the class id changes so their replies cannot
                // be delivered into the new class's list.
                cancelRequests();
                topicLoader.setClassId(currentClass.classId);
                refreshView.finishLoading();
                topicInfo.items.clear();
                // With items null, onTopicsPrepended ignores results until onTopicsLoaded installs
                // a new list.
                topicInfo.items = null;
                if (topicAdapter != null) {
                    topicAdapter.notifyDataSetChanged();
                }
                // Builds a new presenter and repository for the chosen class and loads its cached
                // topics, which in turn starts a refresh.
                initTopicLoader();
            }
        });
        dialog.show();
    }

    /**
     * Bottom-right menu with close, post a topic and my topics; my topics opens a new own-topic
     * instance, or in own-topic mode only resets the title and leaves the menu open.
     */
    private void showTopicMenu() {
        final Dialog dialog = DialogUtil.getInstance().showPopWin(this, R.layout.act_bjq_pop, Gravity.BOTTOM | Gravity.RIGHT, 1.0F, true);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.fadongtai).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openSendTopic();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.wodedongtai).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isSelf) {
                    Intent intent = getIntent();
                    intent.putExtra("isSelf", true);
                    startActivity(intent);
                    dialog.dismiss();
                } else {
                    titleView.setText(R.string.my_topic);
                }
            }
        });
    }


    /**
     * Reads the launch extras; with no bundle nothing is set, and the activity goes on with null
     * class data.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();

        if (null != bundle) {
            if (bundle.containsKey("cookie")) {
                cookie = bundle.getString("cookie");
            }
            if (bundle.containsKey("isSelf")) {
                isSelf = bundle.getBoolean("isSelf");
            }
            if (bundle.containsKey("message_type")) {
                messageType = bundle.getInt("message_type");
            }
            // A missing cookie ends the activity; onLoadFailed runs here before any view is looked
            // up, which is why it checks refreshView for null.
            if (TextUtils.isEmpty(cookie)) {
                showTip(R.string.sso_author_failure);
                onLoadFailed();
                finish();
                return;
            }
            classInfoJson = bundle.getString("classInfo");
            TypeToken<List<SSOClassInfo>> token = new TypeToken<List<SSOClassInfo>>() {
            };
            // Any parse failure is caught and printed, leaving classList as it was, so a bad JSON
            // string leads to the class error tip below.
            try {
                classList = GsonUtil.fromJson(classInfoJson, token);
                Collections.sort(classList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (classList == null || classList.isEmpty()) {
                showTip(R.string.errinfo_class);
            } else {
                TopicRepository repository = new TopicRepository(this);
                SSOClassInfo ssoClassInfo = repository.getSavedClassInfo();
                // The class saved in onPause is reused only if the new list contains it by
                // SSOClassInfo equality; otherwise the first sorted class is used. E.g. a saved
                // class missing from the sorted list [A, B] gives A.
                if (ssoClassInfo == null || !classList.contains(ssoClassInfo)) {
                    ssoClassInfo = classList.get(0);
                }
                currentClass = ssoClassInfo;
                currentClass.isChecked = true;
                // The head photo extra is read only when a class was found.
                headPhoto = bundle.getString("headPhoto");
            }
        }
    }

    /**
     * Opens the composer with the current class and the raw class JSON; request code 0 comes back
     * to onActivityResult, where RESULT_OK starts a refresh.
     */
    private void openSendTopic() {
        Intent intent = new Intent(this, SendTopicActivity.class);
        Bundle bundle = new Bundle();
        currentClass.isChecked = true;
        bundle.putSerializable("curClassItem", currentClass);
        bundle.putString("classInfo", classInfoJson);
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, 0);
    }

    /**
     * Creates and binds the adapter on the first call; later calls hand it the current items list,
     * so the list view always follows topicInfo.items.
     */
    private void refreshTopicList() {
        if (topicAdapter == null) {
            topicAdapter = new com.obteria.macyandlarry.adapter.TopicAdapter(this, listView, topicInfo.items, this, deleteCallback);
            listView.setAdapter(topicAdapter);
        } else {
            topicAdapter.setTopics(topicInfo.items);
        }
    }

    /**
     * Unsubscribes any live load, paging or refresh request; null or already finished
     * subscriptions are skipped.
     */
    private void cancelRequests() {
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (loadMoreSubscription != null && !loadMoreSubscription.isUnsubscribed()) {
            loadMoreSubscription.unsubscribe();
        }
        if (refreshSubscription != null && !refreshSubscription.isUnsubscribed()) {
            refreshSubscription.unsubscribe();
        }
    }

    /**
     * Builds a repository bound to the current class, a presenter that reports back to this
     * activity and the local store, then starts the cached load whose result arrives in
     * onTopicsLoaded.
     */
    private void initTopicLoader() {
        if (currentClass == null) {
            return;
        }
        TopicRepository repository = new TopicRepository(getContext(), currentClass.classId);
        topicLoader = new TopicPresenter(repository, this);
        topicLoader.setFlag(isSelf);
        database = new TopicDao();
        loadSubscription = topicLoader.loadCachedTopics(topicInfo);
    }

    /**
     * Shared error handler for the comment, reply and delete requests; it only shows the helper's
     * message as a toast and leaves the list as it is.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ErrorMessageHelper errMsg = new ErrorMessageHelper();
            String msg = errMsg.getErrorMessage(getContext(), error);
            showToast(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK starts a pull refresh, so a newly posted topic arrives
        // through onRefresh.
        if (resultCode == RESULT_OK) {
            refreshView.startRefresh();
        }
    }

    @Override
    public void onLoadFailed() {
        dismissProgressDialog();
        if (refreshView != null) {
            refreshView.finishLoading();
        }
    }

    @Override
    public void onTopicsLoaded(TopicInfo topics) {
        if (null != topics && null != topics.items && topics.items.size() > 0) {
            topicInfo.items = topics.items;
            refreshTopicList();
        } else {
            topicInfo.items = new ArrayList<Topic>();
        }
        refreshView.startRefresh();
    }

    @Override
    public void onTopicInfoChanged(TopicInfo info) {

    }

    @Override
    public void onTopicsPrepended(TopicInfo result) {
        refreshView.finishLoading();
        if (topicInfo.items == null) {
            return;
        }
        topicInfo.items.addAll(0, result.items);
        if (topicInfo.items.size() == 0) {
            noContentView.setVisibility(View.VISIBLE);
        } else {
            noContentView.setVisibility(View.GONE);
            refreshTopicList();
        }

    }

    @Override
    public void onTopicsCleared() {
        topicInfo.items.clear();
        if (topicAdapter != null) {
            topicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTopicsAppended(TopicInfo result) {
        if (result.checkEnd()) {
            refreshView.setFootState(LoadingFooter.FOOTState.TheEnd);
        } else {
            refreshView.finishLoading();
            topicInfo.items.addAll(result.items);
            topicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataChanged() {
        topicAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bjq);
        // Resize mode makes the layout shrink when the keyboard opens, so ResizeLinerLayout
        // reports size changes to KeyboardResizeListener.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        readIntentExtras();
        initViews();
        initTopicLoader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequests();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (messageEdit != null) {
            AttachmentOpener.hideSoftInput(getContext(), messageEdit);
        }

        TopicRepository repository = new TopicRepository(this);
        repository.saveClassInfo(currentClass);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (topicAdapter != null) {
            topicAdapter.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_slect_class:
                showClassPopup(v);
                break;
            case R.id.ib_add:
                showTopicMenu();
                break;
            case R.id.btn_send:
                String message = messageEdit.getText().toString().trim();
                if (TextUtils.isEmpty(message)) {
                    return;
                }

                AttachmentOpener.hideSoftInput(getContext(), messageEdit);
                editView.setVisibility(View.GONE);
                Object object = v.getTag(R.id.tag_bjq_reply);
                if (object != null) {
                    sendReply((Topic) v.getTag(R.id.tag_bjq_comment), (TopicComment) object);
                } else {
                    sendComment((Topic) v.getTag(R.id.tag_bjq_comment));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ExpandableListAdapter listAdapter = parent.getExpandableListAdapter();
        Topic topic = (Topic) listAdapter.getGroup(groupPosition);
        TopicComment childComment = (TopicComment) listAdapter.getChild(groupPosition, childPosition);
        // The tapped row's bottom becomes the scroll target once the keyboard has resized the
        // layout.
        int parentTop = v.getBottom();
        String trueName = childComment.truename;
        if (trueName.equals(currentUser.getRealName())) {
            confirmDeleteComment(topic, childComment);
            return true;
        } else {
            // The bar is inflated from the stub on first use; later calls reuse the same views, so
            // the length watcher is added only once.
            if (editView == null) {
                editView = editStub.inflate();
                messageEdit = (EditText) editView.findViewById(R.id.et_msg);
                messageEdit.addTextChangedListener(inputWatcher);
                sendButton = (Button) editView.findViewById(R.id.btn_send);
                resizeLayout = (ResizeLinerLayout) findViewById(R.id.resize_layout);
            }
            if (editView.getVisibility() == View.GONE) {
                editView.setVisibility(View.VISIBLE);
            }
            // Clears leftover text and installs a resize listener that holds this row's position.
            messageEdit.setText("");
            resizeLayout.setOnResizeListener(new KeyboardResizeListener(parentTop, groupPosition));
            // Focus and the keyboard are requested 200 ms later, after the bar has been made
            // visible.
            messageEdit.postDelayed(new Runnable() {

                @Override
                public void run() {
                    messageEdit.requestFocus();
                    AttachmentOpener.showSoftInput2(getContext(), messageEdit);
                }
            }, 200);
            // The tags carry the topic and the comment being replied to; onClick reads them when
            // send is pressed.
            sendButton.setTag(R.id.tag_bjq_comment, topic);
            sendButton.setTag(R.id.tag_bjq_reply, childComment);
            sendButton.setOnClickListener(this);
        }
        return false;
    }

    @Override
    public void onComment(View anchor, View convertView, Topic btnAction, int topicIndex) {
        int parentTop = anchor.getBottom();
        int totalHeight = 0;
        int childrenCount = topicAdapter.getChildrenCount(topicIndex);
        if (childrenCount > 0) {
            for (int i = 0; i < childrenCount; i++) {
                View view = topicAdapter.getChildView(topicIndex, i, false, null, listView);
                // Each row is measured with unspecified specs, so it reports its natural size.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += view.getMeasuredHeight();
                LogUtil.d("totalHeight=" + totalHeight);
            }
            parentTop += totalHeight;
        }
        if (editView == null) {
            editView = editStub.inflate();
            messageEdit = (EditText) editView.findViewById(R.id.et_msg);
            messageEdit.addTextChangedListener(inputWatcher);
            sendButton = (Button) editView.findViewById(R.id.btn_send);
            resizeLayout = (ResizeLinerLayout) findViewById(R.id.resize_layout);
        }
        if (editView.getVisibility() == View.GONE) {
            editView.setVisibility(View.VISIBLE);
        }
        messageEdit.setText("");
        resizeLayout.setOnResizeListener(new KeyboardResizeListener(parentTop, topicIndex));
        messageEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                messageEdit.requestFocus();
                AttachmentOpener.showSoftInput2(getContext(), messageEdit);
            }
        }, 0);
        sendButton.setTag(R.id.tag_bjq_comment, btnAction);
        // Clearing the reply tag makes send post a top-level comment, even if an earlier tap had
        // set a reply target.
        sendButton.setTag(R.id.tag_bjq_reply, null);
        sendButton.setOnClickListener(this);
    }

    /**
     * Posts a top-level comment on the topic; only the comment returned by the server is added
     * locally, through addReply.
     */
    private void sendComment(final Topic topic) {
        Response.Listener<TopicComment> listener = new Response.Listener<TopicComment>() {
            public void onResponse(TopicComment comment) {
                addReply(comment, topic);
            }
        };
        TopicComment comment = new TopicComment();
        comment.classid = currentClass.classId;
        comment.content = messageEdit.getText().toString().trim();
        comment.resourceid = topic.id;

        TopicApi.sendComment(getContext(), comment, listener, errorListener);
    }

    private void sendReply(final Topic topic, final TopicComment replyComment) {
        Response.Listener<TopicComment> listener = new Response.Listener<TopicComment>() {
            public void onResponse(TopicComment comment) {
                addReply(comment, topic);
            }
        };
        TopicComment comment = new TopicComment();
        comment.classid = currentClass.classId;
        comment.content = messageEdit.getText().toString().trim();
        comment.resourceid = topic.id;
        // Replies point at the thread root: a reply to a top-level comment uses its id, and a
        // reply to a reply reuses that reply's pid. E.g. answering comment 7 whose pid is 3 sends
        // pid 3.
        comment.pid = TextUtils.isEmpty(replyComment.pid) ? replyComment.id : replyComment.pid;
        comment.reusername = replyComment.username;
        comment.retruename = replyComment.truename;
        TopicApi.sendComment(getContext(), comment, listener, errorListener);
    }

    /**
     * Asks for confirmation, sends the delete for the tapped comment and closes the dialog; the
     * list changes only in the success listener.
     */
    private void confirmDeleteComment(final Topic topic, final TopicComment comment) {
        showConfirmDialog(R.string.tip, "是否删除该条评论？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Response.Listener<BJQCodeMsg> listener = new Response.Listener<BJQCodeMsg>() {
                    public void onResponse(BJQCodeMsg msg) {
                        // On a success reply the comment is removed from the store and from the
                        // topic, then the list redraws; a failure reply changes nothing.
                        if (msg.isSuccess()) {
                            database.deleteComment(comment);
                            topic.removeChild(comment);
                            topicAdapter.notifyDataSetChanged();
                        }
                    }
                };
                TopicComment deleteComment = new TopicComment();
                deleteComment.pid = comment.pid;
                deleteComment.id = comment.id;
                deleteComment.username = comment.username;
                TopicApi.deleteComment(getContext(), topic.id, comment, listener, errorListener);
                dialog.dismiss();
            }
        });
    }

    /**
     * Scrolls the list when the layout shrinks by more than 200 and hides the comment bar when it
     * grows by more than 200; changes in between are ignored.
     */
    public class KeyboardResizeListener implements ResizeLinerLayout.OnResizeListener {

        private int position;
        private int bottomOffset;

        private KeyboardResizeListener(int top, int position) {
            this.position = position;
            this.bottomOffset = top;
        }

        @Override
        public void onResize(int w, int h) {

            // The scroll distance is row bottom plus title bar height minus w; e.g. row bottom
            // 900, title 120 and w 600 scroll the list by 420 pixels over 500 ms.
            if (h < -200) {
                int titleHeight = titleBar.getHeight();
                final int bottom = bottomOffset + titleHeight - w;
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollBy(bottom, 500);
                    }
                }, 0);
            } else if (h > 200) {
                // A growth beyond 200 hides the bar only if it is shown.
                if (editView != null && editView.getVisibility() == View.VISIBLE) {
                    editView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Records a confirmed like: stamps the user's name, links it to the topic, stores it, then
     * adds it to the topic's list and raises the count before the redraw.
     */
    private void addLike(Topic topic, TopicLike like) {
        like.truename = currentUser.getRealName();
        if (topic.plList == null) {
            topic.plList = new ArrayList<>();
        }
        like.topic = topic;
        database.addLike(like);
        topic.plList.add(like);
        topic.likenum++;
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Links the server-returned comment to its topic, stores it, raises the reply count and
     * appends it to the topic's comment list before the redraw.
     */
    private void addReply(TopicComment comment, Topic topic) {
        comment.topic = topic;
        database.addComment(comment);
        topic.replynum++;
        topic.getTotalComment().add(comment);
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Mirror of addLike for a cancelled like; plList.remove finds the entry by TopicLike equality,
     * and the count is lowered in any case.
     */
    private void removeLike(Topic topic, TopicLike like) {
        like.truename = currentUser.getRealName();
        if (topic.plList == null) {
            topic.plList = new ArrayList<>();
        }
        like.topic = topic;
        database.deleteLike(like);
        topic.plList.remove(like);
        topic.likenum--;
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter's delete hook: confirms, sends the delete and, on a success reply, records the index
     * and removes the topic from the store and the shown list.
     */
    private class TopicDeleteCallback implements TopicDeleteListener {

        @Override
        public void onDelete(final Topic topic, final int index) {
            showConfirmDialog(R.string.tip, "确认删除该条话题？", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Response.Listener<BJQCodeMsg> listener = new Response.Listener<BJQCodeMsg>() {
                        public void onResponse(BJQCodeMsg msg) {
                            if (msg.isSuccess()) {
                                deletedIndex = index;
                                database.deleteTopic(topic);
                                topicInfo.items.remove(topic);
                                topicAdapter.notifyDataSetChanged();
                            }
                        }
                    };
                    TopicApi.deleteTopic(getContext(), topic, listener, errorListener);
                    dialog.dismiss();
                }
            });
        }

    }

    private enum State {UP, DOWN, DEL}

    /**
     * Caps comment text at 500 characters: if an edit leaves more, a toast is shown and the text
     * is cut back to 500. E.g. pasting 520 characters keeps the first 500.
     */
    private TextWatcher inputWatcher = new TextWatcher() {

        private CharSequence temp;

        private final static int MAX_LENGTH = 500;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the text reference that afterTextChanged measures.
            temp = s;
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
     * Drop-down class picker opened from the selector: the arrow points up while it is open and
     * back down when it is dismissed, and the background alpha is restored to 1. Choosing another
     * class resets the feed the same way as the dialog picker.
     */
    private void showClassPopup(View v) {
        arrowView.setImageResource(R.drawable.arrowup_white);

        final CustomPopwindow popWindow = new CustomPopwindow(this, R.layout.act_bjq_popchosebanji);
        popWindow.setTouchable(true);
        // The interceptor returns false, so every touch is passed on to the popup.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowView.setImageResource(R.drawable.arrowdown_white);
                popWindow.backgroundAlpha(BJQActivity.this, 1.f);
                popWindow.dismiss();
            }
        });
        FixedGridView listView = (FixedGridView) popWindow.getContentView().findViewById(R.id.lv_range);


        TypeToken<List<SSOClassInfo>> token = new TypeToken<List<SSOClassInfo>>() {
        };
        try {
            classList = GsonUtil.fromJson(classInfoJson, token);
            Collections.sort(classList);
        } catch (DataParseError e) {
            e.printStackTrace();
        }

        for (SSOClassInfo ssoClassInfo : classList) {
            if (isCurrentClass(ssoClassInfo)) {
                ssoClassInfo.isChecked = true;
            }
        }
        ClassChoiceAdapter adapter = new ClassChoiceAdapter(getContext(), classList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                arrowView.setImageResource(R.drawable.arrowdown_white);
                SSOClassInfo classInfo = (SSOClassInfo) parent.getItemAtPosition(position);
                popWindow.dismiss();
                if (classInfo.classId.equals(currentClass.classId)) {
                    return;
                }
                currentClass = classInfo;
                titleView.setText(currentClass.className);
                refreshHeader();
                cancelRequests();
                topicLoader.setClassId(currentClass.classId);
                refreshView.finishLoading();
                // Items may already be null here from an earlier switch, so they are cleared only
                // when present.
                if (topicInfo.items != null) {
                    topicInfo.items.clear();
                }
                topicInfo.items = null;
                if (topicAdapter != null) {
                    topicAdapter.notifyDataSetChanged();
                }
                initTopicLoader();
            }
        });
        popWindow.showAsDropDown(v);
    }

    /**
     * Class picker built on BJQClassPop: the clicked view's tag holds the index into classList, so
     * the pop must show classList in the same order.
     */
    private void showClassActionMenu(View v) {
        BJQClassPop pop = new BJQClassPop();
        pop.setConfimListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                SSOClassInfo classInfo = classList.get(position);
                if (classInfo.classId.equals(currentClass.classId)) {
                    return;
                }
                currentClass = classInfo;
                refreshHeader();
                cancelRequests();
                topicLoader.setClassId(currentClass.classId);
                refreshView.finishLoading();
                topicInfo.items.clear();
                topicInfo.items = null;
                if (topicAdapter != null) {
                    topicAdapter.notifyDataSetChanged();
                }
                initTopicLoader();
            }
        });
        pop.showActionWindow(v, getContext(), classList, currentClass);
    }

    /**
     * Same flow as showClassActionMenu: the tag index picks from classList, and a different class
     * resets the feed.
     */
    private void showClassSelectMenu(View v) {
        BJQClassPop pop = new BJQClassPop();
        pop.setConfimListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                SSOClassInfo classInfo = classList.get(position);
                if (classInfo.classId.equals(currentClass.classId)) {
                    return;
                }
                currentClass = classInfo;
                refreshHeader();
                cancelRequests();
                topicLoader.setClassId(currentClass.classId);
                refreshView.finishLoading();
                topicInfo.items.clear();
                topicInfo.items = null;
                if (topicAdapter != null) {
                    topicAdapter.notifyDataSetChanged();
                }
                initTopicLoader();
            }
        });
        pop.showActionWindow(v, getContext(), classList, currentClass);
    }

    /**
     * Compares by classId; false when no class is selected yet.
     */
    private boolean isCurrentClass(SSOClassInfo classInfo) {
        return currentClass != null && currentClass.classId.equals(classInfo.classId);
    }

    /**
     * Grid adapter for the class pickers; it reuses rows and colours the checked class apart from
     * the others.
     */
    private class ClassChoiceAdapter extends BaseListAdapter<SSOClassInfo> {

        public ClassChoiceAdapter(Context context, List<SSOClassInfo> data) {
            super(context, data);
        }

        @Override
        protected View bindView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mInflater.inflate(R.layout.item_bjq_chosebanji, null);
            }
            TextView tvClass = (TextView) ViewHolder.get(view, R.id.tv_class);
            tvClass.setTextColor(((SSOClassInfo) getItem(i)).isChecked ? getResources().getColor(R.color.zy_btn_bg_default) : getResources().getColor(R.color.hdxx_font_gray_1));
            tvClass.setText(((SSOClassInfo) getItem(i)).className);
            return view;
        }

    }

    @Override
    public void onLoadMore() {
        loadMoreSubscription = topicLoader.loadMoreTopics(topicInfo);
    }

    @Override
    public void onRefresh() {
        if (topicLoader == null) {
            onLoadFailed();
            return;
        }
        refreshSubscription = topicLoader.refreshTopics(topicInfo);
    }

    @Override
    public void onRequestStart() {
        showProgressDialog(R.string.waiting);
    }

    @Override
    public void onRequestError(VolleyError error) {
        refreshView.finishLoading();
        ErrorMessageHelper errorMessage = new ErrorMessageHelper();
        if (error instanceof BJQException && !((BJQException) error).isUp) {
            refreshView.setFootState(LoadingFooter.FOOTState.ERROR);
        }
        showToast(errorMessage.getErrorMessage(getContext(), error));
    }

    @Override
    public void onLike(View anchor, final Topic topic, boolean likeIt) {
        Response.Listener<TopicLike> listener = new Response.Listener<TopicLike>() {
            public void onResponse(TopicLike like) {
                addLike(topic, like);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    ErrorMessageHelper errMsg = new ErrorMessageHelper();
                    String msg = errMsg.getErrorMessage(getContext(), error);
                    // a cancelled like comes back as an error that carries the removed like in "data"
                    if (msg != null && msg.contains(getString(R.string.cancle_dianzan_success))) {
                        // The error message is read as JSON; any parse failure drops to the catch,
                        // which logs it and skips the toast.
                        JSONObject object = new JSONObject(error.getMessage());
                        if (object.has("data")) {
                            TopicLike like = new Gson().fromJson(object.getString("data"), TopicLike.class);
                            removeLike(topic, like);
                        }
                    }
                    showToast(msg);
                } catch (Exception e) {
                    LogUtil.e(e.getMessage());
                }
            }
        };

        TopicApi.likeTopic(getContext(), topic.id, listener, errorListener);
    }

    @Override
    public void onTopicUpdated(Topic topic) {

    }

    @Override
    public void onCommentUpdated(TopicComment comment) {

    }
}
