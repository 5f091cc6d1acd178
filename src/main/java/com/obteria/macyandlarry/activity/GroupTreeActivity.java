/*
 * Shows the user's contacts as an expandable, checkable tree and acts on the contacts the user
 * selects. The root node's children are groups, and each group node also gets copies of its
 * members. Once built, the tree is kept in the application cache, keyed by the message type, so
 * later openings can skip the database load. The user can tap rows, select all, jump by letter on
 * the side bar or filter by search text. On confirm, the message type decides the result: hand the
 * selection back to the caller, forward a message or open a chat with one friend or a new group,
 * or add the chosen users to an existing group. On creation the screen also asks the server
 * whether the address book changed, and offers a reload if it did.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.ContactTreeAdapter;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.group.GroupApi;
import com.obteria.macyandlarry.api.message.FileUploader;
import com.obteria.macyandlarry.business.ContactsSyncManager;
import com.obteria.macyandlarry.business.event.ContactsChangedEvent;
import com.obteria.macyandlarry.business.event.ContactsSyncStateEvent;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.GroupFriendDao;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.SideBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity is its own listener for the four buttons, for taps on tree rows and for side bar
 * letter changes.
 */
public class GroupTreeActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener {

    /**
     * Inner callbacks use this reference to reach the activity, for example to finish it after a
     * group chat is created.
     */
    protected GroupTreeActivity activity = this;

    ListView listView;

    private SideBar sideBar;

    private EditText searchEdit;

    private ImageButton clearSearchButton;

    private TextView toastText;

    private Toast toast;

    /**
     * Replaced by the "title" extra and shown in the header by initViews.
     */
    private String title = "";

    /**
     * When non-null, the selection forwards this message, and this check comes before the photo
     * share check.
     */
    private Message forwardMsg;
    /**
     * Used only when forwardMsg is null: it is passed on to the chat screen that the selection
     * opens.
     */
    private Message photoShareMsg;

    /**
     * Built from the adapter when the user confirms, then read by createGroup, sendToSelection and
     * finishWithSelection.
     */
    protected SelectInfo selectInfo;

    /**
     * Read from the "message_type" extra, and 0 when there are no extras. It is both the tree
     * cache key and the switch that picks what confirming does: 6, 7 and 19 return the selection,
     * 9 opens or forwards, and 10 adds users to groupId.
     */
    protected int messageType;

    private Button selectAllButton;

    private User currentUser;

    private ContactTreeAdapter treeAdapter;

    private HeaderViewListAdapter headerAdapter;

    /**
     * Stays null until a tree is shown, and the search filter is skipped while it is null.
     */
    private Node rootNode;

    protected String receiverId = "";
    /**
     * The last group row that was expanded or collapsed, with its list position; the side bar's ""
     * and "#" entries jump relative to these.
     */
    private Node currentNode;
    private int selectedPosition;

    /**
     * Assigned only on a cache miss in loadTree, just before TreeLoadTask reads it in the
     * background.
     */
    private FriendsRepository treeDao;
    protected String keyword = "";
    /**
     * Taken from the "groupId" extra; it is the existing group that receives users when
     * messageType is 10.
     */
    private String groupId;

