/*
 * ORMLite entity for a topic row in table bjq_topic, with lazily loaded comment and like
 * collections and in-memory lists used for display. Comments arrive in commList as top-level
 * items, each with a childList. buildTotalComment flattens them into totalComments, which
 * getTotalComment, removeChild and setTotalComment then read or change. Likes are held in plList,
 * and setLikeUsers turns them into a colored "已点赞" line. Topics sort by their createtime string
 * and compare equal by id.
 */
package com.obteria.macyandlarry.entity;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  家校交互圈的话题条目
 * 
 */
@DatabaseTable(tableName = "bjq_topic")
public class Topic implements Comparable {

    public boolean isnet;
    public boolean empty;

    public static final String CLASS_ID = "classid";
    public static final String CREATE_TIME = "createtime";
    public static final String ID = "id";
    public static final String USER_NAME = "username";
    @DatabaseField
    public String attachListJson;
    /**
     * Primary key in the table, and the value that equals and TopicInfo.updateStatus match on.
     */
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String username;
    @DatabaseField
    public String truename;
    @DatabaseField
    public String classid;
    @DatabaseField
    public String classname;
    @DatabaseField
    public String schoolid;
    @DatabaseField
    public String schoolname;
    public String dataJson;

    @DatabaseField
    public String content;
    @DatabaseField
    public String photourl;

    public List<TopicAttach> cattList;
    /**
     * eager = false means ORMLite loads these rows only when the collection is iterated.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<TopicComment> dbComments;
    @ForeignCollectionField(eager = false)
    public ForeignCollection<TopicLike> dbLikes;

    @DatabaseField
    public String createtime;
    @DatabaseField
    public int likenum;
    @DatabaseField
    public int replynum;
    @DatabaseField
    public int readnum;
    public BJQAttach bjqAttach;

    /**
     * Flat view of comments and their replies. It is replaced by buildTotalComment and
     * setTotalComment and edited in place by removeChild and TopicInfo.updateStatus.
     */
    private List<TopicComment> totalComments =new ArrayList<>();
    public List<TopicLike> plList = new ArrayList<>();
    public List<TopicComment> commList ;


    /**
     * Lists up to ten likers, starting from the end of plList and moving backwards, joined by 、.
     * It then appends 已点赞, or ...等N个人已点赞 when plList has more than ten entries. With 12 likes it
     * shows entries 11 down to 2, followed by ...等12个人已点赞.
     */
    private SpannableStringBuilder addClickablePart(Context ctx) {
        StringBuilder sb = new StringBuilder();
        int len = plList.size();
        int newSize = 10;
        if (len > newSize) {
            len = newSize;
        }
        for (int i = 0; i < len; i++) {
            int index = plList.size() - 1 - i;
            sb.append(plList.get(index).truename + "、");
        }
        // Cuts off the trailing 、 left by the loop; with no names, str stays "".
        int index = sb.lastIndexOf("、");
        String str = "";
        if (!TextUtils.isEmpty(sb.toString()) && index != -1) {
            str = sb.substring(0, index).toString();
        }

        SpannableStringBuilder style = new SpannableStringBuilder("");
        style.append(str);
        if (plList.size() > 10) {
            style.append("...等" + plList.size() + "个人已点赞");
        } else {
            style.append("已点赞");
        }
        int start = 0;
        int commentTextColor = ctx.getResources()
                .getColor(R.color.bjq_comment_user);
        // 仅点赞人名部分着色
        style.setSpan(new ForegroundColorSpan(commentTextColor), start,
                start + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return style;
    }

    /**
     * Adds each top-level comment followed by its direct children, so A (with children a1, a2) and
     * then B gives A, a1, a2, B. Children of children are not added. A null commList is first
     * replaced with an empty list.
     */
    public void buildTotalComment() {
        totalComments =new ArrayList<>();
        if (null == commList) {
            commList = new ArrayList<>();
        }
        for (TopicComment ele : commList) {
            totalComments.add(ele);
            if (ele.childList == null) {
                continue;
            }
            for (TopicComment child : ele.childList) {
                totalComments.add(child);
            }
        }
    }

    @Override
    public int compareTo(Object another) {
        try {
            if (another instanceof Topic) {
                Topic oth = (Topic) another;
                // Compares createtime strings character by character, so the order follows time
                // only when both values share the same fixed-width format. A non-Topic argument or
                // a null createtime gives -1.
                return createtime.compareTo(oth.createtime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 通过ID判断
     */
    @Override
    public boolean equals(Object o) {
        try {
            if (o instanceof Topic) {
                Topic tp = (Topic) o;
                // A null id on this topic throws; the exception is caught and logged, and false is
                // returned.
                return id.equals(tp.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /** 获得完整的评论结构 */
    public List<TopicComment> getTotalComment() {
        return totalComments;
    }

    /**
     * 移除当前主贴(ele)及其下的所有孩子节点
     * @param ele
     */
    public void removeChild(TopicComment ele) {
        // Removes ele by equals on id, then every remaining comment whose pid equals ele.id.
        // Comments whose pid points to one of those removed children are kept. The removals go
        // through the iterator so the list can change during the loop.
        totalComments.remove(ele);
        Iterator<TopicComment> it = totalComments.iterator();
        while(it.hasNext()){
            TopicComment dst = it.next();
            if(!TextUtils.isEmpty(dst.pid)) {
                if (dst.pid.equals(ele.id)) {
                    it.remove();
                }
            }
        }
    }

    public void setLikeUsers(Context ctx, TextView tv) {
        // The line is shown only when likenum is positive and plList has entries; otherwise the
        // view is hidden and its text cleared so no earlier text remains.
        if (likenum > 0 && plList != null
                && !plList.isEmpty()) {
            tv.setVisibility(View.VISIBLE);
            tv.setFocusable(false);
            tv.setLongClickable(false);
            tv.setText(addClickablePart(ctx),
                    TextView.BufferType.SPANNABLE);
        } else {
            tv.setVisibility(View.GONE);
            tv.setText("");
        }
    }

    /**
     * Replaces the reference, so later edits made here act on the caller's list.
     */
    public void setTotalComment(List<TopicComment> total){
        totalComments = total;
    }
}
