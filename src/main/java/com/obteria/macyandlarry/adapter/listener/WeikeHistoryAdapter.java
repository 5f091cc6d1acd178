/*
 * Renders each homework content item as a list row with sender, time, subject icon, text and two
 * action buttons, weike and xunlian. The buttons' labels, icons and enabled state come from the
 * item's is_correct, is_submit and is_all_post flags. Sender names are looked up through FriendDao
 * on every bind. Taps on the two buttons go to the WeikeHistoryListener given at construction,
 * together with the row's item.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.SubjectHelper;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;

import java.util.Date;
import java.util.List;

public class WeikeHistoryAdapter extends BaseListAdapter<HWContent> {
    private FriendDao friendDao;
    private TextView textView;
    private LayoutInflater inflater;
    private Context context;
    /**
     * May be null; button taps are then ignored.
     */
    private WeikeHistoryListener listener;

    public WeikeHistoryAdapter(Context context, List<HWContent> items, WeikeHistoryListener listener) {
        super(context, items);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        friendDao = new FriendDao();
        this.context = context;
    }


    /**
     * Parses create_at with the pattern "yyyy-MM-dd HH:mm" and formats it back with the same
     * pattern. It returns the sender's real name, a space and the time, or the time alone when no
     * name is found; any exception, such as an unparsable time, yields an empty string.
     */
    private String formatTimeAndSender(HWContent content) {
        String lastTime = "";
        try {
            Date date = StringUtil.getDateFromStr(content.create_at , "yyyy-MM-dd HH:mm");
            lastTime = StringUtil.getDateStrFromDate(date, "yyyy-MM-dd HH:mm");
            String senderName = friendDao.getRealName2(context, content.getSender_id());
            if (!StringUtil.isEmpty(senderName)) {
                return senderName + " " +lastTime;
            }
            return lastTime;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        final HWContent item = getItem(position);
        View view = null;
        // Reuses the recycled row when one is given; otherwise inflates a fresh item layout with
        // no parent.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_hw_weike_history, null);
        } else {
            view = convertView;
        }


        TextView tv_time = ViewHolder.get(view, R.id.tv_time);
        ImageView iv_subject = ViewHolder.get(view, R.id.iv_subject);
        TextView tv_content = ViewHolder.get(view, R.id.tv_content);
        TextView sender = ViewHolder.get(view, R.id.tv_sender);
        TextView new_pop = ViewHolder.get(view, R.id.tv_new_pop);
        LinearLayout ll_action_weike = ViewHolder.get(view, R.id.ll_action_weike);
        ImageView icon_weike = ViewHolder.get(view, R.id.icon_weike);
        TextView tv_weike = ViewHolder.get(view, R.id.tv_weike);
        LinearLayout ll_action_xunlian = ViewHolder.get(view, R.id.ll_action_xunlian);
        ImageView icon_xunlian = ViewHolder.get(view, R.id.icon_xunlian);
        TextView tv_xunlian = ViewHolder.get(view, R.id.tv_xunlian);


        // The time line also carries the sender name when one is known, besides the separate
        // sender label below.
        tv_time.setText(formatTimeAndSender(item));
        int subject_id = SubjectHelper.getColor(item.getSubject());
        // Only a positive resource id is applied; otherwise the subject icon keeps whatever the
        // view already shows.
        if (subject_id > 0) {
            iv_subject.setImageResource(subject_id);
        }
        tv_content.setText(item.getText());
        sender.setText("发送人：" + friendDao.getRealName2(context, item.getSender_id()));
        ll_action_weike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWeikeClick(item);
                }
            }
        });
        ll_action_xunlian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onXunlianClick(item);
                }
            }
        });
        if (item.is_correct == 0) {//如果未批改
            // Here the xunlian button is greyed out, and only the weike button and the submit
            // badge vary, with submit_yes shown exactly when is_submit is 1.
            ll_action_xunlian.setBackgroundResource(R.drawable.btnbg_gray);
            tv_xunlian.setTextColor(Color.parseColor("#999999"));
            icon_xunlian.setBackgroundResource(R.drawable.work_see_gray);
            // A disabled layout does not fire its click listener, so onXunlianClick cannot be
            // reached for such rows.
            ll_action_xunlian.setEnabled(false);
            tv_xunlian.setText(R.string.hw_no_xunlian);
            if (item.is_submit == 1) {
                tv_weike.setText(R.string.hw_goto_see_weike);
                icon_weike.setBackgroundResource(R.drawable.work_see);
                new_pop.setBackgroundResource(R.drawable.submit_yes);
            } else {
                tv_weike.setText(R.string.hw_goto_xueweike);
                icon_weike.setBackgroundResource(R.drawable.work_write);
                new_pop.setBackgroundResource(R.drawable.submit_no);
            }
        } else {//已经批改过了
            // The button is re-enabled and recoloured, because a recycled row may arrive disabled
            // from an uncorrected item.
            ll_action_xunlian.setBackgroundResource(R.drawable.btnbg_green);
            tv_xunlian.setTextColor(Color.parseColor("#48a0dc"));
            ll_action_xunlian.setEnabled(true);
            // is_all_post 1 selects the work_see icon with its label; any other value selects the
            // work_write icon with its own label.
            if (item.is_all_post == 1) {
                tv_xunlian.setText(R.string.hw_goto_see_xunlian);
                icon_xunlian.setBackgroundResource(R.drawable.work_see);
            } else {
                tv_xunlian.setText(R.string.hw_goto_zuoxunlian);
                icon_xunlian.setBackgroundResource(R.drawable.work_write);
            }

            // The weike button follows is_submit the same way in both branches: 1 gives the
            // work_see icon, anything else gives work_write.
            if (item.is_submit == 1) {
                tv_weike.setText(R.string.hw_goto_see_weike);
                icon_weike.setBackgroundResource(R.drawable.work_see);
            } else {
                tv_weike.setText(R.string.hw_goto_xueweike);
                icon_weike.setBackgroundResource(R.drawable.work_write);
            }
            // Worked case: is_all_post 1 with is_submit 0 gives submit_no; submit_yes appears only
            // when both flags are 1.
            if (item.is_all_post == 1 && item.is_submit == 1) {
                new_pop.setBackgroundResource(R.drawable.submit_yes);

            } else {
                new_pop.setBackgroundResource(R.drawable.submit_no);
            }
        }
        return view;
    }
}
