/*
 * ORMLite entity for a reply row in table bjq_topic_comment, linked to its Topic through a foreign
 * key. childList is not stored; it holds replies grouped under a top-level comment. pid links a
 * reply to its parent's id, and Topic.buildTotalComment and Topic.removeChild rely on these two
 * fields. buildComment renders the comment with colored names, and equals compares id.
 */
package com.obteria.macyandlarry.entity;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 家校信息圈的回复信息
 */
@DatabaseTable(tableName = "bjq_topic_comment")
public class TopicComment {

    /**
     * Not a database column; set by callers and read by Topic.buildTotalComment, which also
     * accepts null.
     */
    public List<TopicComment> childList;
    public static final String CREATE_TIME = "createtime";
    public static final String TOPIC_ID = "topic_id";
	@DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String content;
    @DatabaseField
    public String username;
    @DatabaseField
    public String truename;
    @DatabaseField
    public String reusername;
    @DatabaseField
    public String retruename;
    @DatabaseField
    public long comseq;
    /**
     * Topic.removeChild drops comments whose pid matches a removed comment's id, and buildComment
     * treats a non-empty pid as marking a reply.
     */
    @DatabaseField
    public String pid;

    @DatabaseField
    public String resourceid;
    @DatabaseField
    public String photourl;
    @DatabaseField
    public String source;
    @DatabaseField
    public String createtime;

    @DatabaseField
    public String schoolid;
    @DatabaseField
    public String schoolname;
    @DatabaseField
    public String gradeid;
    @DatabaseField
    public String gradename;
    @DatabaseField
    public String classid;
    @DatabaseField
    public String classname;

    /**
     * foreign = true stores only the topic's id in this row.
     */
    @DatabaseField(foreign = true)
    public Topic topic;
    /**
     * Produces "truename回复retruename:content". The reply part appears only when pid and retruename
     * are both non-empty, and content is appended without color, as "null" when unset.
     */
    public void buildComment(Context ctx, TextView textView) {
        SpannableString str = new SpannableString("");
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        int start;
        int commentTextColor = ctx.getResources().getColor(R.color.bjq_comment_user);
        // 第1部分
        start = style.length();
        if (!TextUtils.isEmpty(truename)) {
            style.append(truename);
            style.setSpan(new ForegroundColorSpan(commentTextColor), start, start
                    + truename.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(retruename)) {
            // 第2部分
            style.append("回复");
            // 第3部分
            start = style.length();
            style.append(retruename);
            style.setSpan(new ForegroundColorSpan(commentTextColor), start, start
                    + retruename.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        style.append(":" + content);
        textView.setText(style);
    }


    /**
     * 根据关键id判断是否相等
     */
    @Override
    public boolean equals(Object o) {
        // A null id on this comment throws; the exception is caught and logged, and false is
        // returned. Topic.removeChild relies on this id match to remove a comment.
        try {
            if (o instanceof TopicComment) {
                TopicComment tc = (TopicComment) o;
                return id.equals(tc.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
