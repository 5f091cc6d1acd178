package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obteria.macyandlarry.business.FriendNameService;
import com.obteria.macyandlarry.business.MessageSender;
import com.obteria.macyandlarry.business.chat.AtPersonFormatter;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.business.event.TopicListener;
import com.obteria.macyandlarry.database.AppNewStateDao;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.database.SchoolMessageLogDao;
import com.obteria.macyandlarry.entity.ContentDetail;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageLatestZhuliuItem;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * Description:会话列表适配器
 */
public class MessageListAdapter2 extends BaseListAdapter<Message> implements TopicListener, PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Runs parallel to the message list. The entry at each position decides whether the row is a
     * pinned section header (type 1) or a conversation row. It must be at least as long as the
     * list, in the same order.
     */
    private List<MessageLatestZhuliuItem> itemTypes;
    private Context context;
    private MessageDao messageDao;
    private FriendDao friendDao;
    private FriendNameService friendNameService;
    private GroupDao groupDao;
    private Topic currentTopic;
    private AbsListView listView;
    private User currentUser;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultOptions;
    private DisplayImageOptions singleChatOptions;
    private DisplayImageOptions groupChatOptions;
    private DisplayImageOptions homeworkOptions;
    private DisplayImageOptions notifyOptions;
    private DisplayImageOptions noticeOptions;
    private DisplayImageOptions teacherOptions;
    private DisplayImageOptions scoreOptions;
    private DisplayImageOptions alertOptions;
    private DisplayImageOptions recommendOptions;
    private DisplayImageOptions topicOptions;
    private DisplayImageOptions schoolOptions;
    private DisplayImageOptions feedbackOptions;
    private DisplayImageOptions leaveOptions;
    private LayoutInflater inflater;

    /**
     * Builds one placeholder option set per conversation kind up front, so bindView only picks
     * one. Needs a logged-in user: currentUser is dereferenced below. The leave icon follows the
     * user's role as it was at construction.
     */
    public MessageListAdapter2(Context context, List<Message> messageList) {
        super(context, messageList);
        inflater=LayoutInflater.from(context);
        messageDao = new MessageDao();
        friendDao = new FriendDao();
        friendNameService = new FriendNameService();
        groupDao = new GroupDao();
        currentUser = ProcessUtil.getUser(context);
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        singleChatOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.icon_single_chat);
        groupChatOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.icon_group_chat);
        homeworkOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.zuoye);
        notifyOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_xxzx);
        noticeOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_xxzx);
        teacherOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_xxzx);
        scoreOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_cjxx);
        alertOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_tz2);
        recommendOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.ico_teacher_recommend); //设置老师推荐图像
        topicOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_bjq);
        schoolOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_xxh);
        feedbackOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_cpfk);
        feedbackOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.hdxx_cpfk);
        //设置请假和批准的头像
        leaveOptions = ImgOptionBuilder.getHeaderOptions(currentUser.isTeacher() ? R.drawable.hdxx_pj : R.drawable.hdxx_qj);
    }

    /**
     * Builds the one-line grey preview for a chat row. Returns null when message is null or when
     * anything inside throws.
     */
    private SpannableString buildSummary(Context context, Message message, String realname) {
        String summary = "";
        SpannableString result = null;
        if (message != null) {
            try {
                String content = message.content;
                // 显示好友分享文本，只显示title或subject
                try {
                    // Only the first detail is used. An empty list throws inside this try, so the
                    // raw content is kept.
                    List<Message.Detail> details = message.parseDetailList();
                    if (details != null) {
                        Message.Detail detail = details.get(0);
                        if (detail != null) {
                            String title = StringUtil.getNotNullStr(detail.getTitle());
                            if (!title.equals("")) {
                                content = "好友推荐：" + detail.getTitle();
                            } else {
                                String subject = StringUtil.getNotNullStr(detail.getSubject());
                                if (!subject.equals("")) {
                                    content = detail.getSubject();
                                }
                            }

                        }

                    }
                } catch (Exception e) {
                    // 解析失败时保留原文
                }
                // Types other than 1 to 4 leave the summary empty unless the draft rule below
                // applies.
                if (1 == message.message_type) {
                    // 文本消息
                    summary = content;
                } else if (2 == message.message_type) {
                    // 图片消息
                    summary = "[图片]";
                } else if (3 == message.message_type) {
                    // 语音消息
                    summary = "[语音]";
                } else if (4 == message.message_type) {
                    // 多媒体消息
                    summary = "[多媒体]";
                }
                // Draft state overrides the type placeholder and always shows the raw content, so
                // an image draft reads "[草稿]" plus content instead of "[图片]".
                if (4 == message.send_state) {
                    //草稿状态
                    summary = "[草稿]" + content;
                }
                // An atStr of exactly one space suppresses the prefix, so only group messages with
                // a non-empty sender name get the at-text and "name:". realname must be non-null,
                // or the whole summary is lost to the outer catch.
                String atStr = "";
                if (message.getGroup_id() != null) {
                    atStr = new AtPersonFormatter().getAtText(message.group_id + "at_person");
                } else {
                    atStr = " ";
                }
                if (!realname.equals("") && !atStr.equals(" ")) {
                    summary = atStr + realname + ":" + summary;
                }
                result = new SpannableString(summary);
                if (4 == message.send_state) {
                    //草稿状态
                    int len = summary.indexOf(":");
                    result.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.scm_black_2)), 0, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    result.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.scm_black_2)), len + 5, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    result.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.scm_black_2)), 0, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
            }

        }
        return result;
    }

    /**
     * Returns the "content" field of a JSON object string, or an empty string when the input does
     * not parse or has no such key.
     */
    private String extractContent(String content) {
        // 拆出json中的正文内容
        String mostrealContent = "";
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("content")) {
                mostrealContent = json.getString("content");
            }
        } catch (Exception e) {

        }
        return mostrealContent;
    }

    /**
     * Shows a bare dot, not a number: any positive count gives a visible badge with no text, and
     * zero or less hides it.
     */
    private void setBadgeCount(int count, TextView textView) {
        if (count > 0) {
            textView.setVisibility(View.VISIBLE);
            //原点
            textView.setText("");
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * 对不同状态的提示做出回应 请查看noticePop的背景图片就能了解了
     */
    private void setBadgeBackground(View textView, int type) {
        // Types 10016, 10 and 1008 get red_point2; every other type gets red_point1. It runs on
        // every bind, because recycled views keep the previous row's background.
        boolean square = (type == 10016 || type == 10 || type == 1008);
        textView.setBackgroundResource(square ? R.drawable.red_point2 : R.drawable.red_point1);

    }

    /**
     * Stores the class-circle row's badge and preview views on the list, so onTopicChanged can update
     * them without a rebind. Does nothing until setListView has been called. The tags point at
     * whichever views last bound a 10016 row.
     */
    private void setPopTags(ViewHolder2 viewHolder) {

        if (listView != null) {
            listView.setTag(R.id.tag_bjq_num, viewHolder.noticePop);
            listView.setTag(R.id.tag_bjq_content, viewHolder.chatView);
        }
    }

    /**
     * Topic callback that updates the stored class-circle views in place. Needs setListView and a
     * prior bind of the 10016 row. Without a stored preview view, the badge is hidden.
     */
    @Override
    public void onTopicChanged(Topic topic) {
        // 班级圈的数据更新
        if (listView != null) {
            if (topic != null) {
                TextView ctv = (TextView) listView.getTag(R.id.tag_bjq_content);
                TextView tv = (TextView) listView.getTag(R.id.tag_bjq_num);
                if (tv != null) {
                    if (ctv != null) {
                        bindTopic(topic, ctv, tv);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Also keeps the topic, so a later rebind of the row shows it instead of the empty-state tip.
     */
    private void bindTopic(Topic topic, TextView ctv, TextView tv) {
        ctv.setText(formatTopicText(topic));
        // isnet drives a dot with no text, not a count.
        if (topic.isnet) {
            tv.setVisibility(View.VISIBLE);
            tv.setText("");
        } else {
            tv.setVisibility(View.GONE);
        }
        currentTopic = topic;
    }

    private SpannableString highlightText(String text) {
        SpannableString sp = new SpannableString(text);
        // 设置高亮样式一
        sp.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * Must be called for onTopicChanged and the class-circle view tags to take effect.
     */
    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    /**
     * HTML is filtered from the content only, not from the name.
     */
    @NonNull
    private String formatTopicText(Topic topic) {
        return topic.truename + ":" + StringUtil.filterHtml(topic.content);
    }

    /**
     * Must be set before the list draws, with the same length and order as the message list.
     * bindView indexes it by position; getItemViewType falls back to 0 when it cannot.
     */
    public void setItemTypes(List<MessageLatestZhuliuItem> itemTypes) {
        this.itemTypes = itemTypes;
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        try {
            Message item = (Message) getItem(position);
            ViewHolder2 viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder2();
                // Section holders only get textSection and leave the chat fields null. The type-1
                // early return below must stay ahead of any access to chat views.
                if(itemTypes.get(position).type==1){
                    convertView = inflater.inflate(R.layout.pinned_section_layout, parent, false);
                }else {
                    convertView = inflater.inflate(R.layout.item_chatlist, parent, false);
                    viewHolder.headerImage = (SimpleDraweeView) convertView.findViewById(R.id.header);
                    viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.chatView = (TextView) convertView.findViewById(R.id.chat);
                    viewHolder.timeView = (TextView) convertView.findViewById(com.valrivel.common.R.id.time);
                    viewHolder.noticePop = (TextView) convertView.findViewById(R.id.notice_pop);
                }
                viewHolder.textSection = (TextView) convertView.findViewById(R.id.textViewSection);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder2) convertView.getTag();
            }
            if(itemTypes.get(position).type==1){
                viewHolder.textSection.setVisibility(View.GONE);
                return convertView;
            }
            // Visibility is reset on every bind, because recycled views may still carry GONE from
            // a school row or a hidden badge.
            viewHolder.textSection.setVisibility(View.GONE);
            viewHolder.chatView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.timeView.setVisibility(View.VISIBLE);
            viewHolder.headerImage.setVisibility(View.VISIBLE);
            // The unread text is set first. Later branches may overwrite the badge (the type 10
            // dot, the class-circle dot). Any failure hides it.
            try {
                setBadgeBackground(viewHolder.noticePop, item.message_type);
                String numStr = new MessageSender().getUnreadNum(context, messageDao, item);
                if (TextUtils.isEmpty(numStr)) {
                    viewHolder.noticePop.setVisibility(View.GONE);
                } else {
                    viewHolder.noticePop.setVisibility(View.VISIBLE);
                    viewHolder.noticePop.setText(numStr);
                }
            } catch (Exception e) {
                viewHolder.noticePop.setVisibility(View.GONE);
                e.printStackTrace();
            }
            try {
                // Types passing isAboveBasic are dispatched by message_type, and each branch
                // returns early. Any other such type falls through to the sender-name row at the
                // end of this block.
                if (MessageTypeUtil.isAboveBasic("" + item.message_type)) {
                    String timeStr = StringUtil.getDateStrFromDate(StringUtil.getDateFromStr(item.created_at, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
                    viewHolder.timeView.setText(timeStr);

                    //按message_type区分：11是教师推荐，6,12,13,7,8,18归入消息中心，其余类型单独处理
                    Friend f = friendDao.getFriendByUserId(context, item.sender_id);
                    String realName = "";
                    if (f != null) {
                        realName = f.getRealName();
                    }
                    // Only used by rows 5 and 11 when a sender name is known; without a name those
                    // rows show the raw content.
                    String mostRealContent = extractContent(item.content);
                    if (item.message_type == 5) {
                        viewHolder.nameView.setText(MessageTypeUtil.getTypeTitle(5));
                        if (realName.equals("")) {
                            viewHolder.chatView.setText(StringUtil.getNotNullStr(item.content));
                        } else {
                            viewHolder.chatView.setText(realName + ":" + mostRealContent);
                        }

                        imageLoader.displayImage(null, viewHolder.headerImage, teacherOptions);
                        return convertView;
                    } else if (item.message_type == 11) {
                        viewHolder.nameView.setText("教师推荐");
                        if (realName.equals("")) {
                            viewHolder.chatView.setText(StringUtil.getNotNullStr(item.content));
                        } else {
                            viewHolder.chatView.setText(realName + ":" + mostRealContent);
                        }
                        imageLoader.displayImage(null, viewHolder.headerImage, recommendOptions);
                        return convertView;
                    } else if (item.message_type == 6 || item.message_type == 12 || item.message_type == 13 || item.message_type == 7 || item.message_type == 8 || item.message_type == 18) {
                        viewHolder.nameView.setText(item.message_type == 12 ? "通知" : "提醒");
                        viewHolder.nameView.setText("消息中心");
                        imageLoader.displayImage(null, viewHolder.headerImage, notifyOptions);
                        String text = item.content;

                        try {
                            JSONObject jsonObject = new JSONObject(text);
                            if (jsonObject.has("json_text")) {
                                JSONObject jsb = new JSONObject(jsonObject.getString("json_text"));
                                if (jsb.has("content")) {
                                    text = jsb.getString("content");
                                    if (text.equals("")) {
                                        String urlstr = StringUtil.getNotNullStr(jsb.getString("url"));
                                        if (urlstr.trim().length() > 0) {
                                            text = "[附件]";
                                        }
                                    }
                                } else {
                                    text = jsonObject.getString("content");
                                }
                            } else if (jsonObject.has("content")) {
                                text = jsonObject.getString("content");
                                if (text.equals("")) {
                                    String urlstr = StringUtil.getNotNullStr(jsonObject.getString("url"));
                                    if (urlstr.trim().length() > 0) {
                                        text = "[附件]";
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String Content = StringUtil.filterHtml(text);

                        if (realName.equals("")) {
                            viewHolder.chatView.setText(Content);
                        } else {
                            viewHolder.chatView.setText(realName + ":" + Content);
                        }
                        return convertView;
                    } else if (item.message_type == 10016) {
                        // This row's views are registered for onTopicChanged before binding, so later
                        // topic updates reach them.
                        setPopTags(viewHolder);
                        viewHolder.nameView.setText(R.string.banjiquan);
                        if (currentTopic == null) {
                            // 没有数据
                            viewHolder.chatView.setText(R.string.tips_bjq);
                        } else {
                            bindTopic(currentTopic, viewHolder.chatView, viewHolder.noticePop);
                        }
                        imageLoader.displayImage(null, viewHolder.headerImage, topicOptions);
                        return convertView;
                    } else if (item.message_type == 17) {
                        // 学校号
                        viewHolder.nameView.setText(R.string.xuexiaohao);
                        SchoolMessageLogDao schoolMessageLogDao = new SchoolMessageLogDao();
                        String content = schoolMessageLogDao.getLatestTitle(context);
                        // getLatestTitle must return non-null. An empty title hides the preview;
                        // the visibility reset above restores it on the next bind.
                        if (content.equals("")) {
                            // 没有数据
                            viewHolder.chatView.setVisibility(View.GONE);
                        } else {
                            viewHolder.chatView.setText(content);
                        }
                        imageLoader.displayImage(null, viewHolder.headerImage, schoolOptions);
                        return convertView;
                    } else if (item.message_type == 22) {
                        // 不需要单独处理
                        return convertView;
                    } else if (item.message_type == MessageTypeUtil.getDefaultType()) {
                        // 会话列表默认项
                        viewHolder.nameView.setText(item.content);
                        viewHolder.chatView.setText("点击查看最新成绩");
                        imageLoader.displayImage(null, viewHolder.headerImage, scoreOptions);
                        return convertView;
                    } else if (item.message_type == 10) {
                        viewHolder.nameView.setText(item.content);
                        viewHolder.chatView.setText(R.string.tips_tongzhi);
                        AppNewStateDao dao = new AppNewStateDao(context);
                        int count = dao.getCodeByType(10);
                        setBadgeCount(count, viewHolder.noticePop);
                        imageLoader.displayImage(null, viewHolder.headerImage, alertOptions);
                        return convertView;
                    } else if (item.message_type == 20) {
                        // For non-students, only the visibility reset and time are applied; name,
                        // preview and icon are not set here.
                        if (!currentUser.isStudent()) {
                            return convertView;
                        }
                        //测评反馈
                        imageLoader.displayImage(null, viewHolder.headerImage, feedbackOptions);
                        viewHolder.nameView.setText("测评反馈");
                        ContentDetail detail = item.getContentDetail();
                        if (detail != null) {
                            viewHolder.chatView.setText(detail.content);
                        } else {
                            viewHolder.chatView.setText(item.content);
                        }
                        return convertView;
                    } else if (item.message_type == 19) {
                        //批假或请假
                        imageLoader.displayImage(null, viewHolder.headerImage, leaveOptions);
                        if (currentUser.isTeacher()) {
                            viewHolder.nameView.setText("批假");
                            viewHolder.chatView.setText("点击查看最新批假信息");
                        } else {
                            viewHolder.nameView.setText("请假");
                            viewHolder.chatView.setText("点击查看请假信息");
                        }
                        return convertView;
                    }
                    // Any remaining type that passes isAboveBasic: titled by sender name with the
                    // single-chat placeholder, and the preview is not set.
                    viewHolder.nameView.setText(realName);
                    imageLoader.displayImage(null, viewHolder.headerImage, singleChatOptions);
                } else {
                    // A group_id that parseInt reads as zero or less marks a one-to-one chat.
                    if (StringUtil.parseInt(item.group_id) <= 0) {
                        String timeStr = StringUtil.getDateStrFromDate(StringUtil.getDateFromStr(item.created_at, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
                        viewHolder.timeView.setText(timeStr);
                        if (item == null) return convertView;
                        // is_come 0 means sent by this user: name and avatar come from the
                        // receiver, and the preview is prefixed with "我". For 1, they come from
                        // the sender with no prefix, since buildSummary skips an empty name. Other
                        // values leave name, avatar and preview unset.
                        if (item.is_come != null && item.is_come == 0) {
                            Friend friend = friendNameService.getFriend(context, item.receiver_id);
                            String realname = "消息";
                            if (friend != null) {
                                realname = friend.getRealName();
                            }
                            String header_image_url = TextUtils.isEmpty(friend.getHeader_image_url()) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), friend.getHeader_image_url());
                            viewHolder.headerImage.setImageURI(header_image_url);
                            viewHolder.nameView.setText(realname);
                            viewHolder.chatView.setText(buildSummary(convertView.getContext(), item, "我"));
                        } else if (item.is_come != null && item.is_come == 1) {
                            Friend f1 = friendDao.getFriendByUserId(context, item.sender_id);
                            String realname_ = "消息";
                            if (f1 != null) {
                                if (f1.getType().equals(Init.getInstance().getRoleTeacher())) {
                                    realname_ = f1.getRealName();
                                } else {
                                    realname_ = f1.getRealName();
                                }
                            }
                            String header_image_url = TextUtils.isEmpty(f1.getHeader_image_url()) ? "" : Init.getInstance().getDownLoadBaseUrl() + f1.getHeader_image_url();
                            imageLoader.displayImage(header_image_url, viewHolder.headerImage, singleChatOptions);
                            viewHolder.nameView.setText(realname_);
                            viewHolder.chatView.setText(buildSummary(convertView.getContext(), item, ""));
                        }
                    } else {
                        //组消息列表
                        if (item == null) return convertView;
                        String timeStr = StringUtil.getDateStrFromDate(StringUtil.getDateFromStr(item.created_at, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
                        viewHolder.timeView.setText(timeStr);
                        // Falls back to "消息" when the group name is unknown.
                        String groupname = this.groupDao.findGroupNameById(context, item.group_id);
                        if (groupname == null) {
                            viewHolder.nameView.setText("消息");
                        } else {
                            viewHolder.nameView.setText(groupname);
                        }
                        // Group rows show the current user's avatar, read fresh on each bind.
                        User user = ProcessUtil.getUser(context);
                        if (user != null && !TextUtils.isEmpty(user.getHeader_image_url())) {
                            viewHolder.headerImage.setImageURI(UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), user.getHeader_image_url()));
                        }
                        String realname = friendNameService.getRealName(context, item.sender_id);
                        // is_come must be non-null here. Any non-zero value counts as received and
                        // gets the sender's name as prefix.
                        if (!item.is_come.equals(0)) {
                            viewHolder.chatView.setText(buildSummary(convertView.getContext(), item, realname));
                        } else {
                            viewHolder.chatView.setText(buildSummary(convertView.getContext(), item, "我"));
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Ids are positions, so they change whenever the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder2 {
        SimpleDraweeView headerImage;
        TextView nameView;
        TextView chatView;
        TextView timeView;
        TextView noticePop;
        TextView textSection;
    }

    /**
     * Must exceed every type stored in itemTypes (so 0 to 2), as ListView recycling requires each
     * view type to be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Falls back to type 0 when itemTypes is missing or shorter than the list, logging the
     * position and both sizes.
     */
    @Override
    public int getItemViewType(int position) {
        int type=0;
        try {
            type = itemTypes.get(position).type;
        } catch (Exception e) {
            LogUtil.e("position"+position);
            LogUtil.e("group size="+mList.size());
            LogUtil.e("itemTypeList size="+itemTypes.size());
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Only section header rows (type 1) stick to the top.
     */
    @Override
    public boolean isItemViewTypePinned(int i) {
        return i==1;
    }
}
