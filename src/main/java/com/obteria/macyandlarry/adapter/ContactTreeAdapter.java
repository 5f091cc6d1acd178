/*
 * List adapter that shows a contact tree (groups, index letters and people) as one flat list with
 * check boxes. The constructor flattens the tree once into allNodes in depth-first order.
 * toggleExpand and expandToLevel then rebuild visibleNodes from that list, and refreshChildren
 * also feeds the side bar's letters. A check-box click sets the state on a node and its
 * descendants and recomputes the parent. NodeFilter swaps visibleNodes for name or pinyin matches.
 * buildSelectInfo reads the final check states to collect the chosen groups, classes and users.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.pojo.ClassInfo;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.obteria.macyandlarry.widget.SideBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContactTreeAdapter extends BaseAdapter {
    /**
     * Every non-root node in depth-first order, filled once by flattenNodes; all later rebuilds
     * and searches scan this list.
     */
    private List<Node> allNodes = new ArrayList<>();
    /**
     * Rows the ListView currently shows; getCount, getItem and getView all read from it.
     */
    private List<Node> visibleNodes = new ArrayList<>();
    /**
     * Points to the same list object as visibleNodes after each rebuild. publishResults restores
     * it when a search finds nothing.
     */
    private List<Node> unfilteredNodes;
    private LayoutInflater inflater;
    private ContactTreeAdapter self = this;
    private Filter filter;
    private Context context;

    /**
     * -1 means no icon was set; bindExpandIcon then leaves the ImageView's image untouched.
     */
    private int expandedIcon = -1;
    private int collapsedIcon = -1;
    /**
     * When true, a click cascades to the node's descendants and updates its parent; when false,
     * only the clicked node flips.
     */
    public boolean checkable = true;

    private DisplayImageOptions displayOptions;

    private ImageLoader imageLoader;

    /**
     * The root is marked expanded but is never added as a row, and every other node starts
     * unchecked.
     */
    public ContactTreeAdapter(Context context, Node root) {
        super();

        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        root.setExpanded(true);
        flattenNodes(root);
        imageLoader = ImageLoader.getInstance();
        displayOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.lxr_head);
    }

    /**
     * Side-bar letters for the expanded group, refilled on each refreshChildren.
     */
    private LinkedList<String> sortLetters = new LinkedList<>();

    /**
     * Adds the first character of a Friend's sort key only when it differs from the previous one.
     * Sort keys "AN", "AO", "BA" yield A, B, but "AN", "BA", "AX" yield A, B, A, because only
     * adjacent repeats are skipped. Returns the letter to compare against next.
     */
    private char updateSortLetter(char lastLetter, Node item) {
        char letter = lastLetter;

        Object obj = item.getData();

        if (obj instanceof Friend) {
            String sort = ((Friend) obj).getSort();
            if (!TextUtils.isEmpty(sort)) {
                char sortChar = sort.charAt(0);
                if (sortChar != lastLetter) {
                    sortLetters.add("" + sortChar);
                    letter = sortChar;
                }
            }
        }
        return letter;
    }

    /**
     * All group rows are always kept; every group except the given node is collapsed. Index and
     * person rows are kept only if their parent is the given node and it is expanded. Example:
     * groups G1, G2, with G2 expanded and holding "A" and one friend, gives rows G1, G2, A, friend
     * and returns 1. If the node is not a group, 0 is returned.
     */
    private int refreshChildren(SideBar sideBar, Node node) {
        int position = 0;

        visibleNodes.clear();
        sortLetters.clear();

        boolean isExpanded = node.isExpanded();
        char lastLetter = 0;
        for (int i = 0; i < allNodes.size(); i++) {
            Node tmpItem = allNodes.get(i);

            Object data = tmpItem.getData();
            if (tmpItem.isRoot()) {// 根节点
            } else if (data instanceof FriendGroup) {// 组节点
                // Read before this group is appended below, so the size equals this group's row
                // index.
                if (tmpItem.equals(node)) {// 要展开的组，定位
                    position = visibleNodes.size();
                } else {
                    tmpItem.setExpanded(false);// 关掉某一组的所有分组的展开
                }
            } else if (data instanceof String) {// 侧边栏索引
                if (tmpItem.getParent().equals(node) && isExpanded) {
                    visibleNodes.add(tmpItem);

                    lastLetter = updateSortLetter(lastLetter, tmpItem);
                }

                // The row was already added above, so continue skips the shared add at the end of
                // the loop.
                continue;
            } else if (data instanceof Friend) {// 人员
                if (tmpItem.getParent().equals(node) && isExpanded) {
                    visibleNodes.add(tmpItem);

                    lastLetter = updateSortLetter(lastLetter, tmpItem);
                }

                continue;
            } else {
                continue;
            }
            visibleNodes.add(tmpItem);
        }

        sideBar.setLetters(sortLetters);

        unfilteredNodes = visibleNodes;

        return position;
    }

    /**
     * The numerator counts checked Friend children; index-title children are ignored.
     */
    private void updateCountText(TextView tvRenShu, Node node) {

        List<Node> children = node.getChildren();
        int selectSize = 0;
        if (children != null && children.size() > 0) {
            int size = 0;
            for (Node childNode : children) {
                if (childNode.getData() instanceof Friend) {
                    if (Node.CheckState.ON.equals(childNode.getCheck_state())) {
                        selectSize++;
                    }
                    size++;
                }
            }

            tvRenShu.setText(selectSize + "/" + size);
        }
        // This call runs last, so the text always shows checked children over node.getRenShu(),
        // for example 2 checked of 30 gives "2/30".
        tvRenShu.setText(selectSize + "/" + node.getRenShu());
    }

    /**
     * Pre-order walk, so each group is followed by its descendants in allNodes. Every node it adds
     * is reset to OFF, and getChildren must never return null.
     */
    private void flattenNodes(Node node) {
        if (!node.isRoot()) {
            node.setCheck_state(Node.CheckState.OFF);
            visibleNodes.add(node);
            unfilteredNodes = visibleNodes;
            allNodes.add(node);
        }
        for (int i = 0; i < node.getChildren().size(); i++) {
            flattenNodes((Node) node.getChildren().get(i));
        }
    }

    /**
     * Recomputes only the direct parent of a Friend node. Index-title siblings count as checked.
     * Example: five children, one of them a title, two friends ON gives 3 < 5, so MIDDLE. All four
     * friends ON gives 5 == 5, so ON. No friend ON leaves OFF, because childrenOns is empty.
     */
    private void updateParentCheckState(Node node) {
        Node parentNode = node.getParent();
        if (node.getData() instanceof Friend && parentNode != null
                && (parentNode.getChildren() != null && parentNode
                .getChildren().size() > 0)) {

            List<Node> childrens = parentNode.getChildren();
            List<Node> childrenOns = new ArrayList<>();
            List<Node> childrenTitles = new ArrayList<>();
            for (int i = 0; i < childrens.size(); i++) {
                if (childrens.get(i).getData() instanceof String) {
                    childrenTitles.add(childrens.get(i));
                } else if (childrens.get(i).getCheck_state()
                        .equals(Node.CheckState.ON)) {
                    childrenOns.add(childrens.get(i));
                }
            }

            int onsSize = childrenOns.size();
            int itemsSize = childrens.size();
            int titleSize = childrenTitles.size();

            Node.CheckState checkState = Node.CheckState.OFF;

            onsSize += titleSize;

            if (childrenOns.size() > 0 && onsSize < itemsSize) {
                checkState = Node.CheckState.MIDDLE;
            } else if (onsSize == itemsSize) {
                checkState = Node.CheckState.ON;
            }
            parentNode.setCheck_state(checkState);
        }
    }

    /**
     * Needs a non-null parent; returns false whenever the parent's data is not a FriendGroup.
     */
    private boolean isInVirtualGroup(Node node) {
        Object obj = node.getParent().getData();
        boolean b = false;
        if (obj instanceof FriendGroup) {
            b = ((FriendGroup) obj).isVirtualGroup();
        }

        return b;
    }

    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The node comes from the tag that bindCheckBox puts on the button.
            Node node = (Node) v.getTag();

            if (checkable) {
                setCheckStateRecursive(node, toggledState(node));
            } else {
                node.setCheck_state(toggledState(node));
            }

            self.notifyDataSetChanged();
        }
    };

    /**
     * position must be a valid index into the current visibleNodes. A leaf row changes nothing and
     * returns 0. Otherwise the side bar is shown when opening and hidden when closing, the node
     * flips, and the returned row is where the group now sits, for scrolling.
     */
    public int toggleExpand(SideBar sideBar, int position) {
        Node node = (Node) visibleNodes.get(position);
        int position2 = 0;
        if (node != null && !node.isLeaf()) {
            if (sideBar != null) {
                if (!node.isExpanded()) {
                    sideBar.setVisibility(View.VISIBLE);
                } else {
                    if (node.isExpanded()) {
                        sideBar.setVisibility(View.GONE);
                    }
                }
            }

            node.setExpanded(!node.isExpanded());

            //刷新组内成员列表，返回组定位位置
            position2 = refreshChildren(sideBar, node);

            self.notifyDataSetChanged();// notify TreeView
        }
        return position2;
    }

    // 根据索引定位
    public int positionOfSection(String sectionIndexer) {
        // Scans only the visible rows and returns the first index whose String data matches, or
        // -1.
        for (int i = 0; i < getCount(); i++) {
            Object obj = visibleNodes.get(i).getData();
            if (obj instanceof String && sectionIndexer.equals((String) obj)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs a logged-in user, because selfUid is read without a null check. A FriendGroup that is
     * ON or MIDDLE adds to the class sets if it is not virtual and has a non-empty yjt_group_id.
     * Only fully ON non-virtual groups go into group_set. ON friends other than the current user
     * go into user_set and all_receiver_set, and the sets drop repeats.
     */
    public SelectInfo buildSelectInfo() {
        LogUtil.d("开始组织群组数据");
        SelectInfo selectInfo = new SelectInfo();
        Set<String> group_set = new HashSet<>();
        Set<String> user_set = new HashSet<>();
        Set<String> class_set = new HashSet<>();
        Set<ClassInfo> class_info = new HashSet<>();
        Set<String> all_receiver_set = new HashSet<>();

        int size = allNodes.size();
        String selfUid = ProcessUtil.getUser(context).getUserId();
        for (int i = 0; i < size; i++) {

            Node tmpItem = allNodes.get(i);
            Object data = tmpItem.getData();
            if (tmpItem.isRoot()) {
            } else {
                if (data instanceof String) {// 过滤索引
                } else {

                    if (Node.CheckState.OFF.equals(tmpItem.getCheck_state())) {
                    } else {
                        if (data instanceof FriendGroup) {// 班级
                            FriendGroup roles = (FriendGroup) data;
                            if (!roles.isVirtualGroup()) {//自定义分组
                                if (!TextUtils.isEmpty(roles.yjt_group_id)) {//实体班
                                    class_set.add(roles.yjt_group_id);
                                    ClassInfo bean = new ClassInfo();
                                    bean.setClassId(roles.yjt_group_id);
                                    bean.setClassName(roles.getGroupName());
                                    bean.setGradeCode(roles.getGrade_id());
                                    class_info.add(bean);
                                }
                            }
                        }
                    }

                    //如果当前节点没有被全选 或者 半选，则不会组织为完整的数据
                    if (Node.CheckState.OFF.equals(tmpItem.getCheck_state())
                            || Node.CheckState.MIDDLE.equals(tmpItem
                            .getCheck_state())) {
                    } else {// 非空即全选
                        if (data instanceof FriendGroup) {// 班级
                            FriendGroup roles = (FriendGroup) data;
                            if (!roles.isVirtualGroup()) {//自定义分组
                                group_set.add(roles.getGroupId());
                            }
                        } else if (data instanceof Friend) {// 人员
                            Friend user = (Friend) data;

                            String uid = user.getUserId();
                            // Keeps the signed-in user out of the receiver sets even when their
                            // own row is checked.
                            if (!selfUid.equals(uid)) {
                                user_set.add(uid);
                                all_receiver_set.add(uid);
                            }
                        }
                    }
                }
            }
        }

        selectInfo.group_set = group_set;
        selectInfo.class_set = class_set;
        selectInfo.class_info = class_info;
        selectInfo.user_set = user_set;
        selectInfo.all_receiver_set = all_receiver_set;
        LogUtil.d("组织群组数据完毕");
        return selectInfo;
    }


    /**
     * MIDDLE counts as checked here, so clicking a half-checked box clears it to OFF.
     */
    public Enum toggledState(Node node) {
        return node.getCheck_state().equals(Node.CheckState.OFF) ? Node.CheckState.ON
                : Node.CheckState.OFF;
    }

    /**
     * Example with toLevel 1: level-0 nodes are shown expanded, level-1 nodes are shown collapsed,
     * and deeper nodes are hidden. The side bar is not touched.
     */
    public void expandToLevel(int toLevel) {
        visibleNodes.clear();

        for (int i = 0; i < allNodes.size(); i++) {
            Node tmpItem = allNodes.get(i);

            if (tmpItem.getLevel() <= toLevel) {
                if (tmpItem.getLevel() < toLevel) {
                    tmpItem.setExpanded(true);
                } else {
                    tmpItem.setExpanded(false);
                }

                visibleNodes.add(tmpItem);
            }
        }

        unfilteredNodes = visibleNodes;

        notifyDataSetChanged();// notify TreeView
    }

    public void setIcons(int expandedResourceId, int collapsedResourceId) {
        this.expandedIcon = expandedResourceId;
        this.collapsedIcon = collapsedResourceId;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must refresh the list itself.
     */
    public void setAllCheckState(Node.CheckState checkState) {
        Iterator<Node> i = allNodes.iterator();
        while (i.hasNext()) {
            Node n = i.next();
            n.setCheck_state(checkState);
        }
    }

    protected void bindCheckBox(Node node, ImageButton cb) {
        cb.setVisibility(node.hasCheckBox() ? View.VISIBLE : View.GONE);
        cb.setTag(node);
        cb.setOnClickListener(checkClickListener);

        Enum state = node.getCheck_state();
        // Three images map OFF, MIDDLE and ON; any state other than OFF or MIDDLE shows the fully
        // checked image.
        cb.setImageResource(Node.CheckState.OFF.equals(state) ? R.drawable.check_no
                : state.equals(Node.CheckState.MIDDLE) ? R.drawable.check_ok2
                : R.drawable.check_ok);
    }

    protected void bindExpandIcon(Node node, ImageView icon) {
        if (node.isExpanded()) {
            if (expandedIcon == -1) {
                return;
            }
            icon.setImageResource(expandedIcon);
        } else {
            if (collapsedIcon == -1) {
                return;
            }
            icon.setImageResource(collapsedIcon);
        }
    }

    /**
     * Indent is level × 35 raw pixels, not dp, so a level-2 row gets 70 px left padding and 3 px
     * on the other sides.
     */
    protected void bindIndent(Node node, RelativeLayout lLItem) {
        int level = node.getLevel();
        int paddings = 3;
        int padding_left = 35;// padding px

        lLItem.setPadding(level * padding_left, paddings, paddings, paddings);
    }

    /**
     * Children are set before this node's parent is recomputed. A group click thus has its friends
     * each recompute the group, and then the group's own parent is left unchanged, because
     * updateParentCheckState only acts on Friend nodes.
     */
    public void setCheckStateRecursive(Node node, Enum newState) {
        node.setCheck_state(newState);
        for (int i = 0; i < node.getChildren().size(); i++) {
            setCheckStateRecursive((Node) node.getChildren().get(i), newState);
        }
        updateParentCheckState(node);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new NodeFilter();
        }
        return filter;
    }

    /**
     * A person listed in several groups appears once, since matches are keyed by user id and a
     * later node replaces an earlier one. Result order follows the map, not the tree.
     */
    private class NodeFilter extends Filter {
        private Map<String, Node> nodesByUserId = new ArrayMap<>();

        private boolean matchesQuery(CharSequence query, String pinyin) {
            if (!TextUtils.isEmpty(pinyin)) {
                // Only the query is upper-cased (default locale), so a sort key stored in lower
                // case never matches this test.
                return pinyin.contains(query.toString().toUpperCase(Locale.getDefault()));
            }
            return false;
        }

        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults filterResults = new FilterResults();
            List<Node> tempList = new ArrayList<>();
            // An empty query yields an empty list, which publishResults treats as "show the
            // unfiltered rows".
            if (TextUtils.isEmpty(filterString)) {
                filterResults.values = tempList;
                return filterResults;
            }

            nodesByUserId.clear();
            for (Node node : allNodes) {
                if (node.isRoot()) {
                    continue;
                }
                Object obj = node.getData();
                if (obj instanceof Friend) {
                    Friend friend = (Friend) obj;
                    // Name matching is a case-sensitive substring test and needs a non-null real
                    // name.
                    if (friend.getRealName().contains("" + filterString) || matchesQuery(filterString, friend.getSort())) {
                        nodesByUserId.put(friend.getUserId(), node);
                    }
                }
            }

            tempList.addAll(nodesByUserId.values());
            filterResults.values = tempList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A single hit is checked ON together with its descendants, and its parent group's
            // state is recomputed.
            List<Node> list = (List<Node>) results.values;
            if (list != null && list.size() > 0) {
                // a single match gets selected right away
                if (1 == list.size()) {
                    Node node = list.get(0);
                    node.setCheck_state(Node.CheckState.ON);
                    setCheckStateRecursive(node, Node.CheckState.ON);

                    list.clear();
                    list.add(node);
                }

                // visibleNodes now points at the result list while unfilteredNodes still holds the
                // full rows for restoring.
                visibleNodes = list;
            } else {
                visibleNodes = unfilteredNodes;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sys_tree_listview_item_tree,null);
        }

        ImageButton cb = (ImageButton) ViewHolder.get(convertView, R.id.chbSelect);
        RelativeLayout ll = (RelativeLayout) ViewHolder.get(convertView, R.id.line_rl);
        ImageView iv = (ImageView) ViewHolder.get(convertView, R.id.ivIcon);
        TextView tv = (TextView) ViewHolder.get(convertView, R.id.tvText);
        TextView textViewSection = (TextView) ViewHolder.get(convertView, R.id.textViewSection);
        RelativeLayout inforl = (RelativeLayout) ViewHolder.get(convertView, R.id.inforl);
        ImageView iv_exec = (ImageView) ViewHolder.get(convertView, R.id.ivExEc);
        TextView tv_select_num = (TextView) ViewHolder.get(convertView, R.id.tv_select_num);
        TextView tv_line = (TextView) ViewHolder.get(convertView, R.id.tv_line);


        // Three row kinds share one layout; each branch hides the parts the other kinds use.
        Node node = (Node) visibleNodes.get(position);
        if (node != null) {

            bindCheckBox(node, cb);

            bindExpandIcon(node, iv_exec);

            bindIndent(node, ll);

            Object obj = node.getData();
            if (obj instanceof FriendGroup) {// 分组
                FriendGroup roles = (FriendGroup) obj;

                textViewSection.setVisibility(View.GONE);
                inforl.setVisibility(View.VISIBLE);
                iv.setVisibility(View.GONE);
                iv_exec.setVisibility(View.VISIBLE);

                updateCountText(tv_select_num, node);

                String text = node.getText();
                tv.setText(text);
                int color = context.getResources().getColor(com.valrivel.common.R.color.white);
                convertView.setBackgroundColor(color);

            } else if (obj instanceof Friend) {// 人员
                textViewSection.setVisibility(View.GONE);
                inforl.setVisibility(View.VISIBLE);
                iv_exec.setVisibility(View.GONE);
                tv_select_num.setText("");
                tv.setTextSize(16f);
                iv.setVisibility(View.VISIBLE);

                Friend friend = (Friend) obj;

                String image_url = TextUtils.isEmpty(friend.getHeader_image_url()) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), friend.getHeader_image_url());

                imageLoader.displayImage(image_url, iv, displayOptions);
                friend.getType().equals(Init.getInstance().getRoleTeacher());

                String text = friend.getRealName();

                tv.setText(text);
                int color = context.getResources().getColor(com.valrivel.common.R.color.white);
                convertView.setBackgroundColor(color);

            } else if (obj instanceof String) {// 索引
                iv.setVisibility(View.GONE);
                iv_exec.setVisibility(View.GONE);
                tv.setText("");

                textViewSection.setText((String) obj);
                textViewSection.setVisibility(View.VISIBLE);

                inforl.setVisibility(View.GONE);
                int color = context.getResources().getColor(R.color.hdxx_bg_gray_1);
                convertView.setBackgroundColor(color);
            }

            // A divider shows only when the next row has the same getFriendsZhuLiuItem().type. The
            // size check keeps the last row from reading past the end, and both rows need a
            // non-null item.
            if (visibleNodes.size() > position + 1 && visibleNodes.get(position + 1).getFriendsZhuLiuItem().type == node.getFriendsZhuLiuItem().type) {
                tv_line.setVisibility(View.VISIBLE);
            } else {
                tv_line.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

}
