/*
 * Shows one contact list grouped under letter headers, with a side letter bar that jumps to a
 * section. onCreate wires the views, builds the toast and the adapter, then starts
 * ContactsLoadTask. In doInBackground the task takes the contact tree from the repository's cache,
 * sorting the first node's children by sort key, or loads it fresh when nothing is cached. It then
 * flattens the tree with buildSectionList and hands the rows to the adapter when it completes.
 * buildSectionList also fills adapter.indexMap, which onTouchingLetterChanged reads to turn a
 * touched letter into a row to select, so letter jumps work only after a load has finished.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.FriendsTreeAdapter;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.entity.FriendsZhuLiuItem;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.widget.SideBar;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsTongXunLuZuActivity extends FriendsAbstractActivity
        implements View.OnClickListener, SideBar.OnTouchingLetterChangedListener {

    /**
     * List that hosts the flattened rows; letter touches move its selection.
     */
    private PinnedSectionListView listView;
    private SideBar sideBar;
    private FriendsTreeAdapter treeAdapter;
    /**
     * Adapter created by initAdapter; it receives the rows and holds indexMap, the letter-to-row
     * table that buildSectionList fills.
     */
    private FriendsTreeAdapter adapter;
    /**
     * One toast reused for every touched letter; its view is toastText, which initToast sets up.
     */
    private Toast toast;
    private TextView toastText;

    @Override
    public void onClick(View v) {
    }
    
    
    /**
     * Flattens the first top-level node's children into list rows. A header row is inserted
     * wherever the sort key changes, and adapter.indexMap records the row each side-bar letter
     * jumps to. Equal keys must sit together, or the same letter gets several headers. Example:
     * keys A,A,B give rows [A header, A, A, B header, B], with first→0, A→1, B→4 and end→4.
     */
    private List<Node> buildSectionList(List<Node> schoolNodes) {
        List<Node> nodes = new ArrayList<Node>();
        try {
            // The up-arrow entry points at row 0, the top of the list.
            adapter.indexMap.put("first", 0);
            
            // Only the first top-level node is flattened. If the list is empty this throws, the
            // catch below returns the empty row list, and no letter other than first is mapped.
            List<Node> children = schoolNodes.get(0).getChildren();
            String lastKey = "";
            int offset = 0;
            for (int i = 0; i < children.size(); i++) {
                Node node = children.get(i);
                // a new sort key starts a new letter section
                if(node.getSortKey()!=null && !node.getSortKey().equals(lastKey)){
                    FriendsZhuLiuItem section = new FriendsZhuLiuItem();
                    // Type 2 marks the item as a header. The header node is built from the sort
                    // key, flagged as a key index and given the same parent as the child.
                    section.setType(2);
                    section.setText(node.getSortKey());
                    Node sectionNode = new Node(node.getSortKey(), node.getSortKey());
                    sectionNode.setIskeyindex(true);
                    sectionNode.setHidden(false);
                    sectionNode.setParent(node.getParent());
                    section.setNode(sectionNode);
                    // The section position is the child's index in children, not its row: with
                    // keys A,A,B the B header gets 2, while its row is 3.
                    section.setSectionPosition(i);
                    sectionNode.setFriendsZhuLiuItem(section); 
                    nodes.add(sectionNode);
                    offset++;
                    // The letter maps to offset after the increment, which is the row of the first
                    // contact under the header rather than the header itself.
                    adapter.indexMap.put(node.getSortKey(), offset);
                }

                node.setHidden(false);
                // The item is pointed back at this node, so code that holds the item reaches the
                // same node the adapter shows.
                node.getFriendsZhuLiuItem().setNode(node);
                nodes.add(node);
                lastKey = node.getSortKey();
                offset++;
            }
            // End is the last row index. With no children, offset stays 0 and end becomes -1,
            // which the >= 0 check in onTouchingLetterChanged turns into no scroll.
            adapter.indexMap.put("end", offset - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nodes;
    }

    /**
     * Builds a centered toast whose view is a large black TextView. showToast only swaps its text,
     * so this must run before any letter is touched.
     */
    private void initToast() {
        toast = new Toast(FriendsTongXunLuZuActivity.this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toastText = new TextView(FriendsTongXunLuZuActivity.this);
        toastText.setTextSize((float) 58.0);
        toastText.setTextColor(Color.BLACK);
        toast.setView(toastText);
    }
    
    /**
     * Hides the side bar for a hidden node and shows it otherwise.
     */
    private void updateSideBarVisibility(Node node) {
        try {
            if (node.isHidden()) {
                sideBar.setVisibility(View.GONE);
            } else {
                sideBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void initAdapter() {
        // Replaces the adapter set earlier in onCreate with a fresh one whose rows stay empty
        // until ContactsLoadTask finishes.
        adapter = new FriendsTreeAdapter(this);
        setListAdapter(adapter);
    }


    protected void showToast(String str) {
        try {
            // If initToast has not run, toastText is null and the catch only prints the error.
            toastText.setText(str);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    
    @Override
    public void onTouchingLetterChanged(String s, int selectItem) {
        try {

            // The arrow jumps to the top, # jumps to the last row, and any other string is looked
            // up as a letter. An exception from the lookup is printed and the list stays where it
            // is.
            showToast(s);
            int selectionIndex = -1;
            if (s.equals("↑")) {
                selectionIndex = adapter.indexMap.get("first");
            } else if (s.equals("#")) {
                selectionIndex = adapter.indexMap.get("end");
            } else {
                selectionIndex = adapter.indexMap.get(s);
            }

            if (selectionIndex >= 0) {
                listView.setSelection(selectionIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friendstongxunlu);

        bindSearchClick(findViewById(com.valrivel.common.R.id.search_bar), "");

        super.setupBackButton(this);

        listView = (PinnedSectionListView) getListView();
        setListAdapter(treeAdapter);
        sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
        sideBar.setOnTouchingLetterChangedListener(this);
        
        TextView textView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        textView.setText(getResources().getString(R.string.tongxunlutip));
        // initToast and initAdapter run before the task starts, because showContacts writes into
        // adapter and letter touches need the toast.
        initToast();
        initAdapter();
        new ContactsLoadTask().execute();
    }

    /**
     * Loads and flattens the contacts in the background, then fills the adapter. A progress dialog
     * appears only when nothing is cached yet.
     */
    private class ContactsLoadTask extends FixedAsyncTask<Void, Integer, List<Node>> {

        protected List<Node> loadContacts(Void... params) {
            try {

                List<Node> contactNodes = null;
                
                FriendsRepository openHelper = FriendsRepository.getInstance();
                // Without a cached tree, the root node is loaded fresh and its children are used
                // in the order they come. Only the cached path is sorted here, and
                // buildSectionList needs equal keys to be adjacent.
                if (openHelper.getTreeCache(FriendsTongXunLuZuActivity.this) == null) {
                    contactNodes = FriendsRepository.getInstance().loadRootNode(FriendsTongXunLuZuActivity.this)
                            .getChildren();
                } else {
                    contactNodes = openHelper.getTreeCache(FriendsTongXunLuZuActivity.this).getAllNode()
                            .getChildren();
                    // Sorting by sort key keeps equal keys together so each letter gets one
                    // header. A null key throws, and the catch below then returns null.
                    Collections.sort(contactNodes.get(0).getChildren(), new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareNodes((Node) o1, (Node) o2);
                        }
                        private int compareNodes(Node node1, Node node2) {
                            return node1.getSortKey().compareTo(node2.getSortKey());
                        }
                    });
                }
                
                return buildSectionList(contactNodes);
            } catch (Exception e) {
                // Null tells showContacts to show the load-error toast.
                return null;
            }
        }

        protected void showContacts(List<Node> contactNoes) {
            try {
                // The dialog is dismissed even when onPreExecute did not show it.
                DialogUtil.getInstance().dismissProgressDialog();
                if (contactNoes != null) {
                    adapter.setNodes(contactNoes);
                    adapter.notifyDataSetChanged();
                    
                } else {
                    Toast.makeText(FriendsTongXunLuZuActivity.this,
                            getResources().getString(R.string.loadingerrortip), Toast.LENGTH_SHORT)
                            .show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPreExecute() {
            // Same cache check as loadContacts, so the dialog shows only on an uncached load.
            FriendsRepository openHelper = FriendsRepository.getInstance(); 
            if (openHelper.getTreeCache(FriendsTongXunLuZuActivity.this) == null) {
                DialogUtil.getInstance().showProgressDialog(FriendsTongXunLuZuActivity.this,
                        getResources().getString(R.string.loadingtip));
            }
        }

        @Override
        protected List<Node> doInBackground(Void... params) {

            return this.loadContacts(params);
        }

        @Override
        protected void onPostExecute(List<Node> result) {
            this.showContacts(result);
        }

    }
}
