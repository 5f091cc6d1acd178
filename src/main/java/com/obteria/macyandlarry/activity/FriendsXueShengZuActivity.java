/*
 * Shows student groups as a list of class rows; one class at a time can be expanded to show its
 * members beneath it, with a letter side bar. onCreate starts a StudentLoadTask that collapses
 * every class and shows the class list, or expands the class directly when there is exactly one.
 * Tapping a class row goes to toggleNode. Expanding rebuilds the rows at once with buildChildList,
 * which also refills adapter.indexMap for the side bar; collapsing hides the side bar and reloads
 * the class list in a StudentLoadTask. Both paths pass the old member count and first visible row
 * to scrollToSection, and currentNode tracks the class toggled last.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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

public class FriendsXueShengZuActivity extends FriendsAbstractActivity
        implements View.OnClickListener, SideBar.OnTouchingLetterChangedListener {

    protected PinnedSectionListView listView;
    protected SideBar sideBar;

    /**
     * Class node toggled last; scrollToSection calls receive it as the previously active class.
     */
    protected Node currentNode;

    protected FriendsTreeAdapter adapter;
    protected FriendsTreeAdapter treeAdapter;
    private Toast toast;
    private TextView toastText;

    /**
     * Member count of the expanded class, or 0 when none is expanded; toggleNode saves it before
     * the rows change.
     */
    private int childCount = 0;

    /**
     * Builds rows for every student-group class. The members of the class that matches clickNode
     * by value and type are inserted right after it, and every other class is hidden. Each class
     * before the clicked one takes one row, so a clicked class at index i sits at row i, which
     * becomes first, and its members fill rows i+1 to i+size.
     */
    private List<Node> buildChildList(Node clickNode) {
        List<Node> childList = new ArrayList<Node>();
        FriendsRepository csri = FriendsRepository.getInstance();
        List<Node> classNodes = FriendsRepository.getInstance().getNodeTree(
                FriendsXueShengZuActivity.this, FriendsRepository.TYPE_STUDENT_GROUPS)
                .getChildren();
        for (int i = 0; i < classNodes.size(); i++) {
            Node classNode = classNodes.get(i);
            classNode.setClickPos(i);
            classNode.setSectionPosition(i);
            childList.add(classNode);

            if (classNode.getValue().equals(clickNode.getValue())
                    && classNode.getType().equals(clickNode.getType())) {
                // toggleNode has just unhidden clickNode, so this marks the class as expanded.
                classNode.setHidden(clickNode.isHidden());
                adapter.indexMap.put("first", i);
                // Members are fetched for the student role; their count becomes childCount for the
                // next toggle.
                List<Node> userNodes = csri.getGroupMembers(this,
                        clickNode.getValue(), clickNode.getType(), Init.getInstance().getRoleStudent()).getChildren();
                childCount = userNodes.size();
                for (int j = 0; j < userNodes.size(); j++) {
                    Node userNode = userNodes.get(j);
                    userNode.setHidden(false);
                    childList.add(userNode);
                    if(userNode.isIskeyindex()){
                        // A header member at index j sits at row i+1+j but maps to i+j. With the
                        // class at row 2 and a header first among its members, the letter maps to
                        // 2 while the header is at row 3.
                        adapter.indexMap.put(userNode.getText(), i + j);
                    }
                    
                }
                // End is the row of the last member: a class at row 2 with 5 members gives 7.
                adapter.indexMap.put("end", userNodes.size() + i);
            } else {
                // Hiding the other classes keeps only one class expanded at a time.
                classNode.setHidden(true);
            }
        }
        return childList;
    }

    /**
     * Builds the centered, large-text toast used for letter touches; showToast only changes its
     * text.
     */
    protected void initToast() {
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toastText = new TextView(this);
        toastText.setTextSize((float) 58.0);
        toastText.setTextColor(Color.BLACK);
        toast.setView(toastText);
    }

    /**
     * Only type 1 items, the class rows, toggle; taps on other rows do nothing. The letter map is
     * cleared on every toggle, so it holds entries only while a class is expanded.
     */
    protected void toggleNode(FriendsZhuLiuItem friendZhuLiuItem) {
        if (friendZhuLiuItem != null
                && friendZhuLiuItem.getType() == 1) {
            adapter.indexMap.clear();
            // The count and scroll position are captured before the rows change, so
            // scrollToSection works from the old layout.
            int savedChildCount = this.childCount;
            int savedFirstVisible = listView.getFirstVisiblePosition();

            if (friendZhuLiuItem.getNode().isHidden()) {
                // setUseZhuLiu follows the expanded state: true while members show, false when
                // collapsed.
                listView.setUseZhuLiu(true);
                friendZhuLiuItem.getNode().setHidden(false);
                // 加载二级子节点数据
                List<Node> list = buildChildList(friendZhuLiuItem.getNode());
                adapter.setNodes(list);
                adapter.notifyDataSetChanged();
                setSideBarVisible(sideBar, true);
                // currentNode still holds the previously toggled class here, because it is updated
                // only after this branch.
                scrollToSection(listView, currentNode, friendZhuLiuItem.getNode(),
                        savedChildCount, savedFirstVisible);
            } else {
                listView.setUseZhuLiu(false);
                setSideBarVisible(sideBar, false);
                friendZhuLiuItem.getNode().setHidden(true);
                // Nothing is expanded now, so the member count drops to 0.
                childCount = 0;
                // The collapse finishes asynchronously. By the time the task calls
                // scrollToSection, currentNode already points to this class.
                new StudentLoadTask(false, friendZhuLiuItem.getNode(), savedChildCount,
                        savedFirstVisible).execute();

            }
            currentNode = friendZhuLiuItem.getNode();
        }
    }

    protected void showToast(String str) {
        try {
            toastText.setText(str);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The arrow goes to the expanded class row, # goes to its last member, and any other string
     * goes to its letter entry. A failing lookup is printed and nothing scrolls.
     */
    @Override
    public void onTouchingLetterChanged(String s, int selectItem) {
        try {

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

    @SuppressLint("NewApi")
    protected void initAdapter() {
        adapter = new FriendsTreeAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friendsjiazhang);
        super.setupBackButton(this);
        bindSearchClick(findViewById(com.valrivel.common.R.id.search_bar), Init.getInstance().getRoleStudent());
        listView = (PinnedSectionListView) getListView();
        sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
        sideBar.setOnTouchingLetterChangedListener(this);
        // The side bar stays hidden until a class is expanded, because indexMap is empty until
        // then.
        setSideBarVisible(sideBar, false);

        TextView textView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        textView.setText(getResources().getString(R.string.xueshengzutip));
        initToast();
        initAdapter();
        // The first load collapses every class; if there is only one class, it is then expanded
        // automatically.
        new StudentLoadTask(true, null).execute();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position,
                                   long id) {

        // The tapped row's node leads to its item, which toggleNode checks for a class row.
        toggleNode(((Node) getListView().getAdapter().getItem(position)).getFriendsZhuLiuItem());

    }

    @Override
    protected void onResume() {
        super.onResume();  
    }

    /**
     * Loads the all-groups tree behind a progress dialog and gives its children to treeAdapter, or
     * shows the error toast when loading fails.
     */
    private class SchoolLoadTask extends
            FixedAsyncTask<Void, Integer, List<Node>> {

        @Override
        protected void onPreExecute() {
            DialogUtil.getInstance().showProgressDialog(
                    FriendsXueShengZuActivity.this,
                    getResources().getString(R.string.loadingtip));
        }

        protected List<Node> loadSchools(Void... params) {
            try {
                return FriendsRepository.getInstance().getNodeTree(FriendsXueShengZuActivity.this,
                        FriendsRepository.TYPE_ALL_GROUPS).getChildren();
            } catch (Exception e) {
                return null;
            }
        }

        protected void showSchools(List<Node> schools) {
            try {
                DialogUtil.getInstance().dismissProgressDialog();
                if (schools != null) {
                    treeAdapter.setNodes(schools);
                    treeAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(FriendsXueShengZuActivity.this,
                            getResources().getString(R.string.loadingerrortip),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected List<Node> doInBackground(Void... params) {

            return this.loadSchools(params);
        }

        @Override
        protected void onPostExecute(List<Node> result) {
            this.showSchools(result);
        }
    }

    /**
     * With expanding true this is the first load, which resets every class. With false it finishes
     * a collapse and restores the position from the values toggleNode saved.
     */
    private class StudentLoadTask extends
            FixedAsyncTask<Void, Integer, List<Node>> {
        boolean expanding = false;
        Node node;
        int savedChildCount;
        int savedFirstVisible;

        /**
         * This form leaves the saved count and position at 0.
         */
        public StudentLoadTask(boolean expanding, Node node) {
            this.expanding = expanding;
            this.node = node;
        }

        public StudentLoadTask(boolean expanding, Node node, int savedChildCount, int savedFirstVisible) {
            this.expanding = expanding;
            this.node = node;
            this.savedChildCount = savedChildCount;
            this.savedFirstVisible = savedFirstVisible;
        }

        protected List<Node> loadStudents(Void... params) {
            try {
                List<Node> list = new ArrayList<Node>();
                List<Node> classNodes = FriendsRepository.getInstance().getNodeTree(
                        FriendsXueShengZuActivity.this, FriendsRepository.TYPE_STUDENT_GROUPS).getChildren();
                for (int i = 0; i < classNodes.size(); i++) {
                    Node classNode = classNodes.get(i);
                    if (expanding) {
                        // Each class is reset to collapsed, unchecked and with no chosen members,
                        // so the first screen starts with nothing selected.
                        classNode.setChoseRenShu(0);
                        classNode.setHidden(true);
                        classNode.setCheck_state(Node.CheckState.OFF);
                        savedChildCount = 0;
                    }
                    classNode.setSectionPosition(i);
                    list.add(classNode);
                }
                return list;
            } catch (Exception e) {
                return null;
            }
        }

        protected void showStudents(List<Node> students) {
            try {
                DialogUtil.getInstance().dismissProgressDialog();
                if (students != null) {
                    if (expanding) {
                        // With exactly one class, toggleNode expands it, since it was just hidden,
                        // and sets its own rows, so the class-only list is skipped.
                        if (students.size() == 1) {
                            toggleNode(students
                                    .get(0).getFriendsZhuLiuItem());
                            return;
                        }
                        adapter.setNodes(students);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setNodes(students);
                        adapter.notifyDataSetChanged();
                        // On collapse, once the class list is back, the position is restored from
                        // the values captured at tap time.
                        scrollToSection(listView, currentNode, node, savedChildCount, savedFirstVisible);
                    }
                } else {
                    Toast.makeText(FriendsXueShengZuActivity.this,
                            getResources().getString(R.string.loadingerrortip),
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPreExecute() {
            // The dialog shows only when no tree is cached; showStudents dismisses it either way.
            if (FriendsRepository.getInstance().getTreeCache(FriendsXueShengZuActivity.this) == null) {
                DialogUtil.getInstance().showProgressDialog(FriendsXueShengZuActivity.this,
                        getResources().getString(R.string.loadingtip));
            }

        }

        @Override
        protected List<Node> doInBackground(Void... params) {

            return this.loadStudents(params);
        }

        @Override
        protected void onPostExecute(List<Node> result) {
            this.showStudents(result);
        }

    }
}
