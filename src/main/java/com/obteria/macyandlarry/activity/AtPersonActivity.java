/*
 * Lets the user pick one member of a group to mention and returns that choice to the caller. On
 * creation it reads the group id from the intent. When that group is stored locally with type CG
 * and has member rows, it fills the list from the local database. Otherwise it asks GroupApi for
 * the group, shows the returned friends, and saves the group with its friends locally through a
 * LocalProcessor. Tapping a row finishes with RESULT_OK and the member's id and "@name" text as
 * extras.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.FriendSelectAdapter;
import com.obteria.macyandlarry.group.GroupApi;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.GroupFriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.ArrayList;
import java.util.List;

public class AtPersonActivity extends BaseActivity {
    /**
     * Extra keys shared with callers; KEY_CID and KEY_NAME carry the picked member back.
     */
    public static final String KEY_CID = "cid";
    public static final String KEY_PERSON_MEMBER = "person_member";
    public static final String KEY_SELECTED = "selected";
    public static final String KEY_NAME = "name";
    private ListView listView;
    private FriendSelectAdapter adapter;
    private String selectedIds;
    private GroupDao groupDao;


    private void initListView() {
        super.initTitleBar();
        listView = (ListView) findViewById(R.id.lv_at_person);
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(R.string.at_person_title);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                //选择到的值
                Friend temp = (Friend) parent.getItemAtPosition(postion);

                Intent intent = new Intent();
                // Both values end with a space, e.g. user 42 with real name Li gives "42 " and
                // "@Li ", ready to be appended to message text.
                intent.putExtra(KEY_CID, (temp.getUserId() + " "));
                intent.putExtra(KEY_NAME, "@" + temp.getRealName() + " ");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void loadFriends() {
        List<FriendGroup> friendGroups = new ArrayList();
        // The id is quoted and escaped as an SQL literal before being joined into both queries
        // below.
        String quotedGroupId = DatabaseUtils.sqlEscapeString(String.valueOf(groupId));
        // Local data is used only when the group exists with group_type 'CG'.
        Group<Group> groups = new GroupDao().queryGroups(this, " where g_id=" + quotedGroupId + " and group_type='CG'");
        if (groups!=null && groups.size()>0){
            String sql = "select * from t_groupFriend where g_id=" + quotedGroupId;
            try {
                // A query or parse failure is logged and leaves the list empty, so the code falls
                // through to the network fetch.
                friendGroups = new GroupFriendDao().parseFriendGroups(AppDatabase.getInstance(this).sqlQueryObjectList(sql));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (friendGroups.size() > 0){
                //notification change adapter DataSetChanged.
                for (FriendGroup friendGroup : friendGroups){
                    // Each membership row is resolved to a full Friend by user id and appended to
                    // the shared friends list.
                    Friend cache = friendDao.getFriendByUserId(this, friendGroup.getUserId());
                    friends.add(cache);
                }
                if (friends != null && adapter != null) {
                    adapter.setFriends(friends);
                    adapter.notifyDataSetChanged();
                }
                // Returning here skips the network request when local members were found.
                return;
            }
        }
        fetchGroupMembers();
        dismissProgressDialog2();
    }

    /**
     * Shows a progress dialog and requests the group from the server; the reply replaces the
     * friends list as a whole.
     */
    private void fetchGroupMembers() {
        showProgressDialog3(R.string.waiting);
        Response.Listener<FriendGroup> listener = new Response.Listener<FriendGroup>() {
            @Override
            public void onResponse(FriendGroup response) {
                handleResponse(response);
            }

            private void handleResponse(FriendGroup response) {
                friends = response.getFriends();
                if (friends != null && adapter != null) {
                    adapter.setFriends(friends);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        LocalProcessor localProcessor = new LocalProcessor() {
            @Override
            public void save2Local(Context context, Object result) throws DBError {
                // GroupApi is handed this processor to persist the fetched result; the cast
                // expects that result to be a FriendGroup.
                saveGroupToDb(context, ((FriendGroup) result));
            }

            public void saveGroupToDb(Context context, FriendGroup friendGroup) throws DBError {
                groupDao.saveGroupWithFriends(context, friendGroup);
            }
        };
        GroupApi.getGroup(getContext(), groupId, listener, getErrorListener(), localProcessor);
    }

    /**
     * friendDao and friends are created in onCreate; groupId comes from the "Group_id" extra and
     * stays null when the intent has no extras.
     */
    private FriendDao friendDao;
    private Group<Friend> friends;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_at_person);
        friendDao = new FriendDao();
        friends = new Group<Friend>();
        groupDao = new GroupDao();
        if (getIntent().getExtras() != null) {
            selectedIds = getIntent().getExtras().getString(KEY_SELECTED);
            groupId = getIntent().getExtras().getString("Group_id");
        }
        initListView();
        // The adapter must exist before loadFriends, because both the local and the network paths
        // push results into it and skip the update while it is null.
        adapter = new FriendSelectAdapter(this);
        listView.setAdapter(adapter);
        loadFriends();
    }
}
