/*
 * Reads FriendDao and GroupDao to build Node trees: group trees per tree type, a flat address
 * book, the members of one group, and search results. The single instance keeps one TreeCache
 * keyed by a signature made of the user id and each contact table's row count and highest rowid.
 * Each synchronized method that reaches currentCache replaces the cache when that signature
 * changes. getNodeTree and loadRootNode store trees in the cache and getTreeCache only reads it.
 * getGroupMembers and search never touch the cache and build new nodes on every call.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.FriendsZhuLiuItem;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the contact trees of the Friends screens from the contact tables. A root's children are
 * group nodes; a group's members come as contact nodes, each letter preceded by a letter node.
 * Built trees are kept until the contact tables or the user change, so the screens' expand and
 * check states survive a reload.
 */
public class FriendsRepository {
    /** Every group the user sees. */
    public static final int TYPE_ALL_GROUPS = 8196;
    /** Class groups, listing parents. */
    public static final int TYPE_PARENT_GROUPS = 8197;
    /** Class groups (and for teachers the all-teachers group), listing teachers. */
    public static final int TYPE_TEACHER_GROUPS = 8199;
    /** Class groups, listing students. */
    public static final int TYPE_STUDENT_GROUPS = 8201;

    /**
     * queryMembers treats this group id as a teacher group even when the group type is not "TG".
     */
    private static final String ALL_TEACHERS_GROUP_ID = "-2";

    /**
     * Created once, when the class loads; the synchronized methods lock on it, and that lock
     * guards cache.
     */
    private static FriendsRepository instance = new FriendsRepository();

    /**
     * Null at start and after clearCache; currentCache replaces it whenever the signature differs.
     */
    private TreeCache cache;

    public static FriendsRepository getInstance() {
        return instance;
    }

    /**
     * The trees built for one state of the contact tables.
     */
    public static class TreeCache {
        private final String signature;
        /**
         * Group trees keyed by tree type; only the four TYPE_ constants are ever stored here.
         */
        private final Map<Integer, Node> trees = new HashMap<Integer, Node>();
        /**
         * Set by loadRootNode; null means no address book has been built for this signature.
         */
        private Node allNode;

        TreeCache(String signature) {
            this.signature = signature;
        }

        /** The root of loadRootNode: one child holding every contact, A to Z. */
        public Node getAllNode() {
            return allNode;
        }
    }

    /**
     * Drops the built trees, so the next call builds them from the tables again.
     */
    public synchronized void clearCache() {
        // The next currentCache call then starts an empty TreeCache, even if the signature has not
        // changed.
        cache = null;
    }

    /**
     * Null until loadRootNode has run for the current contacts.
     */
    public synchronized TreeCache getTreeCache(Context context) {
        // currentCache may swap in a new, empty cache when the contacts have changed, so the
        // result is null until loadRootNode runs again.
        TreeCache current = currentCache(context);
        return current.allNode == null ? null : current;
    }

    /**
     * Root whose children are the groups of the given tree type. Any other type (a message type
     * of the receiver picker) gives a new tree whose groups have no members yet.
     */
    public synchronized Node getNodeTree(Context context, int type) {
        if (type != TYPE_ALL_GROUPS && type != TYPE_PARENT_GROUPS
                && type != TYPE_TEACHER_GROUPS && type != TYPE_STUDENT_GROUPS) {
            // Picker types are built again on every call and never cached, so each call gives a
            // new tree with fresh state.
            return buildGroupTree(context, type, false);
        }
        TreeCache current = currentCache(context);
        Node root = current.trees.get(type);
        // The first request of a type under this signature builds the tree with members. Later
        // calls return the same root, so its expand and check states are kept.
        if (root == null) {
            root = buildGroupTree(context, type, true);
            current.trees.put(type, root);
        }
        return root;
    }

    /**
     * A node (not in any tree) whose children are the group's members of userType, with a letter
     * node before each new initial. An empty userType takes the role the group lists by default:
     * parents of a teacher's class group, students of a parent's class group, teachers otherwise.
     */
    public Node getGroupMembers(Context context, String groupValue, String groupType, String userType) {
        Node container = new Node(groupValue, groupValue);
        container.setType(groupType);
        container.setHidden(false);
        String lastKey = null;
        for (Friend friend : queryMembers(context, groupValue, groupType, userType)) {
            Node contact = toContactNode(friend);
            // A letter node starts a block whenever the initial differs from the previous
            // contact's. Members sorted A, A, B get letters A and B, while an unsorted order A, B,
            // A would get three letters.
            if (!contact.getSortKey().equals(lastKey)) {
                lastKey = contact.getSortKey();
                Node letter = new Node(lastKey, lastKey);
                letter.setData(lastKey);
                letter.setIskeyindex(true);
                letter.setHidden(false);
                letter.setHasCheckBox(false);
                letter.setFriendsZhuLiuItem(newItem(FriendsZhuLiuItem.TYPE_LETTER, letter));
                letter.setParent(container);
                container.add(letter);
            }
            contact.setParent(container);
            container.add(contact);
        }
        return container;
    }

