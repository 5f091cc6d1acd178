/*
 * Lists the users whose ids arrive as a JSON set in the "read_info" extra, under a title chosen by
 * the integer "type" extra and showing the number of ids. onCreate calls initViews first, because
 * showCountTitleAndLoad writes to titleView and the loaded rows go into the adapter.
 * readIntentData runs before showCountTitleAndLoad, so the count and the ids come from the intent.
 * FriendLoadTask looks up each id through FriendDao in the background and appends the users it
 * finds to the adapter. Tapping a row opens that user's profile, and the phone and message icons
 * open the dialer or a chat.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.FriendListAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageStatic extends BaseActivity implements
        AdapterView.OnItemClickListener, BaseListAdapter.OnInternalClickListener {

    private ListView listView;
    /**
     * Starts empty, so when there are no extras the title shows (0) and the task has nothing to
     * look up.
     */
    private Set<String> readIds = new HashSet<String>();
    /**
     * The adapter is built on this list, so rows added through the adapter are what the ListView
     * shows.
     */
    private List<Friend> friends = new ArrayList<Friend>();
    private FriendListAdapter adapter;
    private FriendDao friendDao;
    private TextView noReadNumView;
    private TextView allNumView;
    /**
     * Values 0 to 3 select the title text. Bundle.getInt returns 0 when the key is missing, and
     * any other value leaves the title as it was.
     */
    private int type;
    private TextView titleView;

    private void readIntentData() {
        if (getIntent() == null || getIntent().getExtras() == null) return;
        Bundle bundle = getIntent().getExtras();
        type = bundle.getInt("type");
        String readInfo = bundle.getString("read_info");
        try {
            // The target type is the runtime class of the current set, a HashSet, with no element
            // type. If parsing throws DataParseError, the previous set is kept.
            readIds = GsonUtil.fromJson(readInfo, readIds.getClass());
        } catch (DataParseError e) {
            e.printStackTrace();
        }
    }

    private void showCountTitleAndLoad() {
        switch (type) {
            case 0:
                titleView.setText("发送总用户(" + readIds.size() + ")");
                break;
            case 1:
                titleView.setText("未读取用户(" + readIds.size() + ")");
                break;
            case 2:
                titleView.setText("已签字用户(" + readIds.size() + ")");
                break;
            case 3:
                titleView.setText("未签字用户(" + readIds.size() + ")");
                break;
        }
        // The DAO is created before the task starts because loadFriends calls it on the background
        // thread.
        friendDao = new FriendDao();
        FriendLoadTask friendLoadTask = new FriendLoadTask();
        // The whole id set is passed as the task's only parameter.
        friendLoadTask.execute(readIds);
    }

    private Map<String, Object> getAppData() {
        UxinApplication uxinApplication = (UxinApplication) getApplicationContext();
        Map<String, Object> appCacheMap = uxinApplication.getCache();
        return appCacheMap;
    }

    private void initViews() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        allNumView = (TextView) findViewById(R.id.tv_all_num);
        noReadNumView = (TextView) findViewById(R.id.tv_no_read_num);
        titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        Button rightBtn2 = (Button) findViewById(R.id.btn_right2);
        rightBtn2.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        adapter = new FriendListAdapter(this, friends);
        adapter.setOnInViewClickListener(R.id.iv_send_msg, this);
        adapter.setOnInViewClickListener(R.id.iv_phone, this);
        listView.setAdapter(adapter);
    }

    private class FriendLoadTask extends FixedAsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return loadFriends(params);
        }

        protected List<Friend> loadFriends(Object... params) {
            // Unchecked cast of the set that showCountTitleAndLoad passed in.
            Set<String> ids = (Set<String>) params[0];
            List<Friend> friends = new ArrayList<Friend>();
            for (String id : ids) {
                Friend friend = friendDao.getFriendByUserId(getActivityContext(), id);
                // Ids with no stored friend are skipped, so the list can be shorter than the title
                // count; for example, 5 ids with 3 matches show "(5)" above 3 rows.
                if (friend != null) {
                    friends.add(friend);
                }
            }
            return friends;
        }

        @Override
        protected void onPostExecute(Object obj) {
            addLoadedFriends((List<Friend>) obj);
        }

        /**
         * Runs on the UI thread via onPostExecute, which is why it can change the adapter
         * directly.
         */
        protected void addLoadedFriends(List<Friend> meFriends) {
            super.onPostExecute(meFriends);
            if (meFriends != null) {
                adapter.addAll(meFriends);
            }
        }
    }

    @Override
    public void OnInternalClick(View view, View parentV, Integer position, Object values) {
        Intent intent;
        Friend friend = (Friend) values; // 该行数据对应的用户信息

        // The id of the clicked inner view picks the action. Both ids were registered in
        // initViews, and any other id returns without starting anything.
        switch (parentV.getId()) {
            case R.id.iv_phone:
                // 拨打该用户电话
                intent = new Intent();
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                intent.setAction(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + friend.getMobile());
                intent.setData(data);

                break;
            case R.id.iv_send_msg:
                // 详细聊天界面
                intent = new Intent(getActivityContext(), ChatDetailActivity.class);
                // 该用户ID
                intent.putExtra("receiver_id", friend.getUserId());
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_message_static);
        initViews();
        readIntentData();
        showCountTitleAndLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Friend friend = (Friend) adapter.getItem(position);
        Intent intent = new Intent(this, FriendProfileActivity.class);
        intent.putExtra("person_id", friend.getUserId());
        startActivity(intent);
    }
}
