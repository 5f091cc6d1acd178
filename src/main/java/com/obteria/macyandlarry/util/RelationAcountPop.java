/*
 * Shows a bottom PopupWindow with a non-cyclic wheel that lists friends by real name and role, and
 * preselects the entry whose user id matches the user from ProcessUtil.getUser. The wheel's
 * selection callback keeps the chosen index in currentValue. Confirm closes the popup and hands
 * that index to the listener from setConfimListener as the clicked view's tag, while cancel only
 * closes.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;

import java.util.List;

/**
 * 关联账户选择界面
 *
 */
public class RelationAcountPop {
    /**
     * 关联账户下拉框选择弹层
     */
    PopupWindow popupWindow;
    /**
     * 弹窗
     */
    private PopupWindow pop;

    /**
     * Index into the items list given to the last showActionWindow call.
     */
    private int currentValue;

    /**
     * 当前用户
     */
    private User user;
    /**
     * When null, confirm does nothing, not even close the popup.
     */
    View.OnClickListener confirmListener;

    /**
     * 判断该好友是否为当前登录用户
     * @param friend
     */
    private boolean isCurrentFriend(Friend friend)
    {
        // Without a logged-in user no item counts as current, so the wheel stays at index 0.
        if(user == null)
        {
            return  false;
        }

        // Matching uses equals on the user ids, so the friend's id must not be null.
        if(friend.getUserId().equals(user.getUserId()))
        {
            return true;
        }

        return false;
    }

    /**
     * Pop图标选择框消失
     */
    public void dismiss() {
        if (pop != null) {
            if (pop.isShowing()) {
                pop.dismiss();
            }
        }
    }

    public void setConfimListener(View.OnClickListener onClickListener)
    {
        confirmListener = onClickListener;
    }

    /**
     * 弹出带确认/取消按钮的滚动框弹框
     *
     * @param v
     * @param context 上下文
     * @param items
     */
    public void showActionWindow(View v, final Context context, List<Friend> items) {

        // The user is read again on every show, so a change of login is picked up.
        user = ProcessUtil.getUser(context);
        // 加载弹窗的布局及OnClickListener
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pop_select_account, null);

        TextView cancelTextView = (TextView) view.findViewById(R.id.tv_cancel);
        TextView confimTextView = (TextView) view.findViewById(R.id.tv_confirm);

        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confimTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(confirmListener != null)
                {
                    // The popup closes before the callback runs; the index is boxed to an Integer
                    // tag for the listener to read back with getTag.
                    dismiss();
                    view.setTag(currentValue);
                    confirmListener.onClick(view);
                }
            }
        });


        // 加载滚动框内容
        WheelView wheelView = (WheelView) view.findViewById(R.id.wheel);
        wheelView.setCyclic(false);
        wheelView.setAdapter(new TextWheelAdapter(context, items));
        wheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                currentValue = index;
            }
        });


        // Starts at the first entry; the loop below moves the wheel to a match if there is one.
        wheelView.setCurrentItem(0);


        // If several friends match, the last match wins.
        for(int i =0;i<items.size();i++)
        {
            if(isCurrentFriend(items.get(i))){
                wheelView.setCurrentItem(i);
                currentValue = i;

            }
        }

        // 创建PopupWindow弹窗
        pop = new PopupWindow(context);
        pop.setContentView(view);
        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup gets key events such as back.
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimBottom);
        // Semi-transparent black background behind the content.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        pop.setBackgroundDrawable(dw);
        pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }


    /**
     * 滚动框的文字适配器，显示姓名及身份
     */
    private class TextWheelAdapter implements WheelAdapter
    {
        private List<Friend> items;

        protected TextWheelAdapter(Context context,List<Friend>  friends)
        {
            items = friends;
        }

        @Override
        public Object getItem(int index) {
            // Roles are checked in the order parent, student, teacher, so a friend with several
            // roles shows the first one; a friend with none yields null.
            Friend friend = items.get(index);
            if(friend.isParent())
            {
                return  friend.getRealName()+" 家长";
            }
            else if(friend.isStudent())
            {
                return  friend.getRealName()+" 学生";
            }

            else if(friend.isTeacher())
            {
                return  friend.getRealName()+" 教师";
            }
            return null;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        public int indexOf(Object o) {
            // Always 0, whatever the object.
            return 0;
        }
    }

}