    /**
     * Contacts whose real name, register name or pinyin contains key; an empty userType matches
     * every role.
     */
    public Node search(Context context, String key, String userType) {
        Node container = new Node(key, key);
        container.setHidden(false);
        // A null key becomes "" and contains rejects an empty key, so a null or empty key matches
        // nothing. Names are matched with the key as typed, and the pinyin with its upper case:
        // "zh" is matched against "ZH".
        String upperKey = key == null ? "" : key.toUpperCase(Locale.getDefault());
        String selfId = currentUserId(context);
        for (Friend friend : new FriendDao().getAllFriends(context)) {
            // The signed-in user is never listed. With no user, selfId is "", so only a contact
            // with an empty id is skipped.
            if (selfId.equals(friend.getUserId())) {
                continue;
            }
            // An empty userType keeps every role.
            if (!TextUtils.isEmpty(userType) && !userType.equals(friend.getType())) {
                continue;
            }
            if (contains(friend.getRealName(), key) || contains(friend.getRegisterName(), key)
                    || contains(friend.getSort(), upperKey)) {
                Node contact = toContactNode(friend);
                contact.setHidden(false);
                contact.setParent(container);
                container.add(contact);
            }
        }
        return container;
    }

    /**
     * Builds (and keeps) the address book: a root with one child holding every contact but the
     * user, sorted by pinyin.
     */
    public synchronized Node loadRootNode(Context context) {
        TreeCache current = currentCache(context);
        // The address book is rebuilt on every call, even when one is cached; the new root
        // replaces it.
        Node root = new Node("", "");
        Node all = new Node("", "");
        all.setType("");
        all.setHidden(false);
        all.setFriendsZhuLiuItem(newItem(FriendsZhuLiuItem.TYPE_GROUP, all));
        all.setParent(root);
        root.add(all);
        String selfId = currentUserId(context);
        for (Friend friend : new FriendDao().getAllFriends(context)) {
            if (selfId.equals(friend.getUserId())) {
                continue;
            }
            Node contact = toContactNode(friend);
            contact.setParent(all);
            all.add(contact);
        }
        // Once stored, getTreeCache returns this cache until the signature changes.
        current.allNode = root;
        return root;
    }

    private Node buildGroupTree(Context context, int type, boolean withMembers) {
        // The root's value is the tree type as text, for example "8197".
        Node root = new Node("", String.valueOf(type));
        root.setExpanded(true);
        for (FriendGroup group : queryGroups(context, type)) {
            Node groupNode = new Node(group.getGroupName(), StringUtil.getNotNullStr(group.getGroupId()));
            groupNode.setType(StringUtil.getNotNullStr(group.getUserType()));
            groupNode.setData(group);
            groupNode.setIcon(group.getHeaderImageUrl());
            groupNode.setFriendsZhuLiuItem(newItem(FriendsZhuLiuItem.TYPE_GROUP, groupNode));
            groupNode.setParent(root);
            root.add(groupNode);
            if (withMembers) {
                // Members are chosen by the tree's role. For TYPE_ALL_GROUPS, memberRoleOfTree
                // gives "", so each group falls back to its default role.
                for (Friend friend : queryMembers(context, groupNode.getValue(), groupNode.getType(),
                        memberRoleOfTree(type))) {
                    Node contact = toContactNode(friend);
                    contact.setParent(groupNode);
                    groupNode.add(contact);
                }
            }
        }
        return root;
    }

    private String memberRoleOfTree(int type) {
        switch (type) {
            case TYPE_PARENT_GROUPS:
                return Init.getInstance().getRoleParent();
            case TYPE_TEACHER_GROUPS:
                return Init.getInstance().getRoleTeacher();
            case TYPE_STUDENT_GROUPS:
                return Init.getInstance().getRoleStudent();
            default:
                // An empty role lets queryMembers pick the role from the group and the user.
                return "";
        }
    }

