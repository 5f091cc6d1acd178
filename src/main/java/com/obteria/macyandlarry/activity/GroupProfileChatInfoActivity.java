/*
 * Shows and edits the settings of one group chat: its name, member grid, new-message notification
 * switch, whether it is saved to the address book, and exit or delete. onCreate reads the group id
 * and name from the intent extras. initViews wires the widgets and then calls loadGroupData, which
 * builds the member list from the local database and falls back to loadGroupFromServer while no
 * group info is known. Member removal, save toggling and exit or delete call GroupApi, then update
 * the local database and reload or finish. The members list is shared with GroupMemberAdapter, and
 * the saveListenerEnabled flag lets error handlers revert the save checkbox without sending
 * another request.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.GroupMemberAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.group.GroupApi;
import com.obteria.macyandlarry.business.MessageNotifySettings;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.GroupFriendDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.List;

import org.json.JSONObject;

/**
 * Handlers read groupId, the DAOs and groupInfo from fields that onCreate and the loaders fill, so
 * those must run before any click or callback uses them.
 */
public class GroupProfileChatInfoActivity extends BaseActivity {
    /**
     * Request code passed when starting RenameGroupActivity and GroupTreeActivity;
     * onActivityResult compares the returned result code against this value and
     * MEMBERS_CHANGED_REQUEST.
     */
    public static final int RENAME_REQUEST = 0;
    public static final int MEMBERS_CHANGED_REQUEST = 1;

    /**
     * 群id
     */
    private String groupId;

    /**
     * Display name from the intent; it is replaced after a rename and passed to
     * RenameGroupActivity as the starting value.
     */
    private String groupName;
    private GridView memberGrid;
    /**
     * Shared with memberAdapter through setMembers. loadGroupData refills this same instance in
     * place, while the server path replaces it and hands the new list to the adapter again.
     * Besides real members it holds sentinel entries whose user id is "add" or "del".
     */
    private Group<Friend> members = new Group<Friend>();
    private GroupMemberAdapter memberAdapter;

    private Context activityContext;
    private Switch newMsgSwitch;
    /**
     * Stays null until a local load or a server response fills it. loadGroupData goes to the
     * server only while it is null, and the exit, delete and save paths read its creator id and
     * save flag.
     */
    private FriendGroup groupInfo;

    /**
     * Id of the signed-in user, read in onCreate after initViews; the grid click handler compares
     * against it so tapping one's own cell opens nothing.
     */
    private String currentUserId;
    private ProgressDialog progressDialog;
    private TextView groupCountView;
    private CheckBox saveCheckBox;

    /**
     * Rows of t_groupFriend for this group from the last local load; their count is what the
     * member-count label shows.
     */
    private List<FriendGroup> friendGroups;
    /**
     * When false, the next save checkbox change is a programmatic revert: the change listener
     * skips the server call and sets this back to true.
     */
    private boolean saveListenerEnabled = true;

    /**
     * All four DAOs are created in onCreate only when the intent has extras; groupChatDao and
     * userDao are two separate MessageDao instances, both used by deleteLocalGroup.
     */
    private FriendDao friendGroupDao;
    private MessageDao groupChatDao;
    private GroupDao groupDao;
    private MessageDao userDao;

    /**
     * 排序创建人在前,其他成员按原顺序
     *
     * @param group     群组成员对象
     * @param creatorId 创建人id
     * @return 排序后对象
     */
    private Group<Friend> sortCreatorFirst(Group<Friend> group, final String creatorId) {
        // Two passes keep the relative order of everyone else: [A, B, C] with creator B gives [B,
        // A, C]. With a null creatorId nothing matches the first pass, so the order stays
        // unchanged.
        Group<Friend> result = new Group<Friend>();
        try {
            for (Friend friend : group) {
                if (friend.getUserId().equals(creatorId)) {
                    result.add(friend);
                }
            }

            for (Friend friend : group) {
                if (!friend.getUserId().equals(creatorId)) {
                    result.add(friend);
                }
            }
        } catch (Exception ex) {

        }
        // Any exception, such as a member with a null user id, stops the copy, and the partial
        // list built so far is returned.
        return result;
    }

