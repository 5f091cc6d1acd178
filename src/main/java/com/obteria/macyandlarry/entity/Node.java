/*
 * Builds the contacts tree behind the pinned contact list. Each node links up through parent and
 * down through children. Level, member count and root or leaf status are computed from those
 * links, not stored. add and setParent are separate calls, so whoever builds the tree must call
 * both, or getLevel and isRoot give wrong answers. Check state, expansion, visibility and section
 * position are per-node view state kept beside the data. friendsZhuLiuItem links the node to the
 * row that displays it.
 */
package com.obteria.macyandlarry.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the contacts tree. Its data is a FriendGroup (a group), a Friend (a contact) or the
 * String of a letter row; value is the group or user id and type the group_type or user_type.
 */
public class Node implements Cloneable {

    /**
     * Besides ON and OFF, MIDDLE gives a parent a third state between the two.
     */
    public enum CheckState {
        ON, OFF, MIDDLE
    }

    private String text;
    private String value;
    private String type;
    private String sortKey;
    private String icon;
    private String dianhua;
    private Object data;
    private Node parent;
    /**
     * Created here and replaced only in clone, so it is never null.
     */
    private List<Node> children = new ArrayList<Node>();
    /**
     * New nodes start unchecked.
     */
    private CheckState check_state = CheckState.OFF;
    private boolean hasCheckBox = true;
    private boolean expanded;
    /**
     * New nodes start hidden, and a caller must clear this flag to show them.
     */
    private boolean hidden = true;
    private boolean iskeyindex;
    private int sectionPosition;
    private int clickPos;
    private int choseRenShu;
    private FriendsZhuLiuItem friendsZhuLiuItem;

    /**
     * type, data and parent start null. Until setParent is called, the node counts as a root.
     */
    public Node(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDianhua() {
        return dianhua;
    }

    public void setDianhua(String dianhua) {
        this.dianhua = dianhua;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    /**
     * Only appends. It does not set the child's parent, so setParent must be called as well.
     * Duplicates are not checked, so adding the same node twice lists it twice.
     */
    public void add(Node child) {
        children.add(child);
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Groups (the children of the root) are level 0, their members level 1. */
    public int getLevel() {
        // Recurses up the parent chain. The root and a node directly under it both give 0, a child
        // of that node gives 0+1=1, and a node one step deeper gives 2.
        return parent == null || parent.isRoot() ? 0 : parent.getLevel() + 1;
    }

    /** Number of contacts among the children. */
    public int getRenShu() {
        // Counts direct children only, and only those whose data is a Friend. Letter rows with
        // String data and subgroups are skipped. A group with two letter rows and five contacts
        // gives 5.
        int count = 0;
        for (Node child : children) {
            if (child.getData() instanceof Friend) {
                count++;
            }
        }
        return count;
    }

    public Enum getCheck_state() {
        return check_state;
    }

    /**
     * The cast means passing any Enum other than a CheckState throws ClassCastException.
     */
    public void setCheck_state(Enum check_state) {
        this.check_state = (CheckState) check_state;
    }

    public boolean hasCheckBox() {
        return hasCheckBox;
    }

    public void setHasCheckBox(boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isIskeyindex() {
        return iskeyindex;
    }

    public void setIskeyindex(boolean iskeyindex) {
        this.iskeyindex = iskeyindex;
    }

    public int getSectionPosition() {
        return sectionPosition;
    }

    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }

    public void setClickPos(int clickPos) {
        this.clickPos = clickPos;
    }

    public void setChoseRenShu(int choseRenShu) {
        this.choseRenShu = choseRenShu;
    }

    public FriendsZhuLiuItem getFriendsZhuLiuItem() {
        return friendsZhuLiuItem;
    }

    public void setFriendsZhuLiuItem(FriendsZhuLiuItem friendsZhuLiuItem) {
        this.friendsZhuLiuItem = friendsZhuLiuItem;
    }

    /** A copy without children, so it can be hung under another parent. */
    @Override
    public Node clone() {
        try {
            // super.clone copies every field shallowly, so the copy shares parent, data and
            // friendsZhuLiuItem with the original.
            Node copy = (Node) super.clone();
            // A fresh list keeps changes to the copy's children from reaching the original, and
            // the reverse.
            copy.children = new ArrayList<Node>();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Node implements Cloneable, so super.clone cannot throw here. AssertionError marks
            // the branch as unreachable.
            throw new AssertionError(e);
        }
    }
}
