/*
 * Shows the teacher groups of the contact tree as a pinned-section list where one group at a time
 * opens to list its members, with a letter side bar for jumping inside that group. onCreate sets
 * up the views and the centered toast, then runs TeacherListLoadTask in reset mode to show all
 * groups collapsed. Tapping a row reaches toggleNode, which expands a group synchronously through
 * buildExpandedList or collapses it by starting a non-reset reload. adapter.indexMap, filled
 * during expansion, drives onTouchingLetterChanged, and currentNode plus childCount keep the
 * previous expansion so scrollToSection can hold the scroll position.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.FriendsTreeAdapter;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.entity.FriendsZhuLiuItem;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.widget.SideBar;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 通信录教师组界面.
 *
 */
@SuppressLint("NewApi") public class FriendsJiaoShiZuActivity extends FriendsAbstractActivity implements View.OnClickListener, SideBar.OnTouchingLetterChangedListener {
    protected PinnedSectionListView listView;
    protected FriendsTreeAdapter adapter;
    protected SideBar sideBar;
    /**
     * Receives the all-groups tree only from GroupLoadTask; if it is null when that task finishes,
     * the exception is caught and its trace printed.
     */
    protected FriendsTreeAdapter groupAdapter;

    /**
     * Last group given to toggleNode, null before any toggle; it is updated only after the scroll
     * call, so the expand branch passes the earlier group to scrollToSection.
     */
    protected Node currentNode;
    /**
     * Number of member rows in the open group, written by buildExpandedList and zeroed on
     * collapse; toggleNode reads it first so the scroll can account for the rows the old expansion
     * added.
     */
    private int childCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friendsjiaoshi);
        super.setupBackButton(this);

        View searchButton = findViewById(com.valrivel.common.R.id.search_bar);
        // The teacher role from Init is also what buildExpandedList uses when fetching group
        // members.
        bindSearchClick(searchButton, Init.getInstance().getRoleTeacher());

        listView = (PinnedSectionListView) getListView();
        sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
        sideBar.setOnTouchingLetterChangedListener(this);
        // Kept hidden while no group is open, since indexMap has no entries then.
        setSideBarVisible(sideBar, false);

        TextView titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText(getResources().getString(R.string.jiaoshizutip));
        // hideKeyboard creates the toast and text view that showToast depends on; without this
        // call each letter touch fails inside showToast's try block.
        this.hideKeyboard();
        initAdapter();

        // The reset load clears every group's state before the first display and opens the only
        // group when there is exactly one.
        new TeacherListLoadTask(true, null).execute();

    }

    private Toast toast;
    private TextView toastText;

    protected void hideKeyboard() {
        // A single Toast with a large black TextView is built here and reused for every letter
        // shown.
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toastText = new TextView(this);
        toastText.setTextSize(58);
        toastText.setTextColor(Color.BLACK);
        toast.setView(toastText);
    }

    @Override protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position indexes the rows currently in the list, member rows included; toggleNode
        // returns early for a null item or one whose type is not 1.
        Adapter adapter = ((ListView) getListView()).getAdapter();
        Node item = (Node) adapter.getItem(position);
        FriendsZhuLiuItem zhuLiuItem = item.getFriendsZhuLiuItem();
        toggleNode(zhuLiuItem);
    }

    protected void toggleNode(FriendsZhuLiuItem parentItem) {
        if (parentItem == null || parentItem.getType() != 1) {
            return;
        }
        // Emptied on expand and collapse alike; letters resolve again only after buildExpandedList
        // refills it.
        adapter.indexMap.clear();
        // Captured before the list is replaced so scrollToSection can relate the old layout to the
        // new one.
        int listLength = childCount;
        int firstVisible = listView.getFirstVisiblePosition();

        // A hidden group is collapsed: opening it rebuilds the list immediately, closing it starts
        // a reload task.
        if (parentItem.getNode().isHidden()) {
            listView.setUseZhuLiu(true);

            // Cleared first so buildExpandedList copies the visible state onto the matching group
            // in the fresh tree.
            parentItem.getNode().setHidden(false);
            List<Node> nodes = buildExpandedList(parentItem.getNode());

            adapter.setNodes(nodes);
            adapter.notifyDataSetChanged();

            setSideBarVisible(sideBar, true);

            // Here currentNode is still the previously toggled group and listLength its member
            // count.
            scrollToSection(listView, currentNode, parentItem.getNode(), listLength, firstVisible);
        } else {
            listView.setUseZhuLiu(false);

            setSideBarVisible(sideBar, false);
            parentItem.getNode().setHidden(true);
            // No member rows remain after a collapse; the reload task receives listLength and
            // firstVisible to restore the scroll.
            childCount = 0;

            new TeacherListLoadTask(false, parentItem.getNode(), listLength, firstVisible).execute();
        }

        currentNode = parentItem.getNode();
    }

    /**
     * Builds the group list with the members of the selected group inserted after it,
     * and records the letter index positions for the side bar.
     */
    private List<Node> buildExpandedList(Node selectedParent) {
        List<Node> nodes = new ArrayList<Node>();

        List<Node> parents = FriendsRepository.getInstance().getNodeTree(this, FriendsRepository.TYPE_TEACHER_GROUPS).getChildren();
        for (int i = 0; i < parents.size(); i++) {
            Node parent = parents.get(i);
            // Both positions are the group's index in the repository list, which matches its row
            // only up to the opened group.
            parent.setClickPos(i);
            parent.setSectionPosition(i);

            nodes.add(parent);

            // Only a group equal in both value and type is opened; all others are set hidden and
            // add no rows, so i is also the opened group's row.
            if (parent.getValue().equals(selectedParent.getValue()) && parent.getType().equals(selectedParent.getType())) {
                parent.setHidden(selectedParent.isHidden());

                adapter.indexMap.put("first", i);

                List<Node> childrens = FriendsRepository.getInstance()
                        .getGroupMembers(this, selectedParent.getValue(), selectedParent.getType(), Init.getInstance().getRoleTeacher()).getChildren();
                // Saved for the next toggleNode call, which needs the size of this expansion.
                childCount = childrens.size();
                for (int j = 0; j < childrens.size(); j++) {
                    Node node = childrens.get(j);
                    node.setHidden(false);
                    nodes.add(node);

                    // Only key-index members are reachable from the side bar, keyed by their text;
                    // a letter with no such member has no entry.
                    if (node.isIskeyindex()) {
                        adapter.indexMap.put(node.getText(), i + j);
                    }
                }

                // For example, an opened group at i = 4 with 3 members stores "first" 4 and "end"
                // 7, and a key-index member at j = 1 is stored as 5.
                adapter.indexMap.put("end", i + childrens.size());
            } else {
                parent.setHidden(true);
            }
        }

        return nodes;
    }

    /**
     * Refills the list with collapsed teacher groups; reset mode is for startup, while after a
     * collapse previousCount and firstVisible carry the earlier layout into the scroll.
     */
    private class TeacherListLoadTask extends FixedAsyncTask<Void, Void, List<Node>> {
        boolean resetMode = false;
        Node node;
        int previousCount;
        int firstVisible = 0;

        public TeacherListLoadTask(boolean reset, Node node) {
            this.resetMode = reset;
            this.node = node;
        }

        public TeacherListLoadTask(boolean reset, Node parentNode, int previousCount, int firstVisible) {
            this.resetMode = reset;
            this.node = parentNode;
            this.previousCount = previousCount;
            this.firstVisible = firstVisible;
        }

        protected List<Node> loadChildren(Void... params) {
            try {

                List<Node> nodes = new ArrayList<Node>();
                List<Node> parents = FriendsRepository.getInstance().getNodeTree(FriendsJiaoShiZuActivity.this, FriendsRepository.TYPE_TEACHER_GROUPS).getChildren();
                for (int i = 0; i < parents.size(); i++) {
                    Node parent = parents.get(i);
                    // Reset clears each group's chosen count, hidden flag and check state, and
                    // zeroes previousCount so the scroll ignores any earlier expansion.
                    if (this.resetMode) {
                        parent.setChoseRenShu(0);
                        parent.setHidden(true);
                        parent.setCheck_state(Node.CheckState.OFF);
                        previousCount = 0;
                    }
                    // Without member rows, each group's section position equals its row.
                    parent.setSectionPosition(i);
                    nodes.add(parent);
                }

                return nodes;
            } catch (Exception e) {
                // Any failure while reading the tree is turned into null and reported by onLoaded
                // as a loading error.
                return null;
            }
        }

        protected void onLoaded(List<Node> nodes) {
            try {
                // Always dismissed, even when onPreExecute skipped showing the dialog because the
                // tree was cached.
                DialogUtil.getInstance().dismissProgressDialog();
                if (nodes != null) {
                    if (this.resetMode) {
                        // With a single group, toggleNode is called instead of listing it; the
                        // reset left it hidden, so a type-1 item opens at once.
                        if (nodes.size() == 1) {
                            FriendsZhuLiuItem item = nodes.get(0).getFriendsZhuLiuItem();
                            toggleNode(item);
                        } else {
                            adapter.setNodes(nodes);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        adapter.setNodes(nodes);
                        adapter.notifyDataSetChanged();

                        // By now toggleNode has returned and set currentNode, so without a toggle
                        // in between both node arguments are the collapsed group.
                        scrollToSection(listView, currentNode, this.node, previousCount, this.firstVisible);
                    }
                } else {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(FriendsJiaoShiZuActivity.this, FriendsJiaoShiZuActivity.this.getResources().getString(R.string.loadingerrortip), 0)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override protected List<Node> doInBackground(Void... params) {
            return loadChildren(params);
        }

        @Override protected void onPostExecute(List<Node> result) {
            onLoaded(result);
        }

        @Override protected void onPreExecute() {
            // A progress dialog is shown only when the repository has no cached tree; cached loads
            // skip it.
            if (FriendsRepository.getInstance().getTreeCache(FriendsJiaoShiZuActivity.this) == null) {
                DialogUtil.getInstance().showProgressDialog(FriendsJiaoShiZuActivity.this, FriendsJiaoShiZuActivity.this.getResources().getString(R.string.loadingtip));
            }
        }
    }

    /**
     * Fetches the all-groups tree into groupAdapter, showing the progress dialog on every run.
     */
    private class GroupLoadTask extends FixedAsyncTask<Void, Void, List<Node>> {
        protected List<Node> loadGroups(Void... params) {
            try {
                return FriendsRepository.getInstance().getNodeTree(FriendsJiaoShiZuActivity.this, FriendsRepository.TYPE_ALL_GROUPS).getChildren();
            } catch (Exception e) {
                return null;
            }
        }

        protected void onGroupsLoaded(List<Node> groups) {
            try {
                DialogUtil.getInstance().dismissProgressDialog();
                if (groups != null) {
                    groupAdapter.setNodes(groups);
                    groupAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(FriendsJiaoShiZuActivity.this, FriendsJiaoShiZuActivity.this.getResources().getString(R.string.loadingerrortip), 0)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override protected List<Node> doInBackground(Void... params) {
            return loadGroups(params);
        }

        @Override protected void onPostExecute(List<Node> result) {
            onGroupsLoaded(result);
        }

        @Override protected void onPreExecute() {
            DialogUtil.getInstance().showProgressDialog(FriendsJiaoShiZuActivity.this, FriendsJiaoShiZuActivity.this.getResources().getString(R.string.loadingtip));
        }

    }

    @Override public void onTouchingLetterChanged(String s, int pos) {
        try {
            showToast(s);
            int position;
            // "↑" maps to the open group's row, "#" to the stored "end" value, other letters to
            // their own key. An absent key gives null, whose unboxing throws and is caught, so the
            // touch has no effect.
            if (s.equals("↑")) {
                position = adapter.indexMap.get("first");
            } else if (s.equals("#")) {
                position = adapter.indexMap.get("end");
            } else {
                position = adapter.indexMap.get(s);
            }

            if (position >= 0) {
                listView.setSelection(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the toast and text view from hideKeyboard, resetting the duration to short before each
     * show.
     */
    protected void showToast(String msg) {
        try {
            toastText.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initAdapter() {
        // Starts empty; the load task and later expansions replace its nodes through setNodes.
        adapter = new FriendsTreeAdapter(this);
        setListAdapter(adapter);
    }

    @Override public void onClick(View v) {
    }
}