    /**
     * Adds every selected user id to the existing group gid through GroupApi.joinGroup. On a
     * response it records the members locally, then returns the launching intent with group_id and
     * state "true" as RESULT_FIRST_USER and closes. A database failure is passed to the same error
     * listener, which dismisses progress and shows a toast, so the screen stays open.
     */
    private void createGroup(String gid, final SelectInfo info) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                String message = new ErrorMessageHelper().getErrorMessage(getContext(), error);
                showToast(message);
            }
        };

        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                dismissProgress();
                // A null response only dismisses the progress, and the screen stays open with
                // nothing recorded.
                if (response != null) {
                    try {
                        new GroupFriendDao().insertFriendsToGroup(getContext(), gid, info.user_set);
                        Intent data = getIntent();
                        data.putExtra("group_id", gid);
                        data.putExtra("state", "true");
                        setResult(Activity.RESULT_FIRST_USER, data);
                        finish();
                    } catch (DBError e) {
                        e.printStackTrace();
                        errorListener.onErrorResponse(e);
                    }

                }

            }
        };

        GroupApi.joinGroup(this, gid, info.buildallUserIds(), listener, errorListener);
    }

    /**
     * True only when the body parses as JSON with a "result" key whose string value is "1". For
     * example {"result":"1"} gives true, while {"result":"0"}, a missing key or text that is not
     * JSON gives false.
     */
    private boolean isSuccessResult(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("result")) {
                return "1".equals(json.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs after the groups reload: it resets local contacts, tells the user the update succeeded
     * and calls loadTree. loadTree uses the cached tree for this message type if one is present,
     * and rebuilds from the database otherwise.
     */
    protected Response.Listener<Void> updateSuccessListener = new Response.Listener<Void>() {
        @Override
        public void onResponse(Void value) {
            ContactsSyncManager sync = new ContactsSyncManager();
            sync.resetContacts(getApplicationContext());
            DialogUtil.getInstance().dismissProgressDialog();
            Toast.makeText(GroupTreeActivity.this, R.string.update_contacts_success_tip, Toast.LENGTH_LONG).show();
            loadTree();
        }
    };

    /**
     * Shows the failure tip joined by ":" to the message derived from the error, then closes the
     * screen.
     */
    private Response.ErrorListener updateErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogUtil.getInstance().dismissProgressDialog();
            String message = getString(R.string.update_contacts_failure_tip);
            String msg = new ErrorMessageHelper().getErrorMessage(GroupTreeActivity.this, error);
            message = message + ":" + msg;
            DialogUtil.showDialog(GroupTreeActivity.this, message);
            finish();
        }
    };

    /**
     * Logs the start time and shows a blocking progress dialog, then requests the groups; the
     * result arrives at updateSuccessListener or updateErrorListener.
     */
    private void updateContacts() {
        LogUtil.i("开始更新通讯录，开始时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        DialogUtil.getInstance().showProgressDialog(this, "正在更新通讯录,请稍后...");

        ContactApi.loadGroups(GroupTreeActivity.this, updateSuccessListener, updateErrorListener);
    }

    /**
     * Asks the server whether the address book changed. Whatever the answer, it posts a
     * ContactsChangedEvent and a ContactsSyncStateEvent carrying the flag on the default EventBus.
     * If there is a change it offers an update, and a request error is only logged.
     */
    public void checkContactsUpdate(final Context context) {

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String content) {
                boolean isUpdate = isSuccessResult(content);
                EventBus.getDefault().post(new ContactsChangedEvent(isUpdate));

                postSyncState(isUpdate);

                if (isUpdate) {
                    AlertDialog alert = new android.app.AlertDialog.Builder(GroupTreeActivity.this, 3).setTitle(R.string.tongxunlugengxintip)
                            .setPositiveButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int wichButton) {
                                            updateContacts();
                                        }
                                    }).setNegativeButton(R.string.alert_dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int wichButton) {
                                            finish();
                                        }
                                    }).create();
                    // The dialog cannot be dismissed without choosing: OK starts updateContacts
                    // and Cancel closes the screen.
                    alert.setCancelable(false);
                    alert.show();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorMessageHelper helper = new ErrorMessageHelper();
                String message = helper.getErrorMessage(context, error);
                LogUtil.e("" + message);
            }
        };
        ContactApi.checkAddressBookUpdate(context, listener, errorListener);

    }

    /**
     * Lets other subscribers learn whether a contacts update exists without depending on this
     * activity.
     */
    public void postSyncState(boolean hasUpdate) {
        ContactsSyncStateEvent event = new ContactsSyncStateEvent();
        event.hasUpdate = hasUpdate;
        EventBus.getDefault().post(event);
    }

    /**
     * Loads the current user first, because prepareForward needs it later. The cache key is the
     * message type as a string, so type 9 reads key "9". On a hit the cached tree is shown at
     * once; on a miss TreeLoadTask builds it, shows it and caches it.
     */
    private void loadTree() {
        currentUser = ProcessUtil.getUser(getContext());
        @SuppressWarnings("static-access")
        Node node = (Node) ((UxinApplication) getApplicationContext())
                .getCache().get(messageType + "");
        if (node != null) {
            this.rootNode = node;
            showTree();
        } else {
            treeDao = FriendsRepository.getInstance();
            new TreeLoadTask().execute();
        }
    }

    /**
     * Addresses forwardMsg to one user and sends it through FileUploader.forwardToUser. Success
     * only shows a tip, and the caller closes the screen.
     */
    private void forwardToUser(String receiverId) {
        forwardMsg.receiver_id = receiverId;

        Response.Listener<Message> listener = new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                LogUtil.d(response);
                showTip(R.string.forward_success);
            }
        };

        FileUploader
                .forwardToUser(getContext(), forwardMsg, listener, getErrorListener());
    }

    /**
     * Creates a group on the server from the selected group ids and user ids, saving the returned
     * group locally through the LocalProcessor. With a forwardMsg the message is forwarded into
     * the new group, choosing the call by message type. With only photoShareMsg, or with neither,
     * it opens the group chat instead. Every response branch then closes the screen.
     */
    private void sendToGroup(String groupIds, String userIds) {

        Response.Listener<FriendGroup> listener = new Response.Listener<FriendGroup>() {
            @Override
            public void onResponse(FriendGroup response) {
                dismissProgress();
                if (forwardMsg != null) {
                    int msgType = StringUtil.parseInt(forwardMsg.message_type);
                    switch (msgType) {
                        // Types 5 and 11 share one path: audio_path is set to "5", then the
                        // message goes through forwardMessageWithId with the new group id.
                        case 5:
                        case 11:
                            forwardMsg.audio_path = "5";
                            forwardMessageWithId(null, response.getGroupId());
                            break;
                        case 12:
                            forwardMessageWithId(null, response.getGroupId());
                            break;
                        default:
                            forwardToGroup(response.getGroupId());
                            break;
                    }

                } else if (photoShareMsg != null) {
                    Intent intent = new Intent(GroupTreeActivity.this, ChatDetailActivity.class);
                    intent.putExtra("group_id", response.getGroupId());
                    intent.putExtra("photo_share_msg", photoShareMsg);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(GroupTreeActivity.this, ChatDetailActivity.class).
                            putExtra("group_id", response.getGroupId()));
                }
                activity.finish();
            }
        };

        GroupApi.createGroup(getContext(), groupIds, userIds, listener, getErrorListener(),
                new LocalProcessor() {
                    @Override
                    public void save2Local(Context context, Object entity) {
                        saveGroupLocally(context, (FriendGroup) entity);
                    }

                    // Skips groups with no id. Exceptions are only printed, so a failed local save
                    // does not stop the response handling.
                    private void saveGroupLocally(Context context, FriendGroup group) {
                        try {
                            GroupDao dao = new GroupDao();
                            String id = group.getGroupId();
                            if (!TextUtils.isEmpty(id)) {
                                dao.saveGroupWithFriends(context, group);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * When the intent has no extras, every field keeps its default: messageType 0, title "" and
     * both messages null.
     */
    @SuppressWarnings("unchecked")
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            Bundle data = getIntent().getExtras();
            messageType = data.getInt("message_type");
            title = data.getString("title");
            forwardMsg = (Message) data.get("forward_msg");
            groupId = data.getString("groupId");
            photoShareMsg = (Message) data.getSerializable("photo_share_data");
            photoShareMsg = (Message) data.getSerializable("photo_share_data");
        }
    }

    /**
     * Marks forwardMsg as a new outgoing message from the current user. The group id wins when it
     * is non-empty; otherwise the user gets it. For example, toUserId "u1" with a null groupId
     * gives receiver_id "u1", receiver_type 1 and group_id null, while a non-empty groupId gives
     * receiver_type 2. Type 5 is rewritten to 1, and created_at is stamped with the current time.
     * currentUser and forwardMsg must already be set.
     */
    private void prepareForward(String toUserId, String groupId) {
        forwardMsg.sender_id = currentUser.getUserId();
        forwardMsg.setSend_state(1);
        forwardMsg.receiver_id = !TextUtils.isEmpty(groupId) ? groupId : toUserId;
        forwardMsg.receiver_type = TextUtils.isEmpty(groupId) ? 1 : 2;
        if (forwardMsg.message_type.intValue() == 5) {
            forwardMsg.message_type = 1;
        }
        forwardMsg.group_id = groupId;
        forwardMsg.is_come = 0;
        forwardMsg.send_state = 0;
        forwardMsg.is_read = 1;
        String time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System
                .currentTimeMillis());
        forwardMsg.created_at = time;
    }

    /**
     * Binds the header, the list, the four buttons and the side bar, and builds one centered toast
     * with large black text for side bar letters. The search box filters the tree adapter as the
     * text changes. The clear button empties the text, which runs the filter again with empty
     * text.
     */
    private void initViews() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(this.title);

        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toastText = new TextView(this);
        toastText.setTextSize(58);
        toastText.setTextColor(Color.BLACK);
        toast.setView(toastText);

        listView = (ListView) findViewById(R.id.code_list);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // With both flags false, image loading keeps going while the list scrolls or flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
                false, false);
        listView.setOnScrollListener(listener);
        listView.setOnItemClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
        sideBar.setOnTouchingLetterChangedListener(this);

        searchEdit = (EditText) findViewById(R.id.editTextSearch);
        // Captured once so that the original hint can come back whenever the text is emptied.
        final String hint = searchEdit.getHint().toString();
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                if (TextUtils.isEmpty(text)) {
                    searchEdit.setHint(hint);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                // treeAdapter is only created after rootNode is set, so this check keeps the
                // filter away from an adapter that does not exist yet.
                if (rootNode == null) {
                    return;
                }
                treeAdapter.getFilter().filter(edit);
            }
        });

        clearSearchButton = (ImageButton) findViewById(R.id.btnClrSearch);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AttachmentOpener.hideSoftInput(getContext(), searchEdit);
                // Returning false hides the keyboard without using up the touch, so scrolling and
                // item clicks still work.
                return false;
            }
        });
    }

    /**
     * Prepares forwardMsg as a new outgoing message and sends it with FileUploader.sendMessage,
     * showing a tip on success.
     */
    private void forwardNewMessage(String toUserId, String groupId) {
        prepareForward(toUserId, groupId);

        Response.Listener<Message> listener = new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                showTip(R.string.forward_success);
            }
        };
        FileUploader
                .sendMessage(getContext(), forwardMsg, listener, getErrorListener());
    }

    /**
     * Wraps rootNode in a ContactTreeAdapter with two arrow icons and expands it to level 0. The
     * list gets treeAdapter itself, which is why later code can cast listView.getAdapter() to
     * ContactTreeAdapter.
     */
    private void showTree() {
        treeAdapter = new ContactTreeAdapter(activity, rootNode);
        treeAdapter.setIcons(R.drawable.arrow_down, R.drawable.arrow_right);
        treeAdapter.expandToLevel(0);
        ArrayList<ListView.FixedViewInfo> headers = new ArrayList<>();
        headerAdapter = new HeaderViewListAdapter(headers, null, treeAdapter);
        listView.setAdapter(treeAdapter);
    }

    /**
     * Like forwardNewMessage, except the prepared message goes through
     * FileUploader.sendForwardMessage; exactly one of the two ids is expected to be set.
     */
    private void forwardMessageWithId(String toUserId, String groupId) {
        prepareForward(toUserId, groupId);

        Response.Listener<Message> listener = new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                showTip(R.string.forward_success);
            }
        };
        FileUploader.sendForwardMessage(getContext(), forwardMsg,
                listener, getErrorListener());

    }

    /**
     * Only sets group_id before sending. The sender, receiver and timestamp fields are left as
     * they arrived in the intent.
     */
    private void forwardToGroup(String gid) {
        forwardMsg.group_id = gid;
        Response.Listener<Message> listener = new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                LogUtil.d(response);
                showTip(R.string.forward_success);
            }
        };
        FileUploader.forwardToGroup(getContext(), forwardMsg, listener, getErrorListener());
    }

    /**
     * Builds the tree off the main thread while a progress dialog is shown. Each child node whose
     * data is a FriendGroup gets a clone of every member returned for that group, with its parent
     * set to the group node. The result is shown and cached only when it has children.
     */
    private class TreeLoadTask extends FixedAsyncTask<String, Void, Node> {

        private void cacheTree(Node root) {
            ((UxinApplication) getApplicationContext()).getCache().put(
                    messageType + "", root);
            LogUtil.i(messageType + "");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.getInstance().showProgressDialog(GroupTreeActivity.this, "正在加载通讯录,请稍后...");
        }

        @Override
        protected Node doInBackground(String... params) {
            Node node = treeDao.getNodeTree(getContext(), StringUtil.parseInt(messageType));
            // A null tree is handed on as it is; onPostExecute dismisses the dialog and sets
            // rootNode first, and its catch block absorbs the failure when it reads the children.
            if (node == null) {
                return null;
            }
            List<Node> groups = node.getChildren();
            for (Node group : groups) {
                Object data = group.getData();
                if (data instanceof FriendGroup) {
                    FriendGroup fg = (FriendGroup) data;

                    // Copy the members of each group under its node in the tree
                    Node groupFriendsRoot = treeDao.getGroupMembers(getContext(),
                            fg.getGroupId(), fg.getUserType(),
                            Init.getInstance().getUserTypeByGroupName(group));
                    List<Node> friends = groupFriendsRoot.getChildren();
                    for (Node friend : friends) {
                        Node out = friend.clone();
                        out.setParent(group);
                        group.add(out);
                    }
                }
            }
            return node;
        }

        @Override
        protected void onPostExecute(final Node node) {
            try {
                DialogUtil.getInstance().dismissProgressDialog();
                rootNode = node;
                // A tree with no groups is neither shown nor cached, so the next opening queries
                // the database again; OK closes the screen.
                if (node.getChildren().size() == 0) {
                    AlertDialog alert = new android.app.AlertDialog.Builder(GroupTreeActivity.this).setTitle("")
                            .setMessage(getContext().getResources().getString(R.string.no_class_tip))
                            .setPositiveButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int wichButton) {
                                            try {
                                                dialog.dismiss();
                                                finish();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).create();
                    alert.show();
                } else {
                    showTree();
                    // Caching after showTree means only a non-empty tree that was shown is reused.
                    cacheTree(node);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up one friend by the id string from selectInfo.buildUserIds. A found friend is
     * forwarded to, or a chat is opened with them, and then the screen closes. A null result,
     * whether not found or failed, only dismisses the progress and leaves the screen open.
     */
    protected class FriendLookupTask extends FixedAsyncTask<Void, Void, Friend> {

        private Exception exception = null;
        private String userId;

        public FriendLookupTask(String uids) {
            userId = uids;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Friend doInBackground(Void... params) {
            try {
                FriendDao usersDao = new FriendDao();

                return usersDao.getFriendByUserId(GroupTreeActivity.this, userId);
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Friend friend) {
            try {
                dismissProgress();
                if (friend != null) {
                    if (forwardMsg != null) {
                        int msgType = StringUtil.parseInt(forwardMsg.message_type);
                        switch (msgType) {
                            // Unlike sendToGroup, only type 5 gets audio_path "5" here; type 11
                            // takes the default forwardToUser path.
                            case 5:
                                forwardMsg.audio_path = "5";
                                forwardMessageWithId(friend.getUserId(), null);
                                break;
                            case 12:
                                forwardMessageWithId(friend.getUserId(), null);
                                break;
                            default:
                                forwardToUser(friend.getUserId());
                        }
                    } else if (photoShareMsg != null) {
                        Intent intent = new Intent(GroupTreeActivity.this, ChatDetailActivity.class);
                        intent.putExtra("receiver_id", friend.getUserId());
                        intent.putExtra("photo_share_msg", photoShareMsg);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(GroupTreeActivity.this, ChatDetailActivity.class).putExtra("receiver_id", friend.getUserId()));
                    }
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * positionOfSection returns -1 when no section matches, and the list then stays where it is.
     */
    private void scrollToName(String name) {
        int index = treeAdapter.positionOfSection(name);
        if (index != -1) {
            listView.setSelection(index);
        }
    }

    /**
     * One toast instance is reused, so quick letter changes update the same view instead of
     * stacking new toasts.
     */
    private void showLetterToast(String letter) {
        toastText.setText(letter);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Handles the back button and the back key. With no adapter, or nothing selected, the screen
     * simply closes. Otherwise a confirm dialog appears: Yes acts on the selection by message
     * type, and No closes the screen.
     */
    private void confirmExit() {
        if (listView.getAdapter() == null) {
            finish();
            return;
        }
        selectInfo = ((ContactTreeAdapter) listView.getAdapter())
                .buildSelectInfo();
        if (selectInfo == null || selectInfo.isNoSelected()) {
            finish();
            return;
        }

        showAlertDialog("", "是否确认选择?", "", "", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                showProgress(R.string.waiting);
                // Types 9 and 10 return at once, because their network callbacks close the screen;
                // types 6, 7 and 19 end in finishWithSelection.
                switch (StringUtil.parseInt(messageType)) {
                    case 6:
                        break;
                    case 7:
                    case 19:
                        finishWithSelection();
                        break;
                    case 9:
                        sendToSelection();
                        return;
                    case 10:
                        createGroup(groupId, selectInfo);
                        return;
                    default:
                        return;
                }
                finishWithSelection();

            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismiss also fires after either button. The screen closes here only when
                // progressDialog exists and is not showing, so a request started by Yes keeps it
                // open until its callback.
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        finish();
                    }
                }

            }
        });

    }

    /**
     * True means the button currently offers "select all". It starts true, so the first press
     * checks every node.
     */
    private boolean selectAllMode = true;

    /**
     * Flips the mode and then applies it. From the start, true becomes false, which sets the label
     * to cancel-select-all with the checked icon and turns every node ON; a second press reverses
     * this. The bounds must be set because setCompoundDrawables draws a drawable only within its
     * bounds.
     */
    @SuppressWarnings("deprecation")
    private void toggleSelectAll() {
        selectAllMode = !selectAllMode;
        Drawable drawable;
        if (selectAllMode) {
            selectAllButton.setText(R.string.select_all);
            drawable = getResources().getDrawable(R.drawable.check_no);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            selectAllButton.setCompoundDrawables(drawable, null, null, null);
            treeAdapter.setAllCheckState(Node.CheckState.OFF);
        } else {
            selectAllButton.setText(R.string.cancle_select_all);
            drawable = getResources().getDrawable(R.drawable.check_ok);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            selectAllButton.setCompoundDrawables(drawable, null, null, null);
            treeAdapter.setAllCheckState(Node.CheckState.ON);
        }
        treeAdapter.notifyDataSetChanged();
    }

    /**
     * The OK button acts on the selection straight away, with no confirm dialog. It shows a short
     * toast and returns when there is no adapter or nothing is selected.
     */
    private void submitSelection() {
        if (listView.getAdapter() == null) {
            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            return;
        }
        selectInfo = ((ContactTreeAdapter) listView.getAdapter())
                .buildSelectInfo();
        if (selectInfo.isNoSelected()) {
            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress(R.string.waiting);
        switch (StringUtil.parseInt(messageType)) {
            case 6:
            case 7:
            case 19:
                finishWithSelection();
                break;
            case 9:
                sendToSelection();
                break;
            case 10:
                createGroup(groupId, selectInfo);
                break;
        }

    }

    /**
     * The selection is handed back through the application cache under "select_info", not as an
     * intent extra, so the caller must read it from there after RESULT_OK.
     */
    private void finishWithSelection() {
        dismissProgress();
        Intent intent = getIntent();
        ((UxinApplication) getApplication()).getCache()
                .put("select_info", selectInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();
        LogUtil.d("prepareNotice");
    }

    /**
     * A selection with no groups goes to a single friend lookup. A group selection creates a group
     * chat. When maxGroupNum() is true, a dialog first offers either to reselect or to let
     * autoSelect trim the selection and carry on.
     */
    protected void sendToSelection() {
        if (!selectInfo.isGroup()) {
            new FriendLookupTask(selectInfo.buildUserIds()).execute();
        } else {
            if (selectInfo.maxGroupNum()) {
                dismissProgress();
                String content;
                content = String.format(
                        getString(R.string.toast_max_group_num),
                        500,
                        500);

                showAlertDialog(getString(R.string.welcom_tip), content,
                        getString(R.string.reselect),
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismissProgress();
                                dialog.dismiss();
                                // Setting the mode to false and then toggling flips it to true,
                                // which unchecks every node and resets the button to "select all".
                                selectAllMode = false;
                                toggleSelectAll();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                showProgress(R.string.waiting);
                                selectInfo.autoSelect();
                                sendToGroup(selectInfo.buildGroupIds(),
                                        selectInfo.buildUserIds());
                            }
                        }, null);

            } else {
                sendToGroup(selectInfo.buildGroupIds(), selectInfo.buildUserIds());
            }

        }
    }

    /**
     * The back arrow asks for confirmation, OK submits without asking, and Cancel closes at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_btn_left:
                confirmExit();
                break;
            case R.id.btn_ok:
                submitSelection();
                break;
            case R.id.btn_select_all:
                toggleSelectAll();
                break;
            case R.id.btn_cancel:
                closeActivity();
                break;
        }
    }

    /**
     * Extras are read first because initViews shows the title, and views are bound before loadTree
     * because showTree needs listView. The update check runs last and may lead to a second reload
     * of the tree.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_tree_main);
        readIntentExtras();
        initViews();
        loadTree();
        checkContactsUpdate(this);
    }

    /**
     * Tapping a leaf toggles its check state. In checkable mode the state is set recursively;
     * otherwise it is set on the node alone. Tapping a group toggles its expansion and records the
     * node and position for the side bar.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long id) {
        Node node = (Node) treeAdapter.getItem(position);
        if (node == null) {
            return;
        }
        if (node.isLeaf()) {
            if (treeAdapter.checkable) {
                treeAdapter.setCheckStateRecursive(node, treeAdapter.toggledState(node));
            } else {
                node.setCheck_state(treeAdapter.toggledState(node));
            }
            treeAdapter.notifyDataSetChanged();
        } else {
            currentNode = node;
            selectedPosition = position;
            ((ContactTreeAdapter) adapterView.getAdapter()).toggleExpand(sideBar,
                    position);
        }
    }

    /**
     * "" jumps back to the last toggled group row. "#" jumps past its children: a group at
     * position 4 with 3 children gives 4 + 3 + 1 = 8. Any other letter shows the letter toast and
     * scrolls to its section. "#" relies on a group row having been tapped first.
     */
    @Override
    public synchronized void onTouchingLetterChanged(String s, int position)

    {
        String value = String.valueOf(s);
        if ("".equals(value)) {
            listView.setSelection(selectedPosition);
        } else if ("#".equals(value)) {
            int subCount = currentNode.getChildren().size();
            listView.setSelection(selectedPosition + subCount + 1);
        } else {
            showLetterToast(value);
            scrollToName(value);
        }
    }

    /**
     * Only the first press of back (repeat count 0) goes to confirmExit and is consumed. Repeats
     * from a held key and all other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
