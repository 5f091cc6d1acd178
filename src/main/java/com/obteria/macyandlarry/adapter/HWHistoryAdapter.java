/*
 * Renders each homework record as a history row, with layout and wording that depend on two
 * things: whether the signed-in user is a teacher (read once in the constructor) and the record's
 * message type, where types 16 and 18 get a question count, a validity line and their own status
 * rules. bindView reuses or inflates the row and fills in the time, subject icon, text, validity
 * date, attachment grids, status line and button states through the private text and span
 * builders. It sets the status icon last. Clicks on the buttons, the content area and attachments
 * are all forwarded to the HWHistoryListener given at construction, and the attachment handlers
 * call it without a null check.
 */
package com.obteria.macyandlarry.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.listener.HWHistoryListener;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.SubjectHelper;
import com.obteria.macyandlarry.util.ViewHolder;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HWHistoryAdapter extends BaseListAdapter<HWContent> {
    /**
     * Used only in student mode, to look up the sender's real name for the time line.
     */
    private FriendDao userDao;
    private LayoutInflater inflater;
    /**
     * Set once from the current user in the constructor, and every teacher/student branch in the
     * builders and bindView reads this flag, so a role change needs a new adapter.
     */
    private boolean isTeacher = false;
    private HWHistoryListener listener;

    public HWHistoryAdapter(Context context, List<HWContent> bookInfos, HWHistoryListener l) {
        super(context, bookInfos);
        inflater = LayoutInflater.from(context);
        this.listener = l;
        this.isTeacher = ProcessUtil.getUser(context).isTeacher();
        userDao = new FriendDao();
    }

    /**
     * Splits the value by 60 into a 分 part and a 秒 remainder and leaves out any zero part: 125
     * gives " 用时:2分5秒", 60 gives " 用时:1分", 5 gives " 用时:5秒", and 0 or any negative value gives an
     * empty string.
     */
    private String formatCostTime(int minutes) {
        String str = " 用时:";
        try {
            int min = minutes / 60;
            int sec = minutes % 60;
            if (min > 0) {
                str = " 用时:" + min + "分";
            }
            if (sec > 0) {
                str += sec + "秒";
            }
            if (min > 0 || sec > 0) {
                return str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds plain text "已提交:submitted/total", so 3 of 40 reads "已提交:3/40"; for types 18 and 16
     * the total is getTotal_numInClass, for other types getTotal_num.
     */
    private String getSubmitStatus(HWContent item) {
        String value = "已提交:" + StringUtil.getNotNullStr(item.getSubmit_num()) + "/" + StringUtil.getNotNullStr(item.getMessage_type() == 18 || item.getMessage_type() == 16 ? item.getTotal_numInClass() : item.getTotal_num());
        return value;
    }

    /**
     * Returns "试题N道" only when the string parses to a positive count, so "5" gives "试题5道", while
     * zero, a negative value or any exception gives an empty string.
     */
    private String getQuestionCountText(String str) {
        try {
            if (StringUtil.parseInt(str) > 0) {
                String text = "试题" + StringUtil.getNotNullStr(str) + "道";
                return text;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Teachers see a marked or unmarked icon. Students see the expired icon when a submitted item
     * has is_correct 2, the submitted icon otherwise, and the not-submitted icon before
     * submission. The badge is made visible on every bind.
     */
    private void setMarkIcon(View view, HWContent item) {
        TextView tvnewpop = (TextView) ViewHolder.get(view, R.id.tv_new_pop);
        int imgRes = 0;
        if (isTeacher) {
            imgRes = item.isMarked() ? R.drawable.mark_yes : R.drawable.mark_no;
        } else {
            if (item.isSubmit()) {
                imgRes = item.is_correct == 2 ? R.drawable.zy_expired : R.drawable.submit_yes;
            } else {
                imgRes = R.drawable.submit_no;
            }
        }
        tvnewpop.setBackgroundResource(imgRes);
        tvnewpop.setVisibility(View.VISIBLE);
    }

    /**
     * Colours only the submitted count. "已提交:" is four characters, so for 3 of 40 the text
     * "已提交:3/40" is black over 0..4, green over 4..5 and black over 5..11. Unlike getSubmitStatus,
     * it uses getTotal_num whatever the message type.
     */
    private SpannableString buildSubmitSpan(HWContent item) {
        String label = "已提交:";
        int labelEnd = label.length();
        String submitNum = StringUtil.getNotNullStr(item.getSubmit_num());
        int numEnd = labelEnd + submitNum.length();
        String desc = label + submitNum + "/" + StringUtil.getNotNullStr(item.getTotal_num());
        SpannableString span = new SpannableString(desc);
        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, labelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#4d9b7a")), labelEnd, numEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        span.setSpan(new ForegroundColorSpan(Color.BLACK), numEnd, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * Shows "平均用时:N分钟" with N in blue. The label is five characters, so a cost of 25 gives blue
     * over 5..7 in an 11-character string. Returns null if building the span throws.
     */
    private SpannableString buildAvgTimeSpan(HWContent item) {
        SpannableString span = null;
        try {
            String label = "平均用时:";
            int labelEnd = label.length();
            String minStr;
            // A cost time of 0 is displayed as 60 rather than 0.
            if (item.getCost_time() == 0) {
                minStr = "60";
            } else {
                minStr = Integer.toString(item.getCost_time());
            }
            int numEnd = labelEnd + minStr.length();
            String desc = label + minStr + "分钟";
            span = new SpannableString(desc);
            span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, labelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.BLUE), labelEnd, numEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.setSpan(new ForegroundColorSpan(Color.BLACK), numEnd, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return span;
    }

    /**
     * Parses create_at and formats it back with the same "yyyy-MM-dd HH:mm" pattern; in student
     * mode the sender's real name, when found, is put in front with a space. Any exception, from
     * the parse or the name lookup, gives an empty string.
     */
    private String getSendTimeText(HWContent item) {
        String sendTime = "";
        String strSendTime = "";
        try {
            strSendTime = item.create_at;
            sendTime = StringUtil.getDateStrFromDate(StringUtil.getDateFromStr(strSendTime, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
            if (!isTeacher) {
                String senderName = userDao.getRealName2(mContext, item.getSender_id());
                if (!StringUtil.isEmpty(senderName)) {
                    sendTime = senderName + " " + sendTime;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendTime = "";
        }
        return sendTime;
    }

    /**
     * Starts with the teacher review line and a newline, adds "已评优  " only for type 9 whose theme
     * has is_excellent 1, then appends the submit count. String concatenation uses only the span's
     * text, so the result carries none of buildSubmitSpan's colours.
     */
    private String getReviewStatusText(HWContent item) {
        String value = null;
        if (item.isMarked()) {
            value = "老师已批阅\n";
        } else {
            value = "老师未批阅\n";
        }
        if (item.getMessage_type() == 9 && item.messageTheme != null && StringUtil.parseInt(item.messageTheme.is_excellent) == 1) {
            value += "已评优  ";
        }
        SpannableString span = buildSubmitSpan(item);
        return value + span;
    }

    /**
     * Returns null when there is no theme, or when the theme has neither a red flower nor any
     * like.
     */
    private SpannableString buildPraiseSpan(HWContent item) {
        SpannableString praiseSpan = null;
        if (item.messageTheme != null) {
            int flower = item.messageTheme.is_red_flower;
            int praiseCount = 0;
            if (item.messageTheme.likeList != null) {
                praiseCount = item.messageTheme.likeList.size();
            }
            if (flower == 1 || praiseCount > 0) {
                // With a flower and 3 likes the text is "已收获1朵红花,3个赞", coloured black 0..3, red
                // 3..4, black 4..8 and red 8..11. With likes only it is "已收获3个赞" and the flower
                // spans are skipped because flowerEnd stays 0. With a flower only, the text ends
                // in the comma.
                String value = "" + "已收获";
                int len = value.length();
                String flowerUnit = "", praiseUnit = "";
                int flowerEnd = 0, praiseEnd = 0;
                if (flower == 1) {
                    value += "1";
                    flowerEnd = value.length();
                    flowerUnit += "朵红花";
                    value += flowerUnit + ",";
                }
                int praiseStart = value.length();
                if (praiseCount > 0) {
                    value += praiseCount;
                    praiseEnd = value.length();
                    praiseUnit += "个赞";
                    value += praiseUnit;
                }
                praiseSpan = new SpannableString(value);
                praiseSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (flowerEnd > 0) {
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.RED), len, flowerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.BLACK), flowerEnd, praiseStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (praiseEnd > 0) {
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.RED), praiseStart, praiseEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    praiseSpan.setSpan(new ForegroundColorSpan(Color.RED), praiseEnd, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return praiseSpan;
    }

    @SuppressLint("InflateParams")
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // item is final so that the click listeners below capture this row's record; they are set
        // again on every bind because rows are recycled.
        final HWContent item = getItem(position);
        View tempView;
        // A recycled row keeps the visibility and text from its previous item, which is why each
        // branch below sets both the shown and the hidden case.
        if (convertView == null) {
            tempView = inflater.inflate(R.layout.item_hw_history, null);
        } else {
            tempView = convertView;
        }
        TextView tvTitle = ViewHolder.get(tempView, R.id.tv_item_title);
        TextView tvTime = ViewHolder.get(tempView, R.id.tv_time);
        ImageView tvHeader = ViewHolder.get(tempView, R.id.tv_header);
        TextView tvContent = ViewHolder.get(tempView, R.id.tv_content);
        TextView tvContentTip = ViewHolder.get(tempView, R.id.tv_contenttip);
        FixedGridView attachView = ViewHolder.get(tempView, R.id.gv_catlist);
        FixedGridView voiceAttachView = ViewHolder.get(tempView, R.id.gv_catlist_voice);
        TextView tvViewResult = ViewHolder.get(tempView, R.id.btn_accept);
        TextView tvReply = ViewHolder.get(tempView, R.id.btn_reply);
        TextView tvStatistics = ViewHolder.get(tempView, R.id.tv_statistics);
        TextView tvAvgTime = ViewHolder.get(tempView, R.id.tv_average_time);
        TextView tvEndTime = ViewHolder.get(tempView, R.id.id_tv_hw_endTime);
        TextView tvFromPCTip = ViewHolder.get(tempView, R.id.id_tv_hw_fromPC_tips);
        RelativeLayout rlContent = ViewHolder.get(tempView, R.id.rl_content);

        attachView.setOnClickBlankListener(new FixedGridView.OnBlankClickListener() {
            @Override
            public boolean onClickBlank(int pos) {
                return false;
            }
        });
        voiceAttachView.setOnClickBlankListener(new FixedGridView.OnBlankClickListener() {
            @Override
            public boolean onClickBlank(int pos) {
                return false;
            }
        });


        // Types 18 and 16 show a question count taken from group_id, where the literal string
        // "null" counts as absent, and a validity line formatted from send_info_json. Both are
        // hidden for other types.
        if(item.getMessage_type() == 18 || item.getMessage_type() == 16){
            ViewHolder.get(tempView, R.id.tv_statistics).setVisibility(View.VISIBLE);
            ViewHolder.get(tempView, R.id.tv_average_time).setVisibility(View.GONE);
            String crate_time = item.send_info_json;
            if (!TextUtils.isEmpty(crate_time)) {
                crate_time = StringUtil.getDateStrFromDate(StringUtil.getDateFromStr(crate_time, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm");
            }
            String title = item.getGroup_id();
            if(!TextUtils.isEmpty(title) && !title.equals("null")){
                title = getQuestionCountText(title);
                tvContentTip.setVisibility(View.VISIBLE);
                tvContentTip.setText(title);
            }else{
                tvContentTip.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(crate_time)) {
                tvEndTime.setVisibility(View.VISIBLE);
                tvEndTime.setText("作业有效期：" + crate_time);
            } else {
                tvEndTime.setVisibility(View.GONE);
            }
        }else{
            ViewHolder.get(tempView, R.id.tv_statistics).setVisibility(View.VISIBLE);
            ViewHolder.get(tempView, R.id.tv_average_time).setVisibility(View.GONE);
            tvContentTip.setVisibility(View.GONE);
            tvEndTime.setVisibility(View.GONE);
        }
        tvTime.setText(getSendTimeText(item));

        // Only a positive resource id is applied, so a row whose subject yields no icon keeps
        // whatever icon the recycled view last showed.
        int headerRes = SubjectHelper.getColor(item.getSubject());
        if (headerRes > 0) {
            tvHeader.setImageResource(headerRes);
        }

        String text = item.getText();
        if (!StringUtil.isEmpty(text)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(text);
        } else {
            tvContent.setVisibility(View.GONE);
        }

        // This can overwrite the validity line set above. When the extension map is null,
        // tvEndTime keeps the state set above for this item, and a parse failure is only logged.
        try {
            Map<String,String> maps = item.getExtensionList();
            if (maps != null) {
                String crate_time = maps.get("endTime");
                if (!TextUtils.isEmpty(crate_time)) {
                    // A quoted value has its first and last characters removed before it is parsed
                    // as a long, so a quoted and a bare number give the same date.
                    if(crate_time.startsWith("\"")){
                        crate_time = crate_time.substring(1, crate_time.length()-1);
                    }
                    tvEndTime.setVisibility(View.VISIBLE);
                    tvEndTime.setText("作业有效期："+ DateUtil.getCurDateOther(Long.parseLong(crate_time)));
                } else {
                    tvEndTime.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(" HWHistoryAdapter--get endTime error!");
        }


        //附件
        List<AttachDescription> attachments = item.getAttach_list();
        // Attachments are sorted into pictures, audio and everything else. Any attachment that is
        // neither picture nor audio sets isFromPC, which is never reset in the loop, so the PC tip
        // ends up visible exactly when at least one such attachment exists.
        if (attachments != null && attachments.size() > 0) {
            List<AttachDescription> pics = new ArrayList<>();
            List<AttachDescription> audios = new ArrayList<>();
            boolean isFromPC = false;
            for(AttachDescription atta : attachments){
                if (atta.isPic()) {
                    pics.add(atta);
                } else if (atta.isAudio()) {
                    audios.add(atta);
                }else{
                    isFromPC = true;
                }
                if(isFromPC){
                    tvFromPCTip.setVisibility(View.VISIBLE);
                }else if(!pics.isEmpty() && isFromPC){
                    tvFromPCTip.setVisibility(View.VISIBLE);
                }else if(!audios.isEmpty() && isFromPC){
                    tvFromPCTip.setVisibility(View.VISIBLE);
                }else if(!pics.isEmpty() && !audios.isEmpty() && isFromPC){
                    tvFromPCTip.setVisibility(View.VISIBLE);
                }else{
                    tvFromPCTip.setVisibility(View.GONE);
                }

            }
            if (pics != null && pics.size() > 0) {
                attachView.setVisibility(View.VISIBLE);
                AttachmentAdapter picAdapter = new AttachmentAdapter(mContext, pics);
                // The whole picture list is put on the clicked view's tag before forwarding, so
                // the listener can reach the sibling pictures as well as the one clicked.
                picAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, new OnInternalClickListener() {
                    @Override
                    public void OnInternalClick(View v, View view, Integer position, Object val) {
                        v.setTag(pics);
                        listener.onAttachClicked(v, view, position, val);
                    }
                });
                attachView.setAdapter(picAdapter);
            } else {
                attachView.setVisibility(View.GONE);
            }

            if (audios != null && audios.size() > 0) {
                voiceAttachView.setVisibility(View.VISIBLE);
                VoiceAttachAdapter voiceAdapter = new VoiceAttachAdapter(mContext, audios);
                voiceAdapter.setOnInViewClickListener(R.id.ll_voice_layout, new OnInternalClickListener() {
                    @Override
                    public void OnInternalClick(View v, View view, Integer position, Object val) {
                        listener.onAttachClicked(v, view, position, val);
                    }
                });
                voiceAttachView.setAdapter(voiceAdapter);
            } else {
                voiceAttachView.setVisibility(View.GONE);
            }
        } else {
            // Hides all three attachment views so a recycled row does not show a previous item's
            // grids or tip.
            attachView.setVisibility(View.GONE);
            voiceAttachView.setVisibility(View.GONE);
            tvFromPCTip.setVisibility(View.GONE);

        }
        // Teachers see the coloured submit count. Once submit_num reaches total_num, the
        // view-result button is hidden and the average time is shown instead.
        if (isTeacher) {
            SpannableString span = buildSubmitSpan(item);

            tvStatistics.setText(span);
            tvReply.setText(R.string.hw_goto_correct);
            if (item.submit_num >= item.total_num) {
                tvViewResult.setVisibility(View.GONE);
                tvAvgTime.setVisibility(View.VISIBLE);
                SpannableString spanAvg = buildAvgTimeSpan(item);
                tvAvgTime.setText(spanAvg);
            } else {
                tvAvgTime.setVisibility(View.GONE);
                tvViewResult.setVisibility(View.VISIBLE);
            }
        } else {
            // For types 18 and 16 a submitted item shows " 已过期" when is_correct is 2, otherwise
            // the submit count for type 16 or the time spent for type 18. An unsubmitted type 18
            // with is_submit 2 also shows " 已过期", and anything else shows the submit count. Other
            // types show the coloured count while is_submit is 0 and the review text after that.
            CharSequence status = "";
            if(item.getMessage_type() == 18 || item.getMessage_type() == 16){
                tvViewResult.setVisibility(View.GONE);
                if(item.is_submit==1){
                    if(item.is_correct==2){
                        status = "" + " 已过期";
                    }else if(item.getMessage_type() != 18){
                        status = getSubmitStatus(item);
                    }else{
                        status = formatCostTime(item.cost_time);
                    }
                }else if(item.is_submit==2 && item.getMessage_type() == 18){
                    status = " 已过期";
                }else{
                    status = getSubmitStatus(item);
                }
            }else {
                tvViewResult.setVisibility(View.GONE);
                if (item.is_submit==0) {
                    tvAvgTime.setVisibility(View.GONE);
                    status = buildSubmitSpan(item);
                } else {
                    tvAvgTime.setVisibility(View.GONE);
                    status = getReviewStatusText(item);
                }
            }


            tvStatistics.setText(status);
        }

        // For teachers, is_correct 1 switches the reply button to its watching label and enables
        // both buttons. Otherwise reply is disabled while there are no submissions, and
        // view-result is disabled once submit_num equals total_num; for 0 of 40, reply is off and
        // view-result is on.
        if (isTeacher) {
            if(item.getIs_correct()==1){
                tvReply.setText(R.string.hw_goto_watch);
                tvReply.setEnabled(true);
                tvViewResult.setEnabled(true);
            }else{
                tvReply.setText(R.string.hw_goto_correct);
                if(item.getSubmit_num()==0){
                    tvReply.setEnabled(false);
                }else{
                    tvReply.setEnabled(true);
                }
                if(item.getSubmit_num()!=item.getTotal_num()){
                    tvViewResult.setEnabled(true);
                }else{
                    tvViewResult.setEnabled(false);
                }
            }
        } else {
            // Students get the check label once they have submitted and the post label before.
            int replyRes = item.isSubmit() ? R.string.hw_check : R.string.hw_post;
            tvReply.setText(replyRes);
        }

        tvViewResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.viewHomework(item);
                }
            }
        });
        // The reply button and the content area both open the item through onItemClick.
        tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
        rlContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });

        //作业状态按钮
        setMarkIcon(tempView, item);

        return tempView;
    }
}