    private List<FriendGroup> queryGroups(Context context, int type) {
        GroupDao groupDao = new GroupDao();
        // TYPE_ALL_GROUPS and every picker type list all displayable groups; the other three types
        // list only groups of type "GG".
        if (type != TYPE_PARENT_GROUPS && type != TYPE_TEACHER_GROUPS && type != TYPE_STUDENT_GROUPS) {
            return groupDao.queryAllGroupsForDisplay(context);
        }
        List<FriendGroup> groups = new ArrayList<FriendGroup>();
        // A teacher gets the teacher group first, ahead of the "GG" groups; anyone else gets no
        // such group.
        if (type == TYPE_TEACHER_GROUPS && isTeacher(context)) {
            groups.add(groupDao.createTeacherGroup(context));
        }
        // Grade and class ids are cast to int, so "10" sorts after "9" instead of before "2".
        Group<Group> classGroups = groupDao.queryGroups(context, " where " + GroupDao.GROUP_TYPE
                + "='GG' order by cast(gradeid as int), cast(classid as int)");
        if (classGroups != null) {
            groups.addAll(groupDao.convertToFriendGroups(classGroups, ""));
        }
        return groups;
    }

    private List<Friend> queryMembers(Context context, String groupId, String groupType, String userType) {
        String role = userType;
        if (TextUtils.isEmpty(role)) {
            // With an empty role, a teacher gets parents for a "GG" group and teachers for any
            // other group. Anyone else gets teachers for group "-2" or a "TG" group, and students
            // for any other group.
            boolean teacherGroup = ALL_TEACHERS_GROUP_ID.equals(groupId) || "TG".equals(groupType);
            if (isTeacher(context)) {
                role = "GG".equals(groupType) ? Init.getInstance().getRoleParent() : Init.getInstance().getRoleTeacher();
            } else {
                role = teacherGroup ? Init.getInstance().getRoleTeacher() : Init.getInstance().getRoleStudent();
            }
        }
        return new FriendDao().getGroupFriends(context, groupId, StringUtil.getNotNullStr(groupType), role);
    }

    private Node toContactNode(Friend friend) {
        Node contact = new Node(friend.getRealName(), friend.getUserId());
        contact.setType(StringUtil.getNotNullStr(friend.getType()));
        contact.setData(friend);
        contact.setSortKey(initialOf(friend.getSort()));
        contact.setDianhua(friend.getMobile());
        // An empty image path leaves the icon unset; otherwise the path is joined to the download
        // base URL.
        if (!TextUtils.isEmpty(friend.getHeader_image_url())) {
            contact.setIcon(UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), friend.getHeader_image_url()));
        }
        contact.setFriendsZhuLiuItem(newItem(FriendsZhuLiuItem.TYPE_CONTACT, contact));
        return contact;
    }

    private FriendsZhuLiuItem newItem(int type, Node node) {
        FriendsZhuLiuItem item = new FriendsZhuLiuItem();
        item.setType(type);
        item.setNode(node);
        item.setText(node.getText());
        return item;
    }

    /** "A" to "Z" from the pinyin's first letter, "#" for anything else. */
    private String initialOf(String sort) {
        if (!TextUtils.isEmpty(sort)) {
            // For example, "zhang" gives "Z", while "1abc", "" or null gives "#".
            char c = Character.toUpperCase(sort.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                return String.valueOf(c);
            }
        }
        return "#";
    }

    private TreeCache currentCache(Context context) {
        String signature = signature(context);
        // On the first call or a changed signature, every tree built under the old cache is
        // dropped.
        if (cache == null || !cache.signature.equals(signature)) {
            cache = new TreeCache(signature);
        }
        return cache;
    }

    /** Changes whenever a contact row is added, replaced or removed, or the user changes. */
    private String signature(Context context) {
        StringBuilder sb = new StringBuilder(currentUserId(context));
        AppDatabase db = AppDatabase.getInstance(context);
        for (String table : new String[]{FriendDao.TABLE_NAME, GroupDao.TABLE_NAME, GroupFriendDao.TABLE_NAME}) {
            List<ArrayMap> rows = db.sqlQueryObjectList("select count(*) as n, max(rowid) as m from " + table);
            if (!rows.isEmpty()) {
                // For example, user u1 with tables of 120, 5 and 300 rows, whose highest rowids
                // are 130, 5 and 310, gives "u1|120,130|5,5|300,310".
                sb.append('|').append(rows.get(0).get("n")).append(',').append(rows.get(0).get("m"));
            }
        }
        return sb.toString();
    }

    private boolean isTeacher(Context context) {
        User user = ProcessUtil.getUser(context);
        // No signed-in user counts as not a teacher.
        return user != null && Init.getInstance().getRoleTeacher().equals(user.getType());
    }

    private String currentUserId(Context context) {
        User user = ProcessUtil.getUser(context);
        return user == null ? "" : StringUtil.getNotNullStr(user.getUserId());
    }

    private static boolean contains(String text, String key) {
        // Null text or an empty key gives false.
        return text != null && !TextUtils.isEmpty(key) && text.contains(key);
    }
}
