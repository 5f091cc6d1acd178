/*
 * Shows the parent groups of the contact tree as a pinned-section list in which one group at a
 * time can be expanded to show its members, with a letter side bar for jumping inside the open
 * group. onCreate builds the views and the centered toast, then starts ParentListLoadTask in reset
 * mode to fill the collapsed group list. A tap goes through onListItemClick to toggleNode, which
 * expands at once through buildExpandedList or collapses by reloading the groups with a non-reset
 * task. buildExpandedList fills adapter.indexMap for onTouchingLetterChanged, while currentNode
 * and childCount carry the previous expansion into the next toggle so scrollToSection can keep the
 * scroll position.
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
 * 通信录家长组界面.
 *
 */
@SuppressLint("NewApi") public class FriendsJiaZhangZuActivity extends FriendsAbstractActivity implements View.OnClickListener, SideBar.OnTouchingLetterChangedListener {
    protected PinnedSectionListView listView;
    protected FriendsTreeAdapter adapter;
    protected SideBar sideBar;
    /**
     * Filled only by GroupLoadTask with the all-groups tree; if it is still null when that task
     * finishes, the resulting exception is caught and only its trace is printed.
     */
    protected FriendsTreeAdapter groupAdapter;

    /**
     * Group last passed to toggleNode, null until the first toggle; toggleNode assigns it only at
     * its end, so the expand branch hands the previous group to scrollToSection.
     */
    protected Node currentNode;
    /**
     * Member count of the currently expanded group, set by buildExpandedList and reset to 0 on
     * collapse; toggleNode reads it before rebuilding so scrollToSection learns how many member
     * rows the old expansion occupied.
     */
    private int childCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friendsjiazhang);
        super.setupBackButton(this);

        View searchButton = findViewById(com.valrivel.common.R.id.search_bar);
        // The parent role from Init is the same role buildExpandedList passes when fetching group
        // members.
        bindSearchClick(searchButton, Init.getInstance().getRoleParent());

        listView = (PinnedSectionListView) getListView();
        sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
        sideBar.setOnTouchingLetterChangedListener(this);
        // Hidden at start because indexMap stays empty while every group is collapsed.
        setSideBarVisible(sideBar, false);

        TextView titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText(getResources().getString(R.string.jiazhangzutip));
        // hideKeyboard builds the centered toast and its large text view that showToast reuses; it
        // must run before any side bar touch, otherwise showToast hits null fields and the
        // exception is only printed.
        this.hideKeyboard();
        initAdapter();

        // Reset mode marks every group hidden and unchecked before the first display; with exactly
        // one group the task then expands it immediately.
        new ParentListLoadTask(true, null).execute();

    }

    private Toast toast;
    private TextView toastText;

    protected void hideKeyboard() {
        // One Toast and one TextView are created here and reused by every showToast call, which
        // only swaps the text.
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toastText = new TextView(this);
        toastText.setTextSize(58);
        toastText.setTextColor(Color.BLACK);
        toast.setView(toastText);
    }

    @Override protected void onListItemClick(ListView l, View v, int position, long id) {
        // The node comes from the list's current adapter, so position counts expanded member rows
        // too; toggleNode ignores any node whose item is null or not of type 1.
        Adapter adapter = ((ListView) getListView()).getAdapter();
        Node item = (Node) adapter.getItem(position);
        FriendsZhuLiuItem zhuLiuItem = item.getFriendsZhuLiuItem();
        toggleNode(zhuLiuItem);
    }

    protected void toggleNode(FriendsZhuLiuItem parentItem) {
        if (parentItem == null || parentItem.getType() != 1) {
            return;
        }
        // Cleared in both branches, so letter lookups find nothing until buildExpandedList fills
        // the map again.
        adapter.indexMap.clear();
        // Both values are captured before the list changes; they describe the old layout that
        // scrollToSection needs in order to restore a matching position.
        int listLength = childCount;
        int firstVisible = listView.getFirstVisiblePosition();

        // Hidden means collapsed: expanding is done at once from repository data, while collapsing
        // reloads the group list in a task.
        if (parentItem.getNode().isHidden()) {
            listView.setUseZhuLiu(true);

            // The flag is cleared before buildExpandedList, which copies it onto the matching
            // group of the fresh tree so the rebuilt group shows as expanded.
            parentItem.getNode().setHidden(false);
            List<Node> nodes = buildExpandedList(parentItem.getNode());

            adapter.setNodes(nodes);
            adapter.notifyDataSetChanged();

            setSideBarVisible(sideBar, true);

            // listLength is the member count of the previous expansion and currentNode still
            // refers to the previously toggled group here.
            scrollToSection(listView, currentNode, parentItem.getNode(), listLength, firstVisible);
        } else {
            listView.setUseZhuLiu(false);

            setSideBarVisible(sideBar, false);
            parentItem.getNode().setHidden(true);
            // After a collapse no group has member rows, so the count is zeroed; the pending task
            // keeps listLength and firstVisible for its own scroll.
            childCount = 0;
            new ParentListLoadTask(false, parentItem.getNode(), listLength, firstVisible).execute();
        }

        currentNode = parentItem.getNode();
    }

    /**
     * Builds the group list with the members of the selected group inserted after it,
     * and records the letter index positions for the side bar.
     */
    private List<Node> buildExpandedList(Node selectedParent) {
        List<Node> nodes = new ArrayList<Node>();

        List<Node> parents = FriendsRepository.getInstance().getNodeTree(this, FriendsRepository.TYPE_PARENT_GROUPS).getChildren();
        for (int i = 0; i < parents.size(); i++) {
            Node parent = parents.get(i);
            // Click and section positions are the group's index in the repository list; that
            // equals its row only up to the expanded group, since later groups are shifted by the
            // inserted members.
            parent.setClickPos(i);
            parent.setSectionPosition(i);

            nodes.add(parent);

            // A group expands only when both value and type match; every other group is forced
            // hidden and gets no member rows, so i is the list row of the expanded group.
            if (parent.getValue().equals(selectedParent.getValue()) && parent.getType().equals(selectedParent.getType())) {
                parent.setHidden(selectedParent.isHidden());

                adapter.indexMap.put("first", i);

                List<Node> childrens = FriendsRepository.getInstance()
                        .getGroupMembers(this, selectedParent.getValue(), selectedParent.getType(), Init.getInstance().getRoleParent()).getChildren();
                // Recorded here so the next toggleNode call knows how many rows this expansion
                // adds.
                childCount = childrens.size();
                for (int j = 0; j < childrens.size(); j++) {
                    Node node = childrens.get(j);
                    node.setHidden(false);
                    nodes.add(node);

                    // Only members flagged as key index become side bar targets, keyed by their
                    // text, so a letter without such a member has no map entry.
                    if (node.isIskeyindex()) {
                        adapter.indexMap.put(node.getText(), i + j);
                    }
                }

                // Worked example: the expanded group at i = 2 with 5 members stores "first" 2 and
                // "end" 7, and a key-index member at j = 3 is stored as 5.
                adapter.indexMap.put("end", i + childrens.size());
            } else {
                parent.setHidden(true);
            }
        }

        return nodes;
    }

    /**
     * Rebuilds the collapsed group list; reset mode runs at startup, non-reset mode after a
     * collapse, where previousCount and firstVisible carry the layout from before the collapse.
     */
    private class ParentListLoadTask extends FixedAsyncTask<Void, Void, List<Node>> {
        boolean resetMode = false;
        Node node;
        int previousCount;
        int firstVisible = 0;

        public ParentListLoadTask(boolean reset, Node node) {
            this.resetMode = reset;
            this.node = node;
        }

        public ParentListLoadTask(boolean reset, Node parentNode, int previousCount, int firstVisible) {
            this.resetMode = reset;
            this.node = parentNode;
            this.previousCount = previousCount;
            this.firstVisible = firstVisible;
        }

        protected List<Node> loadChildren(Void... params) {
            try {

                List<Node> nodes = new ArrayList<Node>();
                List<Node> parents = FriendsRepository.getInstance().getNodeTree(FriendsJiaZhangZuActivity.this, FriendsRepository.TYPE_PARENT_GROUPS).getChildren();
                for (int i = 0; i < parents.size(); i++) {
                    Node parent = parents.get(i);
                    // In reset mode each group's chosen count, hidden flag and check state are
                    // cleared, and previousCount is zeroed so no earlier expansion affects
                    // scrolling.
                    if (this.resetMode) {
                        parent.setChoseRenShu(0);
                        parent.setHidden(true);
                        parent.setCheck_state(Node.CheckState.OFF);
                        previousCount = 0;
                    }
                    // With no members in this list, each group's index is also its row.
                    parent.setSectionPosition(i);
                    nodes.add(parent);
                }

                return nodes;
            } catch (Exception e) {
                // Any exception while reading the tree becomes null, which onLoaded reports with
                // the loading-error toast.
                return null;
            }
        }

        protected void onLoaded(List<Node> nodes) {
            try {
                // Dismissed on every result, although onPreExecute shows the dialog only when the
                // tree cache is empty.
                DialogUtil.getInstance().dismissProgressDialog();
                if (nodes != null) {
                    if (this.resetMode) {
                        // A single group is handed to toggleNode instead of being listed; because
                        // reset just marked it hidden, a type-1 item is expanded right away.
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

                        // This runs after toggleNode has returned, so unless another toggle came
                        // in between, currentNode and this.node are the group just collapsed.
                        scrollToSection(listView, currentNode, this.node, previousCount, this.firstVisible);
                    }
                } else {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(FriendsJiaZhangZuActivity.this, FriendsJiaZhangZuActivity.this.getResources().getString(R.string.loadingerrortip), 0)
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
            // The dialog appears only when the repository has no cached tree, so loads served from
            // the cache show none.
            if(FriendsRepository.getInstance().getTreeCache(FriendsJiaZhangZuActivity.this) == null){
                DialogUtil.getInstance().showProgressDialog(FriendsJiaZhangZuActivity.this, FriendsJiaZhangZuActivity.this.getResources().getString(R.string.loadingtip));
            }
        }
    }

    /**
     * Loads the all-groups tree into groupAdapter and, unlike ParentListLoadTask, always shows the
     * progress dialog first.
     */
    private class GroupLoadTask extends FixedAsyncTask<Void, Void, List<Node>> {
        protected List<Node> loadGroups(Void... params) {
            try {
                return FriendsRepository.getInstance().getNodeTree(FriendsJiaZhangZuActivity.this, FriendsRepository.TYPE_ALL_GROUPS).getChildren();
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
                    Toast.makeText(FriendsJiaZhangZuActivity.this, FriendsJiaZhangZuActivity.this.getResources().getString(R.string.loadingerrortip), 0)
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
            DialogUtil.getInstance().showProgressDialog(FriendsJiaZhangZuActivity.this, FriendsJiaZhangZuActivity.this.getResources().getString(R.string.loadingtip));
        }

    }

    @Override public void onTouchingLetterChanged(String s, int pos) {
        try {
            showToast(s);
            int position;
            // "↑" jumps to the expanded group's row and "#" to the stored "end" value; any other
            // letter is looked up directly. A missing key yields null, whose unboxing throws and
            // is caught, so touches do nothing while no group is expanded.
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
     * Relies on the toast and text view from hideKeyboard; each call sets the duration to short
     * again and reshows the shared toast.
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

    @Override protected void onResume() {
        super.onResume();
    }

    protected void initAdapter() {
        // Created empty and attached at once; the load task fills it later through setNodes, and
        // every expansion replaces its nodes.
        adapter = new FriendsTreeAdapter(this);
        setListAdapter(adapter);
    }

    @Override public void onClick(View v) {
    }
}
