/*
 * Shows the home message list and routes taps on its rows and header shortcuts to the matching
 * screens. A loader with id 1 builds a ChatListLoader, and its result reaches onLoadFinished, then
 * onMessagesLoaded, then showMessages, which hands the adapter two lists of equal length: row
 * types and messages. Each delivery also calls chatRefresher.load(). onTopicChanged updates the
 * class-space header text and passes the topic on to the adapter. onCreate must run initViews
 * before initChatLoader, because the loader callback uses the adapter and refresher that initViews
 * creates.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.TrackingReporter;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.MessageListAdapter2;
import com.obteria.macyandlarry.activity.leave.LeaveHistoryActivity;
import com.obteria.macyandlarry.activity.messages.AssessmentActivity;
import com.obteria.macyandlarry.activity.messages.BJQActivity;
import com.obteria.macyandlarry.activity.notice.NoticeHistoryActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.event.ClassCircleLoader;
import com.obteria.macyandlarry.business.event.TopicListener;
import com.obteria.macyandlarry.business.chat.AtPersonFormatter;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.database.SchoolMessageLogDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageLatestZhuliuItem;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.loader.ChatListLoader;
import com.obteria.macyandlarry.service.analytics.Analytics;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.TeachingManagerUtil;
import com.umeng.analytics.MobclickAgent;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the loader callback for the message list and as a TopicListener for class-circle
 * topics.
 */
