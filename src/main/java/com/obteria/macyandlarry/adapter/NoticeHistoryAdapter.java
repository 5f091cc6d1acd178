/*
 * Binds an expandable list in which each MessageTheme is a group and its ThemeComment entries are
 * the children, on top of a BaseCommentAdapter that is given the list view. Group rows show the
 * sender, time, text and attachment views. The read detail and the delete button appear only when
 * the signed-in user's id matches the theme's sender_id. Every tap (read state, delete, reply,
 * attachment, comment) goes to the NoticeItemListener. The listener is read when the tap happens,
 * so it may be set after binding, and taps are dropped while it is null. Groups and comments are
 * read straight from the caller's themes list.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.adapter.listener.NoticeItemListener;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.widget.comment.BaseCommentAdapter;
import com.obteria.macyandlarry.widget.comment.CommentExpandableListView;
import com.valrivel.common.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The notice board: each notice (group) with its comments (children). The sender of a notice sees
 * who read it and may delete it; everyone may comment.
 */
public class NoticeHistoryAdapter extends BaseCommentAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<MessageTheme> themes;
    /**
     * Read once in the constructor; when null nobody counts as the sender, so read details and
     * delete buttons stay hidden on every notice.
     */
    private final User user;
    /**
     * Looks up names of senders other than the current user; it is queried on every group bind.
     */
    private final FriendDao friendDao = new FriendDao();
    private NoticeItemListener itemListener;

    public NoticeHistoryAdapter(Context context, CommentExpandableListView listView, List<MessageTheme> themes) {
        super(listView);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.themes = themes;
        this.user = ProcessUtil.getUser(context);
    }

    public void setItemListener(NoticeItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public int getGroupCount() {
        return themes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A theme without a comment list has zero children instead of failing.
        List<ThemeComment> comments = themes.get(groupPosition).commentList;
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return themes.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return themes.get(groupPosition).commentList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds reports false, so ids shift when themes are
        // inserted or removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Own notices take the name from the current user with no database lookup; other names come
     * from FriendDao, and an unknown sender shows an empty name.
     */
    private String senderName(MessageTheme theme) {
        if (user != null && TextUtils.equals(user.getUserId(), theme.sender_id)) {
            return user.getRealName();
        }
        Friend friend = friendDao.getFriendByUserId(context, theme.sender_id);
        return friend == null ? "" : friend.getRealName();
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notice_theme, parent, false);
        }
        final View row = convertView;
        final MessageTheme theme = themes.get(groupPosition);
        // mine controls both the read-detail line and the delete button; the reply button is shown
        // to everyone.
        boolean mine = user != null && TextUtils.equals(user.getUserId(), theme.sender_id);
        ((TextView) ViewHolder.get(row, R.id.tv_sender)).setText(senderName(theme));
        ((TextView) ViewHolder.get(row, R.id.tv_time)).setText(theme.create_at);
        ((TextView) ViewHolder.get(row, R.id.tv_text)).setText(theme.text);
        bindMedia(row, (LinearLayout) ViewHolder.get(row, R.id.ll_media), theme.getAttach_list());

        TextView readState = ViewHolder.get(row, R.id.tv_read_state);
        // The detail is only requested for own notices; a null detail, from not being the sender
        // or from the theme itself, hides the line.
        CharSequence readDetail = mine ? theme.getReadDetail() : null;
        readState.setVisibility(readDetail == null ? View.GONE : View.VISIBLE);
        readState.setText(readDetail);
        // Listeners are reattached on every bind so a recycled row reports the theme at its
        // current position, not the one it showed before.
        readState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onReadStateClick(theme);
                }
            }
        });
        View delete = ViewHolder.get(row, R.id.btn_delete);
        delete.setVisibility(mine ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onDeleteNotice(theme);
                }
            }
        });
        // The reply tap passes the row view and group position along with the theme.
        ViewHolder.get(row, R.id.btn_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onReplyClick(row, groupPosition, theme);
                }
            }
        });
        return row;
    }

    private void bindMedia(final View row, LinearLayout media, final List<AttachDescription> attachments) {
        // Views from an earlier binding are dropped first, because the row may be recycled from
        // another notice.
        media.removeAllViews();
        if (attachments == null || attachments.isEmpty()) {
            media.setVisibility(View.GONE);
            return;
        }
        media.setVisibility(View.VISIBLE);
        // Pictures are collected first so that each picture view can carry the whole picture list
        // as its tag and report its index within it; with attachments [voice, pic A, pic B], pic B
        // gets index 1.
        final ArrayList<AttachDescription> images = new ArrayList<AttachDescription>();
        for (AttachDescription attach : attachments) {
            if (attach.isPic()) {
                images.add(attach);
            }
        }
        // Each attachment is a 64dp square, for example 96 pixels at density 1.5.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        for (final AttachDescription attach : attachments) {
            View view;
            if (attach.isAudio()) {
                ImageButton voice = new ImageButton(context);
                voice.setId(R.id.ib_send_notice_audio);
                voice.setImageResource(R.drawable.voice_play_03);
                view = voice;
            } else if (attach.isPic()) {
                ImageView image = new ImageView(context);
                image.setId(R.id.iv_send_notice_img);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setTag(images);
                String thumb = attach.getThumbImgUrl();
                // Falls back to the source image when no thumbnail URL is set.
                ImageLoader.getInstance().displayImage(TextUtils.isEmpty(thumb) ? attach.getSourseImgUrl() : thumb, image);
                view = image;
            } else {
                // Attachments that are neither audio nor a picture get no view.
                continue;
            }
            // The index depends on the kind: a picture counts among pictures only, a voice among
            // all attachments, so in the example above the voice gets 0.
            final int index = attach.isPic() ? images.indexOf(attach) : attachments.indexOf(attach);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onAttachmentClick(row, v, index, attach);
                    }
                }
            });
            media.addView(view, new LinearLayout.LayoutParams(size, size));
        }
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notice_comment, parent, false);
        }
        final View row = convertView;
        ThemeComment comment = (ThemeComment) getChild(groupPosition, childPosition);
        // The comment formats its own text into the TextView.
        comment.buildComment(context, (TextView) ViewHolder.get(row, R.id.tv_comment));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    // Reports only the row and the two positions, not the comment object.
                    itemListener.onCommentClick(row, groupPosition, childPosition);
                }
            }
        });
        return row;
    }
}
