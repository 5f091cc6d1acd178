/*
 * Feeds an expandable list of submitted homework themes, with one group per MessageTheme and one
 * child per ThemeComment in that theme's commentList. getGroupView picks a teacher or student row
 * layout and then calls the bind helpers in order: sender, text, attachment tip, attachments,
 * actions, feedback indicator and mark flag. getChildView renders each comment either as text or
 * as a voice clip. Sender and display names are looked up on an IO thread and posted back to the
 * main thread, and view tags let recycled rows drop stale results. Clicks go to the
 * CircleDataListener passed to setClickListener, so it must be set before rows are clicked.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.listener.CircleDataListener;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.ThemeLike;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.obteria.macyandlarry.util.ViewHolder;
import com.obteria.macyandlarry.widget.FixedListView;
import com.obteria.macyandlarry.widget.NineGridlayout;
import com.obteria.macyandlarry.widget.comment.BaseCommentAdapter;
import com.obteria.macyandlarry.widget.comment.CommentExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HomeworkThemeAdapter extends BaseCommentAdapter {
    private Context context;

    private LayoutInflater inflater;

    /**
     * Backing list shared with the caller. Each entry is a group, and its commentList supplies the
     * children, so commentList must be non-null for every theme that is counted or expanded.
     */
    private List<MessageTheme> themes;

    /**
     * Homework whose sender_id supplies the name students see in the excellent-work line.
     */
    private HWContent homework;

    private User user;

    private CircleDataListener clickListener;

    /**
     * Fixed once in the constructor from the logged-in user. It chooses the row layout and the
     * actions bound, so every recycled group view shares one layout.
     */
    private boolean isTeacher = false;

    /**
     * Tip view of the group row being bound right now. getGroupView reassigns it just before
     * bindAttachments, which reads it synchronously on the same thread.
     */
    private TextView hwFromPcTips;

    private ImageLoader imageLoader;

    private DisplayImageOptions imageOptions;

    private FriendDao friendDao;

    public HomeworkThemeAdapter(Context context, CommentExpandableListView listView, List<MessageTheme> themes, HWContent homework) {
        super(listView);
        this.context = context;
        this.themes = themes;
        this.homework = homework;
        user = ProcessUtil.getUser(context);
        inflater = LayoutInflater.from(context);

        isTeacher = ProcessUtil.getUser(context).isTeacher();
        friendDao = new FriendDao();
        imageLoader = ImageLoader.getInstance();
        imageOptions = ImgOptionBuilder.getThumbImgOptions();
    }

    /**
     * Student rows only. Group 0 gets the "my homework" heading and group 1 the "good works"
     * heading, and later groups hide the title so sections read as headed blocks.
     */
    private void bindSectionTitle(View convertView, int position, final MessageTheme theme) {
        try {
            TextView tvMyhomeworkTitle = (TextView) ViewHolder.get(convertView, R.id.tv_item_title);
            if (position == 0) {
                tvMyhomeworkTitle.setVisibility(View.VISIBLE);
                tvMyhomeworkTitle.setText(R.string.hw_my_homework);
            } else if (position == 1) {
                tvMyhomeworkTitle.setVisibility(View.VISIBLE);
                tvMyhomeworkTitle.setText(R.string.hw_good_works);
            } else {
                tvMyhomeworkTitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group-level clicks pass -1 as the child position, which tells the listener the click came
     * from the theme row itself and not from a comment. The captured convertView and object go
     * along so the listener can update that row.
     */
    private void bindClick(View root, final View convertView, int position, final Object obj) {
        final int groupPosition = position;
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClicked(v, convertView, groupPosition, -1, obj);
            }
        });
    }

    /**
     * The flag is always shown, and only its background changes: mark_yes when is_marking is 1,
     * otherwise mark_no.
     */
    private void bindMarkFlag(View convertView, final MessageTheme theme) {
        TextView markFlag = (TextView) ViewHolder.get(convertView, R.id.tv_new);
        markFlag.setBackgroundResource(theme.is_marking == 1 ? R.drawable.mark_yes : R.drawable.mark_no);
        markFlag.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the submitter through the local friend database off the main thread. Tagging
     * tvSender with the theme first lets onNext detect whether the row was recycled for another
     * theme before the lookup finished.
     */
    private void bindSender(View convertView, final MessageTheme theme, int position) {
        final ImageView ivHeader = (ImageView) ViewHolder.get(convertView, R.id.iv_header);
        final TextView tvSender = (TextView) ViewHolder.get(convertView, R.id.tv_sender);

        tvSender.setTag(R.id.tv_sender, theme);
        Observable.just(theme.submitter_id)
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, Friend>() {
                    @Override
                    public Friend call(String friendUserId) {
                        return friendDao.getFriendByUserId(context, friendUserId);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Friend>() {
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtil.e("处理联系人信息出错");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Friend friend) {
                        // A recycled view now carries a different theme, so writing this result
                        // would show the wrong sender.
                        if (tvSender.getTag(R.id.tv_sender) != theme) {
                            return;
                        }
                        String realName = friend.getRealName();
                        // An empty header path is passed as "" so the image loader shows its
                        // default image. Otherwise the relative path is joined to the download
                        // base URL.
                        String headerImageUrl = TextUtils.isEmpty(friend.getHeader_image_url()) ? "" :
                                UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), friend.getHeader_image_url());

                        imageLoader.displayImage(headerImageUrl, ivHeader, imageOptions);
                        // Real name is preferred, and the registered name is the fallback when it
                        // is empty.
                        if (!StringUtil.isEmpty(realName)) {
                            tvSender.setText(realName);
                        } else {
                            tvSender.setText(friend.getRegisterName());
                        }
                    }
                });
    }

    /**
     * setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to its
     * minimum size first. hasAction picks the normal or the disabled text colour.
     */
    private void setActionIcon(TextView textView, int resId, boolean hasAction) {
        Drawable icon = context.getResources().getDrawable(resId);
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        textView.setCompoundDrawables(icon, null, null, null);
        if (hasAction) {
            textView.setTextColor(context.getResources().getColor(R.color.hw_action_normal));
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.hw_action_disable));
        }
    }

    /**
     * Null-safe flag test for boxed Integer fields. A null flag counts as off, and only the exact
     * value 1 counts as on.
     */
    private boolean isFlagOn(Integer flag) {
        return flag != null && (1 == flag.intValue());
    }

    /**
     * Binds the footer of a theme row. Every role gets the time, the recommend and comment clicks
     * and the like summary; teachers also get mark and excellent actions, and students get the
     * excellent notice, the modify button and the recommend state.
     */
    private void bindThemeActions(View convertView, int position, final MessageTheme theme) {
        // 所有的用户都有推荐和评论功能
        TextView recommendAction = (TextView) ViewHolder.get(convertView, R.id.tv_recommend);
        TextView commentAction = (TextView) ViewHolder.get(convertView, R.id.tv_comment);

        TextView tvCreateTime = (TextView) ViewHolder.get(convertView, R.id.tv_createtime);
        TextView tvPiyue = (TextView) ViewHolder.get(convertView, R.id.tv_piyue);
        TextView tvPingYou = (TextView) ViewHolder.get(convertView, R.id.tv_pingyou); //学生端展示 是否被设置为优秀作业
        TextView tvLikeResult = (TextView) ViewHolder.get(convertView, R.id.tv_like_result);

        // Parses create_at with the same pattern it formats to, so the stored value is cut to
        // minute precision as "yyyy-MM-dd HH:mm".
        tvCreateTime.setText(StringUtil.getDateStrFromDate(StringUtil.getDateFromStr(theme.create_at, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm"));

        bindClick(recommendAction, convertView, position, theme);
        bindClick(commentAction, convertView, position, theme);
        // Same recycle guard as in bindSender: the async display-name result is applied only if
        // this view still belongs to this theme.
        tvPingYou.setTag(R.id.tv_pingyou, theme);
        Observable.just(theme)
                .subscribeOn(Schedulers.io())
                .map(new Func1<MessageTheme, String>() {
                    @Override
                    public String call(MessageTheme messageTheme) {
                        return getDisplayName(messageTheme);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if (tvPingYou.getTag(R.id.tv_pingyou) != theme) {
                            return;
                        }
                        // Teachers never see this line. Students see it with the name from
                        // getDisplayName only when is_excellent is 1.
                        if(!isTeacher){
                            //当老师标记为优秀时
                           if(theme.is_excellent == 1){
                               tvPingYou.setVisibility(View.VISIBLE);  //显示为优秀作业
                               tvPingYou.setText(StringUtil.getMuiltColorText(context, s, "评定本次作业为“优秀”"));
                           } else {
                               tvPingYou.setVisibility(View.GONE);
                           }
                        }
                    }
                });

        //点赞一人 或者多个人 名字用“、”连接后显示
        if (theme.likeList == null || theme.likeList.size() <= 0) {
            tvLikeResult.setVisibility(View.GONE);
        } else {
            tvLikeResult.setVisibility(View.VISIBLE);
            String user_names = "";
            for (ThemeLike like : theme.likeList) {
                // Each name is followed by the separator, and the trailing one is cut below. For
                // likes by A and B the loop builds "A、B、", and substring gives "A、B". The list is
                // non-empty here, so the string has at least one character to remove.
                user_names += like.true_name + "、";
            }
            user_names = user_names.substring(0, user_names.length() - 1);
            tvLikeResult.setText(StringUtil.getMuiltColorText(context, user_names, "给本次作业点赞"));
        }

        if (isTeacher) { // 老师身份
            //老师批阅
            TextView likeAction = (TextView) ViewHolder.get(convertView, R.id.tv_like);
            //老师评优
            TextView betterAction = (TextView) ViewHolder.get(convertView, R.id.tv_better);
            // Once marked, the mark action is disabled and shown with the pressed icon and
            // disabled colour. An unmarked theme keeps it clickable.
            likeAction.setEnabled(theme.is_marking == 0);  // 已批阅后不可再点
            if (theme.is_marking == 1) {
                setActionIcon(likeAction, R.drawable.readover_pressed, false);
                likeAction.setText("已批阅");
            } else {
                setActionIcon(likeAction, R.drawable.readover_normal, true);
                likeAction.setText("批阅");
            }

            bindClick(likeAction, convertView, position, theme);
            bindClick(betterAction, convertView, position, theme);
            // The excellent action stays bound either way, and only its icon, colour and label
            // reflect is_excellent.
            if (isFlagOn(theme.is_excellent)) {
                setActionIcon(betterAction, R.drawable.appraise_pressed, false);
                betterAction.setText("已评优");
            } else {
                setActionIcon(betterAction, R.drawable.appraise_normal, true);
                betterAction.setText("评优");
            }

        } else {  // 学生身份
            TextView btnMyModify = (TextView) ViewHolder.get(convertView, R.id.btn_modify);
            // The modify button appears only when the theme is not flagged is_come, is not yet
            // marked, and its sender_id is in the current user's friend list. In every other case
            // it is hidden.
            if (!isFlagOn(theme.is_come) && !isFlagOn(theme.is_marking) && isSenderFriend(theme)) {
                btnMyModify.setVisibility(View.VISIBLE);
                bindClick(btnMyModify, convertView, position, theme);
            } else {
                btnMyModify.setVisibility(View.GONE);
            }

            // A non-empty like id means the current user already recommended this theme, so the
            // icon shows the pressed, disabled look.
            if (!getMyLikeId(theme).isEmpty()) {
                setActionIcon(recommendAction, R.drawable.recommend_pressed, false);
            } else {
                setActionIcon(recommendAction, R.drawable.recommend_normal, true);
            }
        }
    }

    /**
     * Splits the theme's attachments into images for the nine-grid and voices for the list view.
     * Both views start hidden so a recycled row never keeps the previous theme's attachments.
     */
    private void bindAttachments(View convertView, final MessageTheme theme) {
        final NineGridlayout gridlayout = (NineGridlayout) ViewHolder.get(convertView, R.id.gv_catlist);
        final FixedListView lvVoices = (FixedListView) ViewHolder.get(convertView, R.id.lv_voice_list);
        gridlayout.setVisibility(View.GONE);
        lvVoices.setVisibility(View.GONE);
        final List<AttachDescription> attachList = theme.getAttach_list();
        if (attachList != null && attachList.size() > 0) {
            // 先发出图片列表，再发出音频列表
            Observable.create(new Observable.OnSubscribe<List<AttachDescription>>() {
                @Override
                public void call(Subscriber<? super List<AttachDescription>> subscriber) {
                    List<AttachDescription> voiceDescList = new ArrayList<AttachDescription>();
                    List<AttachDescription> imageDescList = new ArrayList<AttachDescription>();
                    boolean isVaild = false;
                    for (AttachDescription desc : attachList) {
                        if ("1001".equals(desc.type)) {  // 图片文件
                            imageDescList.add(desc);
                        } else if ("1002".equals(desc.type)) {  // 音频文件
                            voiceDescList.add(desc);
                        } else { // 其他类型
                            isVaild = true;
                        }
                        // 有其他类型的附件时显示提示
                        if (isVaild || (!imageDescList.isEmpty() && isVaild) || (!voiceDescList.isEmpty() && isVaild) || (!voiceDescList.isEmpty() && !imageDescList.isEmpty() && isVaild)) {
                            hwFromPcTips.setVisibility(View.VISIBLE);
                        } else {
                            hwFromPcTips.setVisibility(View.GONE);
                        }
                    }
                    subscriber.onNext(imageDescList);
                    subscriber.onNext(voiceDescList);
                    subscriber.onCompleted();
                }
            })
            .subscribe(new Observer<List<AttachDescription>>() {
                @Override
                public void onNext(List<AttachDescription> atchDescList) {
                    // Empty lists are skipped. A theme with only images emits an empty voice list,
                    // which leaves the voice view hidden.
                    if (atchDescList != null && atchDescList.size() > 0) {
                        if ("1001".equals(atchDescList.get(0).type)) {
                            gridlayout.setVisibility(View.VISIBLE);
                            gridlayout.setInternalClickLisener(new BaseListAdapter.OnInternalClickListener() {
                                @Override
                                public void OnInternalClick(View ve, View convertView, Integer positon, Object obj) {
                                    clickListener.onAttachClicked(ve, convertView, positon, obj);
                                }
                            });
                            gridlayout.setImagesData(atchDescList);
                        } else if ("1002".equals(atchDescList.get(0).type)) {
                            lvVoices.setVisibility(View.VISIBLE);
                            // A fresh voice adapter is built for each bind. Taps on a voice item's
                            // ll_voice_layout are forwarded to the listener as attachment clicks.
                            VoiceAttachAdapter voicesAdapter = new VoiceAttachAdapter(context, atchDescList);
                            voicesAdapter.setOnInViewClickListener(R.id.ll_voice_layout, new BaseListAdapter.OnInternalClickListener() {
                                @Override
                                public void OnInternalClick(View ve, View convertView, Integer positon, Object obj) {
                                    clickListener.onAttachClicked(ve, convertView, positon, obj);
                                }
                            });
                            lvVoices.setAdapter(voicesAdapter);
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                }

                @Override
                public void onCompleted() {
                }
            });
        } else {
            gridlayout.setVisibility(View.GONE);
            lvVoices.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the current user's friend user ids and checks whether the theme's sender_id is among
     * them. Any exception during the lookup yields false, so the modify button stays hidden.
     */
    private boolean isSenderFriend(MessageTheme theme) {
        try {
            FriendDao dao = new FriendDao();
            List<String> list = dao.getFriendUserIdList(UxinApplication.getContext(), user);
            for (String userId : list) {
                if (userId.equals(theme.sender_id)) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the IO thread from bindThemeActions. Teachers get their own real name, and students
     * get the real name of the homework sender.
     */
    private String getDisplayName(MessageTheme theme) {
        String displayName = "";
        if (isTeacher) {
            displayName = user.getRealName();
        } else {
            displayName = friendDao.getRealName2(context, homework.sender_id);
        }
        return displayName;
    }


    // 未批阅、未评优、没有点赞也没有评论时返回true
    private boolean hasNoFeedback(MessageTheme theme) {
        // Any one of the following counts as feedback: marked, excellent, at least one like, or at
        // least one comment. A null or empty list counts as none.
        return !isFlagOn(theme.is_marking) &&
                theme.is_excellent != 1 &&
                (theme.likeList == null || theme.likeList.size() <= 0)
                && (theme.commentList == null || theme.commentList.size() <= 0);    //这是作业讨论的评论数
    }

    /**
     * Returns the digid of the current user's like on this theme, or "" when the user has not
     * liked it. The first match wins.
     */
    public String getMyLikeId(MessageTheme theme) {
        String myLikeId = "";
        String myUserId = user.getUserId();
        if (theme.likeList != null && theme.likeList.size() > 0) {
            for (ThemeLike like : theme.likeList) {
                if (myUserId.equals(like.user_id)) {
                    myLikeId = like.digid;
                    break;
                }
            }
        }
        return myLikeId;
    }

    public void setClickListener(CircleDataListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With no themes there is no group to index, so null is returned. Otherwise the indices
        // must be in range for both lists.
        if (themes.isEmpty()) {
            return null;
        }
        return themes.get(groupPosition).commentList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just their positions within the group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ThemeComment comment = (ThemeComment) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_hw_comment, null);
        }

        TextView tvName = (TextView)  ViewHolder.get(convertView, R.id.tv_name);
        TextView tvVoiceName = (TextView)  ViewHolder.get(convertView, R.id.tv_voice_name);
        TextView tvContent = (TextView)  ViewHolder.get(convertView, R.id.tv_content);

        LinearLayout llContanter = (LinearLayout)  ViewHolder.get(convertView, R.id.ll_voice_contanter);
        LinearLayout llVoiceLayout = (LinearLayout)  ViewHolder.get(convertView, R.id.ll_voice_layout);
        LinearLayout llCommentLayout = (LinearLayout)  ViewHolder.get(convertView, R.id.hw_comment_layout);
        TextView  tvVoiceTime = (TextView) ViewHolder.get(convertView, R.id.tv_voice_time);

        // A reply shows as the commenter's name, then "回复", then the replied-to name. A plain
        // comment shows only the commenter's true name. A colon is appended in both cases.
        String commentUserInfo = StringUtil.isEmpty(comment.reply_true_name) ?
                comment.true_name : (comment.true_name + "回复" + comment.reply_true_name);  //这里名字要显示为真实名字
        commentUserInfo += ":";
        // A non-empty content string makes a text comment. Anything else is treated as a voice
        // comment and shows the voice container.
        if (comment.content != null && !comment.content.isEmpty()) {
            tvName.setVisibility(View.GONE);
            llContanter.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(StringUtil.getMuiltColorText(context, commentUserInfo, comment.content));
            final View itemView = convertView;
            // A plain click on the text reports the row and positions through onCommentLongClick,
            // and the listener decides what follows.
            tvContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onCommentLongClick(itemView, groupPosition, childPosition);
                    }
                }
            });
        } else {
            tvName.setVisibility(View.GONE);
            tvContent.setVisibility(View.GONE);
            llContanter.setVisibility(View.VISIBLE);
            tvVoiceName.setText(commentUserInfo);
            // Only the first attachment is used. A missing duration shows as "0", so a clip with
            // duration 12 reads "12''" and one without reads "0''".
            if (comment != null && comment.getAttach_list() != null && comment.getAttach_list().size() > 0) {
                String spaceTime = comment.getAttach_list().get(0).duration;
                if (spaceTime == null) {
                    spaceTime = "0";
                }
                tvVoiceTime.setText(spaceTime + "''");
                // Tapping the voice bubble is sent as a group-level click, with child position -1,
                // carrying the attachment itself.
                bindClick(llVoiceLayout, convertView, groupPosition, comment.getAttach_list().get(0));
                final View itemView = convertView;
                llCommentLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onCommentLongClick(itemView, groupPosition, childPosition);
                        }
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when there are no themes. Otherwise the count is the size of that theme's
        // commentList.
        if (themes.isEmpty()) {
            return 0;
        }
        return themes.get(groupPosition).commentList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (themes.isEmpty()) {
            return null;
        }
        return themes.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The only accessor that guards against a null theme list, returning no groups in that
        // case.
        if (themes != null) {
            return themes.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Like children, group ids are their positions, and hasStableIds reports them as stable.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final MessageTheme theme = (MessageTheme) getGroup(groupPosition);

        if (convertView == null) {
            // A new row is inflated only when there is nothing to recycle, picking the teacher or
            // student layout from isTeacher.
            convertView = isTeacher ? inflater.inflate(R.layout.item_hw_zyq_t, null) : inflater.inflate(R.layout.item_hw_zyq_p, null);
        }

        // 第一项隐藏分割线
        if (groupPosition == 0){
            // The first group hides its divider so the list does not open with a line.
            ViewHolder.get(convertView, R.id.view_line).setVisibility(View.INVISIBLE);
        }

        if (!isTeacher) {
            // Section titles are bound before the null check, so even an empty group still sets
            // its heading.
            bindSectionTitle(convertView, groupPosition, theme);
        }

        // Null appears only when the theme list is empty, and the bare row is returned unbound.
        if (theme == null) {
            return convertView;
        }

        bindSender(convertView, theme, groupPosition);

        TextView tvRight = (TextView)  ViewHolder.get(convertView, R.id.tv_usedtime);
        tvRight.setText("作业用时：" + theme.cost_time + "分钟");

        TextView tv_content = (TextView)  ViewHolder.get(convertView, R.id.tv_content);

        if (!StringUtil.isEmpty(theme.text)) {
            tv_content.setText(theme.text);
            tv_content.setVisibility(View.VISIBLE);
        } else {
            tv_content.setVisibility(View.GONE);
        }

        // Must be assigned before bindAttachments, which toggles this view while it walks the
        // attachments.
        hwFromPcTips = (TextView)  ViewHolder.get(convertView, R.id.id_tv_zyq_hw_fromPC_tips); //是否是电脑来设置的作业

        bindAttachments(convertView, theme);

        bindThemeActions(convertView, groupPosition, theme);

        ImageView ivRed =  (ImageView)  ViewHolder.get(convertView, R.id.iv_hw_attach);

        // The red indicator shows only once the theme has some feedback.
        if (hasNoFeedback(theme)) {  // 有批阅、评优、点赞或评论时才显示
            ivRed.setVisibility(View.GONE);
        } else {
            ivRed.setVisibility(View.VISIBLE);
        }

        bindMarkFlag(convertView, theme);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every comment row is selectable, so the list can deliver child clicks.
        return true;
    }
}