    /**
     * Asks the server to remove userid from the group. Only after a non-null response is the local
     * t_groupFriend row deleted; errors go to the default listener.
     */
    private void removeMember(final String userid) {
        super.showWaiting(getResources().getString(R.string.waiting));
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

            @Override
            public void onResponse(CodeMessage response) {
                hideProgress();
                if (response == null) {
                    return;
                }

                try {
                    // The toast with the server message and the grid rebuild happen only when the
                    // local delete reports success.
                    if (new GroupFriendDao().deleteGroupFriend(GroupProfileChatInfoActivity.this, groupId, userid)) {
                        Toast.makeText(GroupProfileChatInfoActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        loadGroupData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        GroupApi.deleteMember(this, groupId, userid, listener, getDefaultErrorListener());
    }

    /**
     * A checked box calls saveToAddressBook and an unchecked one calls removeFromAddressBook. Each
     * success listener closes the wait dialog and stores the matching "1" or "0" through
     * setLocalSave; the error listeners revert the checkbox.
     */
    private void updateSaveSetting(final boolean checked) {
        super.showWaiting(getResources().getString(R.string.waiting));
        Response.Listener<CodeMessage> saveSuccessListener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                hideProgress();
                if (response == null) {
                    return;
                }
                try {
                    setLocalSave(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.Listener<CodeMessage> cancelSaveSuccessListener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                hideProgress();
                if (response == null) {
                    return;
                }

                try {
                    setLocalSave(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (!checked) {
            GroupApi.removeFromAddressBook(this, groupId, cancelSaveSuccessListener, cancelSaveErrorListener());
        } else {
            GroupApi.saveToAddressBook(this, groupId, saveSuccessListener, saveErrorListener());
        }
    }

    /**
     * Upserts groupInfo with the save flag "1" or "0": it is inserted when no local row for
     * groupId exists and updated otherwise. groupInfo must already be non-null.
     */
    private void setLocalSave(boolean save) {
        GroupDao dao = new GroupDao();
        if (dao.findGroup(GroupProfileChatInfoActivity.this, groupId) == null) {
            groupInfo.setSave(save ? "1" : "0");
            dao.insertGroup(GroupProfileChatInfoActivity.this, groupInfo);
        } else {
            groupInfo.setSave(save ? "1" : "0");
            dao.updateGroup(GroupProfileChatInfoActivity.this, groupInfo);
        }
    }

    /**
     * Writes the count followed by a fixed suffix; a count of zero or below leaves the label as it
     * was.
     */
    private void updateMemberCount(int membercount) {
        if (membercount > 0) {
            groupCountView.setText(membercount + "人");
        }
    }

    /**
     * Binds the title, switches, buttons and member grid, then does the first loadGroupData.
     * onCreate calls it only when the intent carried extras.
     */
    private void initViews() {
        super.initTitleBar();
        TextView titleBar = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleBar.setText(R.string.group_member);

        newMsgSwitch = (Switch) findViewById(R.id.switch_new_msg);
        saveCheckBox = (CheckBox) findViewById(R.id.switch_save);

        newMsgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the choice as a boolean preference under a per-group key that
                // MessageNotifySettings builds from groupId.
                PreferencesUtils.putBoolean(GroupProfileChatInfoActivity.this.getContext(),
                        MessageNotifySettings.getNewMessageKey(groupId), isChecked);
            }
        });

        findViewById(R.id.delete_and_exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupInfo is needed to tell the creator from other members and is read by
                // exitOrDeleteGroup, so the button does nothing until a load has filled it.
                if (groupInfo == null) {
                    return;
                }

                String title;
                // The creator is asked about deleting the group and others about quitting it; the
                // same test picks the API call in exitOrDeleteGroup.
                if (ProcessUtil.getUser(GroupProfileChatInfoActivity.this).getUserId().equals(groupInfo.getCreatorId())) {
                    title = getResources().getString(R.string.qunzudeletegrouptip);
                } else {
                    title = getResources().getString(R.string.qunzuquitgrouptip);
                }

                new AlertDialog.Builder(GroupProfileChatInfoActivity.this).setTitle(title)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitOrDeleteGroup();
                            }
                        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            }

        });

        findViewById(R.id.group_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RenameGroupActivity gets the id and the current name; the new name comes back
                // under "new_name".
                startActivityForResult(
                        new Intent(GroupProfileChatInfoActivity.this, RenameGroupActivity.class).putExtra("group_id", groupId)
                                .putExtra("group_name", groupName),
                        RENAME_REQUEST);
            }
        });

        memberAdapter = new GroupMemberAdapter(this);
        memberGrid = (GridView) findViewById(R.id.gridViewMember);
        memberGrid.setAdapter(memberAdapter);
        // The adapter holds this exact list, which is why loadGroupData mutates members in place
        // instead of replacing it.
        memberAdapter.setMembers(members);
        groupCountView = (TextView) this.findViewById(R.id.group_counts);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // With both flags false, the image loader keeps loading while the grid scrolls or flings.
        memberGrid.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));

        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //防止点击时的异常情况
                if (members == null) {
                    LogUtil.e("数据未加载完毕，无效的点击事件");
                    return;
                }

                Friend m = (Friend) parent.getItemAtPosition(position);
                // Sentinel cells: "add" leaves delete mode and opens the contact picker, and "del"
                // toggles delete mode. Every other cell is a real member.
                if ("add".equals(m.getUserId())) {
                    memberAdapter.setDeleteMode(false);
                    memberAdapter.notifyDataSetChanged();

                    Bundle b = new Bundle();
                    b.putString("title", "选择联系人");
                    b.putInt("message_type", 10);
                    b.putString("groupId", groupId);
                    Intent i = new Intent(GroupProfileChatInfoActivity.this, GroupTreeActivity.class);
                    i.putExtras(b);
                    startActivityForResult(i, RENAME_REQUEST);

                } else if ("del".equals(m.getUserId())) {
                    if (memberAdapter.isDeleteMode()) {
                        memberAdapter.setDeleteMode(false);
                    } else {
                        memberAdapter.setDeleteMode(true);
                    }
                    memberAdapter.notifyDataSetChanged();
                } else {
                    if (memberAdapter.isDeleteMode()) {
                        //非自身才可以删除
                        if (position > 0) {
                            removeMember(m.getUserId());
                        }
                    } else {
                        // Any other member's cell opens FriendProfileActivity flagged as coming
                        // from a group.
                        if (!currentUserId.equals(m.getUserId())) {
                            Intent intent = new Intent(GroupProfileChatInfoActivity.this, FriendProfileActivity.class);
                            if (m != null) {
                                intent.putExtra("isFromGroup", true);
                                intent.putExtra("person_id", m.getUserId());
                                startActivity(intent);
                            } else {
                                Toast.makeText(GroupProfileChatInfoActivity.this, "获取用户信息出错",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });


        // Returning true consumes long presses so they are not also handled as clicks;
        // loadGroupFromServer removes this listener for non-creators.
        memberGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });
        // The first load runs here, after memberAdapter and the views exist, because loadGroupData
        // writes into them.
        loadGroupData();
    }

    /**
     * Rebuilds the screen from the local database and asks the server only while no group info is
     * known. It runs at start, after a member removal, after a members-changed result and on each
     * group broadcast. Exceptions are printed and leave the rest of the screen as it was.
     */
    private void loadGroupData() {
        try {
            // Closes any wait dialog left by an earlier request before reloading.
            hideProgress();
            // Each value is quoted through sqlLiteral before being joined into the where clause.
            Group<Group> groups = new GroupDao().queryGroups(
                    this, " where g_id=" + sqlLiteral(groupId) + " and group_type='CG'");

            if (groups != null && groups.size() > 0) {
                Group group = groups.get(0);
                String command = "select * from t_groupFriend where g_id=" + sqlLiteral(groupId);
                friendGroups = new GroupFriendDao().parseFriendGroups(AppDatabase.getInstance(this).sqlQueryObjectList(command));

                // The first membership row becomes groupInfo, completed with the name, save flag
                // and creator from the group row.
                if (friendGroups.size() > 0) {
                    groupInfo = friendGroups.get(0);
                    groupInfo.setGroupName(group.getGROUPNAME());
                    groupInfo.setSave(group.getSave());
                    groupInfo.setCreatorId(group.getCREATEID());
                    groupInfo.setUserType("CG");
                }
                ((TextView) findViewById(R.id.group_name)).setText(group
                        .getGROUPNAME());

                Group<Friend> groupMember = new Group<Friend>();
                for (FriendGroup fg : friendGroups) {
                    // Each membership row is resolved to a full Friend through FriendDao, keeping
                    // table order until the creator is moved to the front.
                    groupMember.add(friendGroupDao.getFriendByUserId(this,
                            fg.getUserId()));
                }

                groupMember = sortCreatorFirst(groupMember, group.getCREATEID());
                // Creators get both the add and del cells and other members only add. These
                // sentinels come after the real members and are not counted.
                if (ProcessUtil.getUser(this).getUserId().equals(group.getCREATEID())) {
                    //用于生成添加、删除按钮
                    Friend m = new Friend();
                    m.setUserId("add");
                    Friend m2 = new Friend();
                    m2.setUserId("del");
                    groupMember.add(m);
                    groupMember.add(m2);
                } else {
                    Friend m = new Friend();
                    m.setUserId("add");
                    groupMember.add(m);
                }

                // Refilled in place because the adapter holds this instance.
                members.clear();
                members.addAll(groupMember);
                memberAdapter.notifyDataSetChanged();

                // The count comes from the membership rows, so 4 rows plus 2 sentinels still shows
                // 4.
                updateMemberCount(friendGroups.size());
            }

            // Once any earlier load has set groupInfo it stays set, so later reloads stay local.
            if (groupInfo == null) {
                loadGroupFromServer();
            } else {
                String save = groupInfo.getSave();
                boolean saveChecked;
                // A null or empty save value counts as unchecked; only "1" checks the box.
                if (TextUtils.isEmpty(save)) {
                    saveChecked = false;
                } else {
                    saveChecked = save.equals("1");
                }

                // The listener is detached before setChecked so that restoring the stored state
                // does not send a save request.
                saveCheckBox.setOnCheckedChangeListener(null);
                saveCheckBox.setChecked(saveChecked);
                saveListenerEnabled = true;
                // Reattached after the state is set. User changes then reach updateSaveSetting
                // unless an error handler has just cleared saveListenerEnabled to revert the box.
                saveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (saveListenerEnabled) {
                            updateSaveSetting(isChecked);
                        } else {
                            saveListenerEnabled = true;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles inner quotes, so
     * a'b becomes 'a''b'. A null id becomes the quoted text null.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Fetches the group and its members with a wait dialog. The success handler fills groupInfo,
     * the name, the grid and the save checkbox, mirroring the local path.
     */
    private void loadGroupFromServer() {
        //处理网络请求的回调
        Response.Listener<FriendGroup> handleLoadSuccess = new Response.Listener<FriendGroup>() {
            @Override
            public void onResponse(FriendGroup response) {
                hideProgress();
                groupInfo = response;
                TextView groupName2 = (TextView) findViewById(R.id.group_name);
                // The stored name is shown only when setName is "1"; otherwise a fixed default
                // label is shown.
                if ("1".equals(response.getSetName())) {
                    groupName2.setText(response.getGroupName());
                } else {
                    groupName2.setText("群聊");
                }

                // members is replaced by the response's list, so the adapter must be given it
                // again below. The count is taken before the sentinels are added.
                members = response.getFriends();
                updateMemberCount(members.size());
                members = sortCreatorFirst(members, groupInfo.getCreatorId());
                if (ProcessUtil.getUser(GroupProfileChatInfoActivity.this).getUserId()
                        .equals(groupInfo.getCreatorId())) {
                    Friend m = new Friend();
                    m.setUserId("add");
                    Friend m2 = new Friend();
                    m2.setUserId("del");
                    members.add(m);
                    members.add(m2);
                } else {
                    Friend m = new Friend();
                    m.setUserId("add");
                    members.add(m);
                }
                memberAdapter.setMembers(members);
                memberAdapter.notifyDataSetChanged();

                // Non-creators lose the long-press listener, so their long presses are no longer
                // consumed.
                if (!response.getCreatorId().equals(ProcessUtil.getUser(GroupProfileChatInfoActivity.this.getContext()).getUserId())) {
                    memberGrid.setOnItemLongClickListener(null);
                }

                String save = groupInfo.getSave();
                boolean saveChecked;
                if (TextUtils.isEmpty(save)) {
                    saveChecked = false;
                } else {
                    saveChecked = save.equals("1");
                }

                // Same detach, set and reattach sequence as the local path, so restoring the state
                // sends no request.
                saveCheckBox.setOnCheckedChangeListener(null);
                saveCheckBox.setChecked(saveChecked);
                saveListenerEnabled = true;

                saveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (saveListenerEnabled) {
                            updateSaveSetting(isChecked);
                        } else {
                            saveListenerEnabled = true;
                        }
                    }
                });
            }
        };
        // Passed to GroupApi.getGroup; its save2Local casts the object to FriendGroup and stores
        // the group with its friends through groupDao.
        LocalProcessor localProcessor = new LocalProcessor() {
            @Override
            public void save2Local(Context context, Object obj) throws DBError {
                FriendGroup group = (FriendGroup) obj;
                groupDao.saveGroupWithFriends(context, group);
            }
        };

        showProgress(R.string.waiting);
        //获取群成员列表
        GroupApi.getGroup(getContext(), groupId, handleLoadSuccess, getDefaultErrorListener(), localProcessor);
    }

    /**
     * Runs three deletes in a single try: this group's messages of type 1 through userDao, then
     * messages by group id, then the group row. If one step throws, it is printed and the later
     * steps are skipped.
     */
    private void deleteLocalGroup() {
        //删除本地的该群的记录,先删除聊天记录，再删除该讨论组的记录
        try {
            Message m = new Message();
            m.group_id = groupId;
            m.message_type = 1;
            userDao.deleteByMessageType(m);

            groupChatDao.deleteByGroupId(this, groupId);
            groupDao.deleteGroup(this, groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The creator deletes the whole group; others quit it. On a non-null response it shows the
     * server message, clears local records and finishes with ChatDetailActivity.RESULT_CLOSE.
     * groupInfo must be non-null here.
     */
    private void exitOrDeleteGroup() {
        super.showWaiting(getResources().getString(R.string.waiting));
        Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                hideProgress();
                if (response == null) {
                    return;
                }

                Toast.makeText(GroupProfileChatInfoActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                deleteLocalGroup();
                boolean isOwner = ProcessUtil.getUser(GroupProfileChatInfoActivity.this).getUserId().equals(groupInfo.getCreatorId());

                setResult(ChatDetailActivity.RESULT_CLOSE);
                finish();
            }
        };

        if (ProcessUtil.getUser(this).getUserId().equals(groupInfo.getCreatorId())) {
            GroupApi.deleteGroup(this, groupId, listener, exitErrorListener());
        } else {
            GroupApi.quitGroup(this, groupId, listener, exitErrorListener());
        }

    }

    /**
     * Handles a failed saveToAddressBook: it shows a message built from the error and unchecks the
     * box. saveListenerEnabled is cleared first so the revert is not sent as a remove request.
     */
    protected Response.ErrorListener saveErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideProgress();
                String msg = (new ErrorMessageHelper()).getErrorMessage(getContext(),
                        volleyError);
                showToast(msg);
                saveListenerEnabled = false;
                saveCheckBox.setChecked(false);
            }
        };
    }

    /**
     * Handles a failed removeFromAddressBook by parsing the error message as JSON. When error.code
     * is "100", the removal is handled as done and stored locally; otherwise the box is rechecked
     * with the listener muted.
     */
    protected Response.ErrorListener cancelSaveErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                try {
                    // Runs before JSON parsing so the wait indicator closes even when the body is
                    // not JSON and the catch below handles it.
                    hideProgress();
                    String result = volleyError.getMessage();
                    JSONObject j = new JSONObject(result);
                    JSONObject error = j.getJSONObject("error");
                    String code = error.getString("code");
                    if (code.equals("100")) {
                        showToast("操作成功");
                        setLocalSave(false);
                    } else {
                        String msg = (new ErrorMessageHelper()).getErrorMessage(getContext(), volleyError);
                        showToast(msg);
                        saveListenerEnabled = false;
                        saveCheckBox.setChecked(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast((new ErrorMessageHelper()).getErrorMessage(getContext(), volleyError));
                    // The flag is cleared only when setChecked will really change the state. An
                    // unchanged box fires no callback, and that callback is what sets the flag
                    // back to true.
                    if (!saveCheckBox.isChecked()) {
                        saveListenerEnabled = false;
                        saveCheckBox.setChecked(true);
                    }
                }
            }
        };
    }

    /**
     * Handles a failed deleteGroup or quitGroup. A JSON error with code "100" ends like success:
     * local records removed, RESULT_CLOSE set and the screen finished. Other codes only show a
     * message, and a body that is not JSON is just printed.
     */
    protected Response.ErrorListener exitErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                try {
                    hideProgress();
                    String result = volleyError.getMessage();
                    JSONObject j = new JSONObject(result);
                    JSONObject error = j.getJSONObject("error");
                    String code = error.getString("code");
                    if (code.equals("100")) {
                        showToast("操作成功");
                        deleteLocalGroup();
                        setResult(ChatDetailActivity.RESULT_CLOSE);
                        finish();
                    } else {
                        String msg = (new ErrorMessageHelper()).getErrorMessage(getContext(), volleyError);
                        showToast(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Creates the dialog once and reuses it on later calls; Back cancels it, but touches outside
     * it do not.
     */
    protected ProgressDialog showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.waiting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
        return progressDialog;
    }

    /**
     * An IllegalArgumentException from dismiss, raised when the dialog's window is no longer
     * attached, is ignored.
     */
    protected void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Branches on resultCode against the two request constants. A rename result updates the label,
     * groupName and the local row, then sets this screen's own result carrying new_name. A
     * members-changed result with state "true" and a group id switches to that id and reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RENAME_REQUEST:
                if (data != null) {
                    String new_name = data.getStringExtra("new_name");
                    groupName = new_name;
                    ((TextView) findViewById(R.id.group_name)).setText(new_name);

                    try {
                        groupDao.updateGroupName(this, groupId, new_name);

                        final Intent intent = new Intent(this, GroupProfileChatInfoActivity.class);
                        intent.putExtra("new_name", new_name);
                        // The result is set only after the local name update succeeds.
                        setResult(RESULT_OK, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MEMBERS_CHANGED_REQUEST:
                if (data != null) {
                    String state = data.getStringExtra("state");
                    String group_id = data.getStringExtra("group_id");
                    if (!TextUtils.isEmpty(state) && "true".equals(state)) {
                        if (!TextUtils.isEmpty(group_id)) {
                            groupId = group_id;
                            loadGroupData();
                        }
                    }
                }
                break;

        }
    }

    /**
     * The group id and name come from the extras; without extras, the DAOs and views are never set
     * up. The receiver is registered either way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_group_profile_chatinfo);

        activityContext = this;
        if (getIntent().getExtras() != null) {
            groupId = getIntent().getExtras().getString("group_id");
            groupName = getIntent().getExtras().getString("group_name");
            LogUtil.i("groupId=" + groupId + ";groupName=" + groupName);
            groupChatDao = new MessageDao();
            groupDao = new GroupDao();
            userDao = new MessageDao();
            friendGroupDao = new FriendDao();

            initViews();
        }

        User user = ProcessUtil.getUser(getContext());
        if (user != null) {
            currentUserId = user.getUserId();
        }

        IntentFilter intentFilter = new IntentFilter();
        // Every broadcast with this action makes groupNotifyReceiver reload the screen.
        intentFilter.addAction("broadcastgroupnotify");
        registerReceiver(groupNotifyReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws, so both calls must stay unconditional.
        unregisterReceiver(groupNotifyReceiver);
        super.onDestroy();
    }

    /**
     * Reloads from the local database on each broadcast without reading the intent's contents.
     */
    private BroadcastReceiver groupNotifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadGroupData();
        }
    };

}
