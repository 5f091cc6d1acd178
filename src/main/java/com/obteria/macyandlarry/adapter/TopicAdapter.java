/*
 * Drives an expandable list of topics in which each topic is a group and its comments and replies,
 * taken from getTotalComment, are the children. Any collapsed group is forced open from
 * getGroupView, so comments always show under their topic. Each topic row wires three actions:
 * attachment taps open the image viewer, the delete label reaches TopicDeleteListener only on the
 * current user's own topics, and the comment label opens a BJQFloatPop that reports to the
 * TopicPopActionListener. At most one pop is kept, and release closes it.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.adapter.listener.TopicDeleteListener;
import com.obteria.macyandlarry.adapter.listener.TopicPopActionListener;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicAttach;
import com.obteria.macyandlarry.entity.TopicComment;
import com.obteria.macyandlarry.entity.TopicLike;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.BJQFloatPop;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级圈话题列表：话题为组，评论（含回复）为子项
 */
public class TopicAdapter extends BaseExpandableListAdapter {
    /**
     * Kept because the image viewer, the likes line and the pop all need a Context long after
     * construction.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list this adapter feeds, held so that collapsed groups can be expanded from inside
     * getGroupView.
     */
    private ExpandableListView listView;
    private List<Topic> topics;
    private TopicPopActionListener actionListener;
    private TopicDeleteListener deleteListener;
    /**
     * Read once at construction and never refreshed, so ownership and liked checks use the user
     * known at that time.
     */
    private User user;
    /**
     * The pop opened by the most recent tap on a comment label; it is replaced on each tap.
     */
    private BJQFloatPop floatPop;

    public TopicAdapter(Context context, ExpandableListView listView, List<Topic> topics, TopicPopActionListener actionListener, TopicDeleteListener deleteListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
        this.actionListener = actionListener;
        this.deleteListener = deleteListener;
        this.user = ProcessUtil.getUser(context);
        // A null list becomes an empty one, so the count methods never meet null.
        this.topics = topics == null ? new ArrayList<Topic>() : topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics == null ? new ArrayList<Topic>() : topics;
        // The given list is used as is and the rows redraw at once.
        notifyDataSetChanged();
    }

    /** 关闭点赞评论浮窗 */
    public void release() {
        // Does nothing when no pop has been shown yet; the field is not cleared afterwards.
        if (floatPop != null) {
            floatPop.dismiss();
        }
    }

    /**
     * The topic counts as liked when any entry of plList carries the current user's real name. A
     * null plList, or a user whose real name is null, gives false.
     */
    private boolean isLiked(Topic topic) {
        if (topic.plList == null) {
            return false;
        }
        for (TopicLike like : topic.plList) {
            if (user.getRealName() != null && user.getRealName().equals(like.truename)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getGroupCount() {
        return topics.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // getTotalComment may return null, which counts as no children.
        List<TopicComment> comments = topics.get(groupPosition).getTotalComment();
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return topics.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The list views only ask for positions below getChildrenCount, so the comment list is not
        // null here.
        return topics.get(groupPosition).getTotalComment().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they shift whenever topics are added or removed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bjq_topic, parent, false);
        }
        // Expansion is posted to run after the current layout pass rather than changing the list
        // while it is binding rows. The group is then redrawn expanded and posts nothing more, so
        // a topic cannot stay collapsed.
        if (!isExpanded) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.expandGroup(groupPosition);
                }
            });
        }
        // Final copies let the click listeners below reach this row and this topic.
        final View itemView = convertView;
        final Topic topic = topics.get(groupPosition);
        ImageView ivHeader = ViewHolder.get(convertView, R.id.iv_header);
        TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
        TextView tvContent = ViewHolder.get(convertView, R.id.tv_content);
        TextView tvTime = ViewHolder.get(convertView, R.id.tv_createtime);
        TextView tvLikes = ViewHolder.get(convertView, R.id.tv_like_result);
        TextView tvDelete = ViewHolder.get(convertView, R.id.tv_delete);
        final View action = ViewHolder.get(convertView, R.id.tv_comment);
        GridView gvAttach = ViewHolder.get(convertView, R.id.gv_catlist);

        // A missing photo URL is replaced by an empty string, so the loader is never handed null.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(topic.photourl) ? "" : topic.photourl, ivHeader, ImgOptionBuilder.getThumbImgOptions());
        tvName.setText(topic.truename);
        tvContent.setText(topic.content);
        // Topics with empty content hide the content line instead of leaving a blank gap.
        tvContent.setVisibility(TextUtils.isEmpty(topic.content) ? View.GONE : View.VISIBLE);
        tvTime.setText(topic.createtime);
        // The topic fills the likes line itself from its own data.
        topic.setLikeUsers(context, tvLikes);

        final List<TopicAttach> attachs = topic.cattList;
        // A new attachment adapter is set on every bind because the row may have been recycled
        // from another topic.
        if (attachs != null && !attachs.isEmpty()) {
            gvAttach.setVisibility(View.VISIBLE);
            gvAttach.setAdapter(new TopicAttachAdapter(context, attachs));
            gvAttach.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AttachmentOpener.openImageViewer(context, 0, attachs, position);
                }
            });
        } else {
            gvAttach.setVisibility(View.GONE);
        }

        // 只能删除自己发的话题
        if (user.getRegisterName() != null && user.getRegisterName().equals(topic.username)) {
            // Reached only when the register name matches the topic's username; a null register
            // name never matches, so that user sees no delete label.
            tvDelete.setVisibility(View.VISIBLE);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // groupPosition was captured when the row was bound, so the listener gets the
                    // index the topic had at that time.
                    deleteListener.onDelete(topic, groupPosition);
                }
            });
        } else {
            // Hidden explicitly because a recycled row may have shown the label for an owned
            // topic.
            tvDelete.setVisibility(View.GONE);
        }

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any pop left from another topic before creating the new one, so no more
                // than one is ever on screen.
                release();
                // The liked state is computed at tap time, so the pop gets the current plList
                // rather than the state when the row was bound.
                floatPop = new BJQFloatPop(itemView, topic, isLiked(topic), groupPosition);
                floatPop.setFLoatPopListener(actionListener);
                floatPop.showActionWindow(v, context);
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bjq_comment, parent, false);
        }
        TopicComment comment = (TopicComment) getChild(groupPosition, childPosition);
        TextView tvContent = ViewHolder.get(convertView, R.id.tv_content);
        // A reply reads as commenter, 回复, then the replied-to name; a plain comment shows only the
        // commenter. For example, truename A with retruename B and content hi gives A回复B：hi.
        String name = TextUtils.isEmpty(comment.retruename) ? comment.truename : comment.truename + "回复" + comment.retruename;
        tvContent.setText(name + "：" + comment.content);
        return convertView;
    }

    /**
     * Grid of attachment thumbnails under one topic, created afresh each time a topic row is
     * bound.
     */
    private static class TopicAttachAdapter extends BaseListAdapter<TopicAttach> {

        TopicAttachAdapter(Context context, List<TopicAttach> data) {
            super(context, data);
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_bjq_attach, parent, false);
            }
            ImageView image = ViewHolder.get(convertView, R.id.iv_attach);
            // Only the thumb URL is loaded here; the viewer opened on tap receives the topic's
            // full attachment list.
            ImageLoader.getInstance().displayImage(((TopicAttach) getItem(position)).thumb, image, ImgOptionBuilder.getThumbImgOptions());
            return convertView;
        }
    }
}