@SuppressLint("NewApi")
public class ChatListActivity extends ListActivity implements
        LoaderManager.LoaderCallbacks, TopicListener {
    /**
     * Created in setupClickListeners with this activity, and reloaded each time the message loader
     * delivers data.
     */
    private ClassCircleLoader chatRefresher;
    private ListView listView;
    private MessageListAdapter2 chatAdapter;
    /**
     * Runs parallel to the list given to the adapter: entry i gives the row type of message i.
     */
    List<MessageLatestZhuliuItem> latestItems = new ArrayList<MessageLatestZhuliuItem>();
    /**
     * Set in onCreate and used by click handlers that start activities through it.
     */
    private Context context;

    private MessageDao messageDao;
    /**
     * Stays null until onTopicChanged receives a non-null topic, so the header starts with empty
     * text.
     */
    private Topic currentTopic;


    private void initChatLoader() {
        // onCreateLoader ignores the id and always returns a ChatListLoader. initLoader reuses an
        // existing loader with id 1 if there is one.
        getLoaderManager().initLoader(1, null, this);
    }

    private void showMessages(List<Message> messages) {
        // An empty or null result returns early, so the rows already shown stay as they were.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        latestItems.clear();
        List<Message> latestMessages = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            // Null entries and type 22 are skipped before either list is filled, which keeps both
            // lists the same length and aligned by index.
            if(message==null||message.message_type==22){
                continue;
            }
            MessageLatestZhuliuItem item;
            // A message_id of "-1" marks a type-1 row, and onItemClick ignores such rows. For
            // example, messages [id "-1", id "5"] give item types [1, 0].
            if ("-1".equals(messages.get(i).message_id)) {
                item = new MessageLatestZhuliuItem();
                item.setSectionPosition(0);
                item.setType(1);
            } else {
                item = new MessageLatestZhuliuItem();
                item.setSectionPosition(0);
                item.setType(0);
            }
            item.setText(messages.get(i).content);
            latestItems.add(item);
            latestMessages.add(message);//与上一行对应要对应
        }
        // Both lists were built in the same loop, so the row type at each position matches the
        // message at that position.
        chatAdapter.setItemTypes(latestItems);
        chatAdapter.setList(latestMessages);
    }

    private void initViews() {
        TextView tv_title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        tv_title.setText(R.string.bottom_tab_1);
        setupClickListeners();
        messageDao = new MessageDao();
        // The school-number row keeps its layout text unless the latest stored title is non-empty.
        String schoolName = new SchoolMessageLogDao().getLatestTitle(this);
        if (!schoolName.equals("")) {
            TextView schoolNameTextView = (TextView) findViewById(R.id.tv_school_number);
            schoolNameTextView.setText(schoolName);
        }
        // currentTopic is still null on first creation, so this shows an empty header.
        showTopic(currentTopic);
    }

    private void showTopic(Topic topic) {
        TextView classSpacesTextView = (TextView) findViewById(R.id.tv_class_spaces);
        // Layouts without this view are skipped, but the topic is still remembered below.
        if (classSpacesTextView != null)
            classSpacesTextView.setText(buildTopicText(topic));
        currentTopic = topic;
    }

    @NonNull
    private String buildTopicText(Topic topic) {
        if (topic != null) {
            // Produces the sender's truename, a colon, then the content run through
            // StringUtil.filterHtml. A null topic gives "", never null.
            return topic.truename + ":" + StringUtil.filterHtml(topic.content);
        }
        return "";
    }

    private void setupClickListeners() {
        setListAdapter(null);
        listView = getListView();

        findViewById(R.id.ll_class_spaces).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openClassSpace();
            }
        });

        findViewById(R.id.ll_contact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(context, FriendsInMsgActivity.class));
            }
        });
        findViewById(R.id.ll_school_number).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(ChatListActivity.this, SchoolNoAttentionListActivity.class);
                // Both extras are 17, matching what onItemClick sends for a type-17 row.
                intent.putExtra("message_type", 17);
                intent.putExtra("sender_id", 17);
                startActivity(intent);
            }
        });
        // The user is read once and captured, so the label and the bundle title below always agree
        // on the teacher or non-teacher text.
        final User user = ProcessUtil.getUser(UxinApplication.getContext());
        ((TextView) findViewById(R.id.tv_jiatiao)).setText(user.isTeacher() ? "批假" : "请假");
        findViewById(R.id.ll_jiatiao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle bundle = new Bundle();
                bundle.putString("title", user.isTeacher() ? "批假" : "请假");
                bundle.putInt("message_type", 19);
                // Opens the same leave-history screen that a type-19 row opens.
                startActivityWithBundle(LeaveHistoryActivity.class, bundle);
            }
        });
        findViewById(R.id.item_chat).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Does the same as a type-22 row: opens GroupTreeActivity with message_type 9.
                TrackingReporter.trackButtonClick(ChatListActivity.this , "__VCOM_ANALYTICS_CLICK",
                        "ecom_send_message", "发消息", "", "", ChatListActivity.class.getName(), "消息");
                Bundle bundle = new Bundle();
                bundle.putString("title", "发消息");
                bundle.putInt("message_type", 9);
                Intent intent = new Intent(context, GroupTreeActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Message message = (Message) adapterView.getItemAtPosition(position);
                // Rows marked with message_id "-1" in showMessages do nothing when tapped.
                if (message == null || "-1".equals(message.message_id))
                    return;
                Intent intent;
                int messageType = StringUtil.parseInt(message.message_type);
                // The default message type opens a web page whose URL comes from
                // TeachingManagerUtil with argument 3. The early return keeps the type chain below
                // from running.
                if(messageType == StringUtil.parseInt(MessageTypeUtil.getDefaultType())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", TeachingManagerUtil.requestUrl(ChatListActivity.this, 3, null));
                    bundle.putBoolean("isOtherApp", true);
                    startActivityWithBundle(UXinPublicWebActivity.class, bundle);
                    return;
                }
                // All six codes open NoticesActivity, which gets the raw message_type to tell them
                // apart.
                if (messageType == 6
                        || messageType == 12
                        || messageType == 13
                        || messageType == 7
                        || messageType == 18
                        || messageType == 8) {
                    intent = new Intent(ChatListActivity.this, NoticesActivity.class);
                    intent.putExtra("message_type", message.message_type);
                    startActivity(intent);
                } else if (messageType == 10) {
                    startActivity(new Intent(ChatListActivity.this, NoticeHistoryActivity.class)
                            .putExtra("message_type", 10)
                            .putExtra("title", "通知"));
                } else if (messageType == 17) {
                    TrackingReporter.trackButtonClick(ChatListActivity.this, "__VCOM_ANALYTICS_CLICK",
                            "ecom_scholl_number", "学校号", "", "", ChatListActivity.class.getName(), "消息");
                    intent = new Intent(ChatListActivity.this, SchoolNoAttentionListActivity.class);
                    intent.putExtra("message_type", message.message_type);
                    intent.putExtra("sender_id", message.sender_id);
                    startActivity(intent);
                } else if (messageType == 10016) {
                    TrackingReporter.trackButtonClick(ChatListActivity.this, "__VCOM_ANALYTICS_CLICK",
                            "ecom_chat_class_space", "学校号", "", "", ChatListActivity.class.getName(), "消息");
                    // Type 10016 follows the same authenticated path as the class-space header
                    // row.
                    openClassSpace();
                } else if (messageType == 20) {
                    intent = new Intent(ChatListActivity.this, AssessmentActivity.class);
                    intent.putExtra("message_type", message.message_type);
                    startActivity(intent);
                } else if (messageType == 19) {
                    Bundle bundle = new Bundle();
                    User user = ProcessUtil.getUser(UxinApplication.getContext());
                    TrackingReporter.trackButtonClick(ChatListActivity.this, "__VCOM_ANALYTICS_CLICK",
                            user.isTeacher() ? "ecom_chat_pijia" : "ecom_chat_qingjia",
                            user.isTeacher() ? "批假" : "请假", "", "", ChatListActivity.class.getName(), "消息");
                    bundle.putString("title", user.isTeacher() ? "批假" : "请假");
                    bundle.putInt("message_type", 19);
                    startActivityWithBundle(LeaveHistoryActivity.class, bundle);
                } else if (messageType == 22) {
                    TrackingReporter.trackButtonClick(ChatListActivity.this, "__VCOM_ANALYTICS_CLICK",
                            "ecom_send_message", "发消息", "", "", ChatListActivity.class.getName(), "消息");
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "发消息");
                    bundle.putInt("message_type", 9);
                    Intent intent1 = new Intent(context, GroupTreeActivity.class);
                    intent1.putExtras(bundle);
                    context.startActivity(intent1);
                } else {
                    intent = new Intent(ChatListActivity.this,
                            ChatDetailActivity.class);
                    String groupId = message.group_id;
                    intent.putExtra("message_type", message.message_type);
                    // An empty or null group_id means a one-to-one chat. The other party is
                    // sender_id when is_come parses to 1 and receiver_id otherwise. For example,
                    // an incoming message from user 42 opens the chat with receiver_id 42.
                    if (groupId == null || "".equals(groupId)) {
                        TrackingReporter.trackButtonClick(ChatListActivity.this, "__VCOM_ANALYTICS_CLICK",
                                "ecom_chat_single", "单聊", "", "", ChatListActivity.class.getName(), "消息");
                        intent.putExtra("receiver_id",
                                StringUtil.parseInt(message.is_come) == 1 ?
                                        message.sender_id : message.receiver_id);
                    } else {
                        TrackingReporter.trackButtonClick(ChatListActivity.this, "__VCOM_ANALYTICS_CLICK",
                                "ecom_chat_group", "群聊", "", "", ChatListActivity.class.getName(), "消息");
                        intent.putExtra("group_id", groupId);
                        // The key is the group id with "at_person" appended; group "g7" gives
                        // "g7at_person".
                        new AtPersonFormatter().saveAtPerson(groupId + "at_person");
                    }
                    startActivity(intent);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int won, long id) {
                try {
                    // won is the tapped row position.
                    final Message selectedMessage = (Message) parent.getItemAtPosition(won);
                    int message_type = selectedMessage.message_type;
                    MessageTypeUtil messageTypeUtil = new MessageTypeUtil();
                    // Displayable types consume the long press without offering deletion.
                    // Returning true also stops a normal click from following.
                    if (messageTypeUtil.isDisplayable(message_type)) {
                        return true;
                    }
                    new AlertDialog.Builder(ChatListActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle("是否删除该记录？")
                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes by the selected message's type. A toast appears only
                                    // when at least one row was removed, and zero rows stay
                                    // silent.
                                    int intType = messageDao.deleteByMessageType(selectedMessage);
                                    if (intType > 0) {
                                        Toast.makeText(ChatListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // The adapter starts empty, and showMessages fills it once the loader delivers.
        chatAdapter = new MessageListAdapter2(ChatListActivity.this, new ArrayList<>());
        chatAdapter.setListView(getListView());
        // Built after the adapter, since onTopicChanged forwards each topic to chatAdapter.
        chatRefresher = new ClassCircleLoader(this);
        getListView().setFastScrollEnabled(false);
        ((PinnedSectionListView) getListView()).setShadowVisible(false);
        setListAdapter(chatAdapter);
    }

    private void openClassSpace() {
        // The progress dialog shown here is dismissed by whichever listener runs, success or
        // error.
        DialogUtil.getInstance().showProgressDialog(ChatListActivity.this, getResources().getString(R.string.loadingtip));
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtil.getInstance().dismissProgressDialog();
                ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
                String errorMsg = errorMessageHelper.getErrorMessage(ChatListActivity.this, error);
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        };
        Response.Listener<SSOAuthInfo> responseListener = new Response.Listener<SSOAuthInfo>() {

            @Override
            public void onResponse(SSOAuthInfo ssoAuth) {
                DialogUtil.getInstance().dismissProgressDialog();
                // The ut value is passed on as the "cookie" extra together with the class list
                // serialized to JSON.
                String cookie = ssoAuth.getUt();
                Intent intent = new Intent(ChatListActivity.this, BJQActivity.class);
                intent.putExtra("message_type", 10016);
                intent.putExtra("classInfo", GsonUtil.toJson(ssoAuth.schoolClasses));
                intent.putExtra("cookie", cookie);
                intent.putExtra("headPhoto", ssoAuth.headPhoto);
                startActivity(intent);

            }

        };
        UserSessionManager userSession = new UserSessionManager(this);
        // Asynchronous: one of the two listeners above runs later with the result.
        userSession.fetchAuthInfo(responseListener, errorListener);
    }

    public void onMessagesLoaded(
            Loader<List<Message>> loader, List<Message> messages) {
        LogUtil.d("loader返回数据:" + messages);
        showMessages(messages);
        // Each list delivery also triggers a class-circle reload.
        chatRefresher.load();
    }

    @Override
    public void onTopicChanged(Topic topic) {
        // A null topic leaves the previous header in place, but it is still forwarded to the
        // adapter.
        if (topic != null) {
            showTopic(topic);
        }
        chatAdapter.onTopicChanged(topic);
    }

    protected void startActivityWithBundle(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        // A null bundle starts the activity with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    TitleBarMenu resultListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The superclass handles the result first, and it is forwarded only when a listener is
        // set.
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is in place before initViews looks up its views.
        setContentView(R.layout.act_chat_history);
        super.onCreate(savedInstanceState);
        context = this;
        TrackingReporter.trackPageView(ChatListActivity.this, "__VCOM_ANALYTICS_PV",
                "ecom_message_page", "", "", ChatListActivity.class.getName(), "消息");
        // Must come before initChatLoader, because loader callbacks use chatAdapter and
        // chatRefresher.
        initViews();
        initChatLoader();

    }

    @Override
    public Loader<List<Message>> onCreateLoader(int arg0,
                                                Bundle arg1) {
        return new ChatListLoader(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// back goes to the home screen instead of closing this page
            Intent home = new Intent();
            home.setAction(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            // The superclass handler is skipped, so this key press does not run the default back
            // handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoadFinished(Loader arg0, Object arg1) {
        // The cast holds because onCreateLoader always returns a ChatListLoader.
        onMessagesLoaded(arg0, (List<Message>) arg1);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // The adapter keeps showing its last list after a reset.
        LogUtil.d("loader重置");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume so the analytics session covers only the
        // visible period.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // The resume is recorded with a page label before the superclass resume runs.
        Analytics.getInstance().trackResume(this, "收信页面");
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Network work started through RequestManager is cancelled with this activity once it is
        // no longer visible.
        RequestManager.cancelAll(this);
    }

}
