/*
 * Holds a message's chosen recipients as sets of class, group and user ids plus a combined
 * receiver set. From these it derives comma-joined id strings, display names, a send type and
 * size-limit checks. The sets are public and filled by callers, and every method here treats a
 * null set like an empty one. The limit checks read all_receiver_set or user_set directly, and
 * autoSelect depends on maxPerformNum, so the combined set must be filled before trimming. Name
 * lookups go through FriendDao and GroupDao with the application context on each call.
 */
package com.obteria.macyandlarry.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.pojo.ClassInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectInfo implements Serializable {

    //发表：发送 or 回复
    public static final int MAX_PERFORM_NUM = 100;
    //分组人数上限
    public static final int MAX_GROUP_NUM = 500;
    //通知人数上限
    public static final int MAX_NOTICE_SEND_NUM = 500;

    private static final long serialVersionUID = 1L;
    /**
     * Counted by getReceiverNum, isNoSelected and the perform and notice limits, and the only
     * source of names for getPerformSelectedName.
     */
    public Set<String> all_receiver_set; /* 收件人*/
    //班级
    public Set<String> class_set;
    //群组
    public Set<String> group_set;
    //个人
    public Set<String> user_set;
    public Set<ClassInfo> class_info;
    public int sendType = 1;

    @NonNull
    private String buildIds(Set<String> ids) {
        String idTemp = "";
        if (ids != null) {
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                sb.append(id);
                sb.append(",");
            }
            idTemp = sb.toString();
            if (!TextUtils.isEmpty(idTemp) && idTemp.lastIndexOf(",") != -1)
                idTemp = idTemp.substring(0, idTemp.length() - 1);
        }
        return idTemp;
    }

    /**
     * Null and empty count the same here, which getReceiveType and isGroup depend on.
     */
    private boolean isEmpty(Set<String> is) {
        return is == null || is.size() == 0;
    }

    /** 自动选择人数,超过100人时,取前500人为准  */
    public void autoSelect() {
        if (!maxPerformNum()) {
            return;
        }
        if (user_set == null) {
            return;
        }
        Set<String> set = new HashSet<>();
        // i starts at 1, so the loop takes ids while i <= 500, which is at most 500 of them.
        int i = 1;
        Iterator<String> it = user_set.iterator();
        while (it.hasNext() && i <= MAX_GROUP_NUM) {
            set.add(it.next());
            i++;
        }
        if(set.size()==MAX_GROUP_NUM){
            if (group_set != null) {
                group_set.clear();
            }
            user_set.clear();
            user_set.addAll(set);
        }
    }

    public String buildClassIds() {
        return buildIds(class_set);
    }

    public String buildGroupIds() {
        return buildIds(group_set);
    }


    public String buildUserIds() {
        return buildIds(user_set);
    }

    public String buildallUserIds() {
        return buildIds(all_receiver_set);
    }

    /**
     * Looks up a name for each receiver id, removes the text 的家长 from it, and joins the first 100
     * names with commas. When there are more than 100 receivers the literal 等同学 is appended, so
     * 150 receivers give 100 names followed by 等同学. A null or empty set gives "".
     */
    public String getPerformSelectedName() {
        if (all_receiver_set == null) {
            return "";
        }
        if (all_receiver_set.size() == 0) {
            return "";
        }
        List<String> names = new ArrayList<>();
        FriendDao friend = new FriendDao();
        if (all_receiver_set != null) {
            for (String id : all_receiver_set) {
                names.add(friend.getRealName2(UxinApplication.getContext(), id));
            }
        }
        StringBuilder sb = new StringBuilder();
        int size = 1;
        for (String name : names) {
            if (size > SelectInfo.MAX_PERFORM_NUM) {
                break;
            }
            sb.append(TextUtils.replace(name, new String[]{"的家长"}, new String[]{""}));
            sb.append(",");
            size++;
        }
        String ids = sb.toString();
        if (!TextUtils.isEmpty(ids) && ids.lastIndexOf(",") != -1) {
            ids = ids.substring(0, ids.length() - 1);
            if (names.size() > MAX_PERFORM_NUM) {
                ids += "等同学";
            }
        }
        return ids;
    }

    /**
     * 1代表单发，2代表群发
     *
     * @return
     */
    public int getReceiveType() {
        if (!isEmpty(user_set) && isEmpty(group_set)) {
            return 1;
        } else if (!isEmpty(group_set) && isEmpty(user_set)) {
            return 2;
        } else if (!isEmpty(group_set) && !isEmpty(user_set)) {
            return 3;
        }
        return 0;
    }

    public int getReceiverNum() {
        if (all_receiver_set == null) {
            return 0;
        }
        int len = all_receiver_set.size();
        return len;
    }

    /**
     * Returns "" when both all_receiver_set and user_set are null or empty, even if groups are
     * selected. Otherwise it lists group names first and user names after them.
     */
    public String getSelectedName() {
        if (all_receiver_set == null) {
            if (user_set == null) {
                return "";
            }
            if (user_set.size() == 0) {
                return "";
            }
        } else {
            if (all_receiver_set.size() == 0) {
                if (user_set == null) {
                    return "";
                }
                if (user_set.size() == 0) {
                    return "";
                }
            }
        }
        List<String> names = new ArrayList<>();
        GroupDao group = new GroupDao();
        if (group_set != null) {
            for (String id : group_set) {
                try {
                    // A failed group lookup is logged and skipped, so that group is missing from
                    // the result while the other names still appear.
                    names.add(group.findGroupNameById(UxinApplication.getContext(), id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        FriendDao friend = new FriendDao();
        if (user_set != null) {
            for (String id : user_set) {
                names.add(friend.getRealName2(UxinApplication.getContext(), id));
            }
        }
        // The loop appends at most five names (size 0 to 4), and "..." is added once more than two
        // names exist, so three names give "a,b,c...".
        int size = 0;
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (size > 4) {
                break;
            }
            sb.append(name);
            sb.append(",");
            size++;
        }
        String ids = sb.toString();
        if (!TextUtils.isEmpty(ids) && ids.lastIndexOf(",") != -1) {
            ids = ids.substring(0, ids.length() - 1);
            if (names.size() > 2) {
                ids += "...";
            }
        }
        return ids;
    }

    /**
     * True for any selected group or for more than one selected user; class_set and
     * all_receiver_set are not checked.
     */
    public boolean isGroup() {
        if (!isEmpty(group_set)) {
            return true;
        } else if (!isEmpty(user_set) && user_set.size() > 1) {
            return true;
        }
        return false;
    }

    public boolean isNoSelected() {
        return all_receiver_set == null || all_receiver_set.size() == 0;
    }

    public boolean isNoSelectedClass() {
        return class_set == null || class_set.size() == 0;
    }

    /**
     * 是否超过群组人数的最大限制
     *
     * @return
     */
    public boolean maxGroupNum() {
        if (user_set == null) {
            return false;
        }
        if (user_set.size() > SelectInfo.MAX_GROUP_NUM) {
            return true;
        }
        return false;
    }


    /**
     * 是否超过通知人数的最大限制
     * @return
     */
    public boolean maxNoticeSendNum(){
        if (all_receiver_set == null) {
            return false;
        }
        if (all_receiver_set.size() > SelectInfo.MAX_NOTICE_SEND_NUM) {
            return true;
        }
        return false;
    }
    /**
     * 发表：发送-回复是否超过最大限制
     *
     * @return
     */
    public boolean maxPerformNum() {
        if (all_receiver_set == null) {
            return false;
        }
        if (all_receiver_set.size() > SelectInfo.MAX_PERFORM_NUM) {
            return true;
        }
        return false;
    }
}
