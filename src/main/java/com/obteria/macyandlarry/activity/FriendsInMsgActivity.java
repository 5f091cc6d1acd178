/*
 * Shows the user's contact tree as a pinned-section list of groups, where only one group at a time
 * is expanded to show its members, under a header with relation shortcuts and buttons to group
 * screens, plus a letter side bar that jumps to indexed rows. onCreate builds the header and
 * adapter, then starts LoadContactsTask to fill the list with collapsed groups from
 * FriendsRepository. Row clicks go through handleItemClick, which either rebuilds the list with
 * one group's members (buildNodeList) or collapses it through another LoadContactsTask.
 * buildNodeList fills adapter.indexMap, which onTouchingLetterChanged reads to scroll. The update
 * button fetches groups through ContactApi and reloads the tree on success.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.RelationAdapter;
import com.obteria.macyandlarry.adapter.FriendsTreeAdapter;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.business.ContactsSyncManager;
import com.obteria.macyandlarry.business.event.ContactsChangedEvent;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendsZhuLiuItem;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.widget.NoScroolGridView;
import com.obteria.macyandlarry.widget.SideBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendsInMsgActivity extends FriendsAbstractActivity implements View.OnClickListener,
        SideBar.OnTouchingLetterChangedListener {

    /**
     * Preference key checked in onResume; when true the tree is reloaded once and the key is
     * written back to false, so another screen can request a reload for the next return here.
     */
    public static String reloadFlagKey = "friendsTongXunLuMustReload";

    private PinnedSectionListView listView;
    private FriendsTreeAdapter adapter;
    private FriendsTreeAdapter dataHelper;
    private SideBar sideBar;
    private Toast toast;
    private TextView toastText;
    private User currentUser;
    private Node selectedNode;
    /**
     * Member-row count of the currently expanded group; set by buildNodeList, reset to 0 on
     * collapse, and read by handleItemClick as the previous position passed to scrollToSection.
     */
    private int childCount = 0;
    private ContactsSyncManager syncManager;
    private View updatingFlagView;

    /**
     * Chooses the teacher layout when the user's type equals the teacher role, fills the relation
     * grid with sorted friends or hides it when there are none, and wires the search bar and group
     * buttons; on any exception it prints it and returns what was inflated so far, which is null
     * if inflation itself threw.
     */
    private View createHeaderView() {
        View inflate = null;
        try {
            if (ProcessUtil.getUser(this).getType().equals(Init.getInstance().getRoleTeacher()))
                inflate = View.inflate(this, R.layout.friend_link_forteacher, null);
            else
                inflate = View.inflate(this, R.layout.friend_link, null);
            NoScroolGridView myRelationList = (NoScroolGridView) inflate.findViewById(R.id.myRelationList);
            List<Friend> friends = (new FriendDao().getSortedFriends(this, currentUser));
            if (friends.size() > 0) {
                myRelationList.setVisibility(View.VISIBLE);
                RelationAdapter adapter = new RelationAdapter(FriendsInMsgActivity.this);
                adapter.setFriends(friends);
                myRelationList.setAdapter(adapter);
            } else {
                myRelationList.setVisibility(View.GONE);
            }
            if (currentUser.isStudent())
                ((TextView) inflate.findViewById(R.id.tv_jzz_text)).setText(R.string.xueshengzutip);
            else
                ((TextView) inflate.findViewById(R.id.tv_jzz_text)).setText(R.string.jiazhangzutip);
            // bindHeaderButtons sets a listener with the same student check on this button,
            // replacing this one.
            inflate.findViewById(R.id.buttonjiazhangzu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentUser.isStudent()) {
                        startActivity(new Intent(FriendsInMsgActivity.this, FriendsXueShengZuActivity.class));
                    } else {
                        startActivity(new Intent(FriendsInMsgActivity.this, FriendsJiaZhangZuActivity.class));
                    }
                }
            });
            bindSearchClick(inflate.findViewById(com.valrivel.common.R.id.search_bar), "");
            bindHeaderButtons(inflate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inflate;
    }

    /**
     * 构造节点列表
     */
    private List<Node> buildNodeList(Node zhuliu) {
        // Walks the top-level groups; each gets click and section position equal to its index i,
        // the group matching zhuliu by value, type and text is followed directly by its visible
        // members, and every other group is marked hidden. For example a match at i = 2 with 5
        // members stores "first" = 2, a key member at j = 3 under its text as 5, and "end" = 7.
        List<Node> nodeList = new ArrayList<>();
        FriendsRepository repository = FriendsRepository.getInstance();
        List<Node> nodes = repository.getNodeTree(this, FriendsRepository.TYPE_ALL_GROUPS).getChildren();
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            n.setClickPos(i);
            n.setSectionPosition(i);
            nodeList.add(n);
            if (n.getValue().equals(zhuliu.getValue())
                    && n.getType().equals(zhuliu.getType())
                    && zhuliu.getText().equals(n.getText())) {
                n.setHidden(zhuliu.isHidden());
                // "first" is the target of the "↑" side-bar entry.
                adapter.indexMap.put("first", i);

                //查询子节点
                List<Node> subNodes = repository.getGroupMembers(this, zhuliu.getValue(),
                        zhuliu.getType(), Init.getInstance().getUserTypeByGroupName(zhuliu)).getChildren();
                // Recorded so the next click can pass it to scrollToSection as the old expansion
                // size.
                childCount = subNodes.size();
                for (int j = 0; j < subNodes.size(); j++) {
                    Node node = subNodes.get(j);
                    // Members are always shown, whatever hidden state the repository returned.
                    node.setHidden(false);
                    nodeList.add(node);
                    // Only members flagged as key index get an entry, keyed by their text; a
                    // repeated text overwrites the earlier position.
                    if (node.isIskeyindex()) {
                        adapter.indexMap.put(node.getText(), (i + j));
                    }
                }
                // "end" is the target of the "#" side-bar entry.
                adapter.indexMap.put("end", i + subNodes.size());
            } else {
                // Hiding every non-matching group is what keeps a single group expanded.
                n.setHidden(true);
            }
        }
        return nodeList;
    }

    /**
     * 绑定顶部按钮事件
     */
    private void bindHeaderButtons(View headView) {
        try {
            headView.findViewById(R.id.buttonjiazhangzu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentUser.isStudent()) {
                        startActivity(new Intent(FriendsInMsgActivity.this, FriendsXueShengZuActivity.class));
                    } else {
                        startActivity(new Intent(FriendsInMsgActivity.this, FriendsJiaZhangZuActivity.class));
                    }
                }
            });
            // Teachers open FriendsXueShengZuActivity, others FriendsTongXunLuZuActivity; the user
            // is read again on each click rather than taken from currentUser.
            headView.findViewById(R.id.buttontongxunlu).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ProcessUtil.getUser(FriendsInMsgActivity.this).getType().equals(Init.getInstance().getRoleTeacher()))
                                startActivity(new Intent(FriendsInMsgActivity.this, FriendsXueShengZuActivity.class));
                            else
                                startActivity(new Intent(FriendsInMsgActivity.this, FriendsTongXunLuZuActivity.class));
                        }
                    });
            headView.findViewById(R.id.buttonjiaoshizu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(FriendsInMsgActivity.this, FriendsJiaoShiZuActivity.class));
                }
            });
            headView.findViewById(R.id.buttonwodequnzu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(FriendsInMsgActivity.this, FriendsWoDeQunZuActivity.class));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击时处理逻辑
     *
     * @param item
     */
    private void handleItemClick(final FriendsZhuLiuItem item) {
        // A null item, as from a node without a zhuliu item, is ignored.
        if (item == null)
            return;

        // Type 1 is a group row that toggles expansion; type 0 is a person row that opens the
        // profile with the node value as "person_id"; other types do nothing.
        if (item.getType() == 1) {

            // Cleared on both branches so stale letter positions never survive; after a collapse
            // the map stays empty until the next expansion.
            adapter.indexMap.clear();
            // Both values are captured before the list changes, because buildNodeList overwrites
            // childCount and the rebuild moves the visible position.
            int preClickPos = childCount;
            int first = listView.getFirstVisiblePosition();
            // A hidden group is expanded synchronously; a visible one is collapsed by a
            // non-refresh load, which keeps the hidden flags just set, so every group comes back
            // collapsed.
            if (item.getNode().isHidden()) {
                listView.setUseZhuLiu(true);
                item.getNode().setHidden(false);
                List<Node> nodeItems = buildNodeList(item.getNode());
                adapter.setNodes(nodeItems);
                adapter.notifyDataSetChanged();
                setSideBarVisible(sideBar, true);
                scrollToSection(listView, selectedNode, item.getNode(), preClickPos, first);
            } else {
                listView.setUseZhuLiu(false);
                setSideBarVisible(sideBar, false);
                item.getNode().setHidden(true);
                childCount = 0;
                new LoadContactsTask(false, item.getNode(), preClickPos, first).execute();
            }
            // Remembered as the previously toggled node for the next scrollToSection call.
            selectedNode = item.getNode();

        } else if (item.getType() == 0) {
            Intent friendProfileActivity = new Intent(this, FriendProfileActivity.class);
            friendProfileActivity.putExtra("person_id", item.getNode().getValue());
            this.startActivity(friendProfileActivity);
        }

    }

    /**
     * Changes visibility only between GONE and VISIBLE; an INVISIBLE view is left untouched.
     */
    private void setUpdatingFlagVisible(boolean visible) {
        if (visible && View.GONE == updatingFlagView.getVisibility()) {
            updatingFlagView.setVisibility(View.VISIBLE);
        } else if (!visible && View.VISIBLE == updatingFlagView.getVisibility()) {
            updatingFlagView.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("showtabtip");
        currentUser = ProcessUtil.getUser(this);
        // The updating flag is shown only when the user's flag string equals "true"; getNotNullStr
        // lets a null flag compare without throwing.
        if (StringUtil.getNotNullStr(currentUser.getFlag_of_updating()).equals("true")) {
            findViewById(R.id.flag_of_updating).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
        }

        if (StringUtil.getNotNullStr(ProcessUtil.getUser(this).getFlag_of_updating()).equals("true")) {
            findViewById(R.id.flag_of_updating).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
        }

        setupBackButton(getBaseContext());
        Button btn_right = (Button) findViewById(R.id.btn_right2);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startUpdate();
            }
        });
        // Cached here for setUpdatingFlagVisible, which the update success listener calls.
        updatingFlagView = findViewById(R.id.flag_of_updating);
    }

    /**
     * 更新通讯录
     */
    private void startUpdate() {
        // Logs the start time, shows a progress dialog and requests the groups; the dialog is
        // dismissed by updateListener or updateErrorListener.
        String startLog = "开始更新通讯录，开始时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        LogUtil.i(startLog);
        DialogUtil.getInstance().showProgressDialog(FriendsInMsgActivity.this, "正在更新通讯录,请稍后...");
        ContactApi.loadGroups(this, updateListener, updateErrorListener);
    }

    protected Response.Listener<Void> updateListener = new Response.Listener<Void>() {
        @Override
        public void onResponse(Void response) {

            // Contacts are reset before the dialog and updating flag are hidden; the following
            // refresh load then rebuilds the tree with every group collapsed.
            syncManager.resetContacts(getApplicationContext());
            DialogUtil.getInstance().dismissProgressDialog();
            setUpdatingFlagVisible(false);
            Toast.makeText(FriendsInMsgActivity.this, R.string.update_contacts_success_tip, Toast.LENGTH_LONG).show();
            // 更新完成后重新加载通讯录
            new LoadContactsTask(true, null).execute();

        }
    };

    private Response.ErrorListener updateErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // An error arriving after the screen started finishing is dropped, so no dialog is
            // shown on a closing activity.
            if (isFinishing())
                return;

            DialogUtil.getInstance().dismissProgressDialog();
            // Message is the failure tip, a colon, then the text ErrorMessageHelper derives from
            // the Volley error.
            String message = getString(R.string.update_contacts_failure_tip)
                    + ":" + new ErrorMessageHelper().getErrorMessage(FriendsInMsgActivity.this, error);
            DialogUtil.showDialog(FriendsInMsgActivity.this, message);
        }
    };

    /**
     * Builds the large centred black text toast used to echo the touched side-bar letter.
     */
    private void initToast() {
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toastText = new TextView(this);
        toastText.setTextSize(58);
        toastText.setTextColor(Color.BLACK);
        toast.setView(toastText);
    }

    @SuppressLint("NewApi")
    private void initAdapter() {
        adapter = new FriendsTreeAdapter(this);
        // Both pause flags are false, so image loading is not paused while the list scrolls or
        // flings.
        getListView().setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, false, null));
        setListAdapter(adapter);
    }

    protected void showToast(String message) {
        try {
            toastText.setText(message);
            // A duration of 0 is Toast.LENGTH_SHORT.
            toast.setDuration(0);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onTouchingLetterChanged(String s, int pos) {
        // Maps "↑" to "first", "#" to "end" and any other letter to its own key; a missing key
        // unboxes null and throws, which is caught, so no scroll happens, as also when indexMap is
        // empty after a collapse.
        try {
            showToast(s);
            int l = -1;
            if (s.equals("↑")) {
                l = adapter.indexMap.get("first");
            } else if (s.equals("#")) {
                l = adapter.indexMap.get("end");
            } else {
                l = adapter.indexMap.get(s);
            }
            if (l >= 0) {
                listView.setSelection(l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs first because createHeaderView reads currentUser, and the header is added
        // before initAdapter sets the list adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friendszhuliu);
        initViews();
        listView = (PinnedSectionListView) getListView();
        listView.addHeaderView(createHeaderView());
        sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
        sideBar.setOnTouchingLetterChangedListener(this);
        setSideBarVisible(sideBar, false);
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(this.getResources().getString(R.string.lianxirentip));
        initToast();
        initAdapter();

        //进入页面后，加载初始通讯录树
        new LoadContactsTask(true, null).execute();
        syncManager = new ContactsSyncManager();
        // Registration lets onEvent receive ContactsChangedEvent; it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the event's message through the large centred toast.
     */
    public void onEvent(ContactsChangedEvent event) {
        showToast(event.message);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the header view; the list's own adapter counts it, so other positions map
        // straight to getItem.
        if (position == 0)
            return;
        handleItemClick(((Node) getListView().getAdapter().getItem(position)).getFriendsZhuLiuItem());
    }


    @Override
    protected void onResume() {
        // Runs after onCreate, so syncManager is already set; a pending reload flag triggers one
        // full refresh and is then cleared.
        super.onResume();
        if (sideBar != null) {
            sideBar.resetLetters();
        }
        syncManager.checkUpdate(this);

        if (PreferencesUtils.getBoolean(this, reloadFlagKey)) {
            new LoadContactsTask(true, null).execute();
            PreferencesUtils.putBoolean(this, reloadFlagKey, false);
        }
    }

    /**
     * 加载数据库中通讯录数据(树形)
     */
    private class LoadContactsTask extends FixedAsyncTask<Void, Void, List<Node>> {

        /**
         * With refresh true every group's chosen count, hidden flag and check state are reset so
         * all groups load collapsed; false keeps their current state.
         */
        boolean refresh = false;
        Node node;

        /**
         * Scroll restore values for the collapse path; zero when built with the two-argument
         * constructor.
         */
        int position, offset;


        public LoadContactsTask(boolean refresh, Node node) {
            this.refresh = refresh;
            this.node = node;
        }

        public LoadContactsTask(boolean refresh, Node node, int position, int offset) {
            this.refresh = refresh;
            this.node = node;
            this.position = position;
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only when the repository has no tree cache;
            // onPostExecute dismisses unconditionally.
            if (FriendsRepository.getInstance().getTreeCache(FriendsInMsgActivity.this) == null) {
                DialogUtil.getInstance().showProgressDialog(FriendsInMsgActivity.this, getResources().getString(R.string.loadingtip));
            }
        }

        @Override
        protected List<Node> doInBackground(Void... arg0) {
            // Any exception yields null, which onPostExecute reports with the loading error toast.
            try {
                List<Node> nodeItems = new ArrayList<Node>();
                FriendsRepository repository = FriendsRepository.getInstance();
                List<Node> nodes = repository.getNodeTree(FriendsInMsgActivity.this,
                        FriendsRepository.TYPE_ALL_GROUPS).getChildren();
                for (int i = 0; i < nodes.size(); i++) {
                    Node n = nodes.get(i);
                    if (refresh) {
                        n.setChoseRenShu(0);
                        n.setHidden(true);
                        n.setCheck_state(Node.CheckState.OFF);
                    }
                    n.setSectionPosition(i);
                    nodeItems.add(n);
                }
                return nodeItems;
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(List<Node> nodeItems) {
            try {
                DialogUtil.getInstance().dismissProgressDialog();
                if (nodeItems != null) {
                    if (refresh) {
                        // With refresh and a single group, that group is expanded automatically:
                        // refresh just hid it, so handleItemClick takes its expand branch.
                        if (nodeItems.size() == 1) {
                            FriendsZhuLiuItem zhuliu = nodeItems.get(0).getFriendsZhuLiuItem();
                            handleItemClick(zhuliu);
                        } else {
                            adapter.setNodes(nodeItems);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        adapter.setNodes(nodeItems);
                        adapter.notifyDataSetChanged();
                        // Non-refresh loads come from a collapse and restore the scroll using the
                        // values captured by handleItemClick.
                        scrollToSection(listView, selectedNode, node, position, offset);
                    }
                } else {
                    Toast.makeText(FriendsInMsgActivity.this, getResources().getString(R.string.loadingerrortip),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
